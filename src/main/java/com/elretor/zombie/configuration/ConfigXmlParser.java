/*
 * Turns the configuration service's XML reply into a flat map of names to URLs. parseViewerRoles
 * walks the children of the root result element and merges the key/value pairs from endpoints with
 * the single sign-in URL chosen from apis, skipping unknown elements. Among api elements it keeps
 * the highest version in the supported range and takes its URL from serviceAuthURL, or else from
 * serviceHost plus servicePath. XML and I/O errors are wrapped in ConfigParserException, and the
 * input stream is closed in every case.
 */
package com.elretor.zombie.configuration;

import com.google.common.base.Strings;
import com.elretor.zombie.configuration.exceptions.ConfigParserException;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.utils.BaseXmlParser;
import com.elretor.zombie.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class ConfigXmlParser extends BaseXmlParser
{
	/**
	 * Inclusive bounds on the api version attribute that parseApis accepts.
	 */
	private int _minimumSupportedApiVersion = 1;
	private int _maximumSupportedApiVersion = 2;

	@Inject
	public ConfigXmlParser()
	{
		// Do nothing.
	}

	/**
	 * endpoints and apis are merged with putAll in document order, so on a key collision the later
	 * element's value wins.
	 */
	public Map<String, String> parseViewerRoles(InputStream inputStream) throws ConfigParserException
	{
		Map<String, String> returnValue = new HashMap<String, String>();
		try
		{
			XmlPullParser parser = createParser(inputStream);

			// X: result
			// ^
			parser.nextTag();

			// X: result {endpoints, apis}
			// ^
			parser.require(XmlPullParser.START_TAG, null, "result");
			// The first END_TAG at this level is </result>, because each child handler consumes
			// its element through its own end tag.
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
				{
					continue;
				}
				String name = parser.getName();

				// Starts by looking for the endpoints and apis tag.
				if (name.equals("apis"))
				{
					Map<String, String> apiMap = parseApis(parser);
					returnValue.putAll(apiMap);
				}
				else if (name.equals("endpoints"))
				{
					Map<String, String> endpointsMap = parseEndpoints(parser);
					returnValue.putAll(endpointsMap);
				}
				else
				{
					DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", name);
					skipTag(parser);
				}
			}
		}
		catch (IOException e)
		{
			throw new ConfigParserException(e);
		}
		catch (XmlPullParserException e)
		{
			throw new ConfigParserException(e);
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception e)
				{
					// Ignore any problems trying to close the stream.
				}
			}
		}
		return returnValue;
	}

	private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		Map<String, String> returnValue = new HashMap<String, String>();
		// x: {endpoints}
		// ^
		parser.require(XmlPullParser.START_TAG, null, "endpoints");
		// x: {endpoints}
		// ^
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			String name = parser.getName();
			// Each child element becomes one entry keyed by its tag name, and a repeated tag
			// replaces the earlier value.
			String value = readXmlTextNoFail(parser);
			returnValue.put(name, value);
		}
		return returnValue;
	}

	private Map<String, String> parseApis(XmlPullParser parser) throws XmlPullParserException, IOException, ConfigParserException
	{
		Map<String, String> returnValue = new HashMap<String, String>();

		// x: apis
		// ^
		parser.require(XmlPullParser.START_TAG, null, "apis");
		// Starts at 0, so the first api in the supported range always wins the comparison.
		int chosenApiVersion = 0;
		String serviceAuthUrl = null;
		// x: [any text/comment]* [API tag]+ [any text/comment]* apis
		// ^
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			String name = parser.getName();

			// Starts looking for the api tag.
			if (name.equals("api"))
			{
				String versionStr = parser.getAttributeValue(null, "version");
				// A missing or non-numeric version stays at -1, falls below the minimum and is
				// skipped.
				int versionNumber = -1;
				try
				{
					versionNumber = Integer.parseInt(versionStr);
				}
				catch (NumberFormatException e)
				{
					DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", versionStr);
				}
				if (_minimumSupportedApiVersion > versionNumber)
				{
					DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", versionStr);
					skipTag(parser);
				}
				else if (versionNumber > chosenApiVersion && versionNumber <= _maximumSupportedApiVersion)
				{
					// Keep the highest supported version seen so far.
					serviceAuthUrl = parseApi(parser);
					// Example: for versions 1, 3, 2 in that order, 1 is taken, 3 exceeds the
					// maximum and is skipped, and 2 beats 1 and replaces it.
					chosenApiVersion = versionNumber;
				}
				else
				{
					skipTag(parser);
				}
			}
			else
			{
				DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", name);
				skipTag(parser);
			}
		}

		// If no accepted api element yielded a URL, the map stays empty instead of holding a null
		// entry.
		if (Strings.isNullOrEmpty(serviceAuthUrl))
		{
			DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
		}
		else
		{
			returnValue.put("external_signin", serviceAuthUrl);
			// Stored as text because the map holds only strings; version 2 becomes "2".
			returnValue.put("external_signin_version", Integer.toString(chosenApiVersion));
		}
		return returnValue;
	}

	private static String parseApi(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String returnValue = null;

		// X: api
		// ^
		parser.require(XmlPullParser.START_TAG, null, "api");
		String serviceHost = null;
		String servicePath = null;
		String serviceAuthUrl = null;

		// X: api {serviceHost, servicePath, serviceAuthURL}
		// ^
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			String name = parser.getName();

			// Starts looking for "serviceHost", "servicePath", and "serviceAuthURL" start tags.
			if (name.equals("serviceHost"))
			{
				serviceHost = readXmlTextNoFail(parser);
			}
			else if (name.equals("servicePath"))
			{
				servicePath = readXmlTextNoFail(parser);
			}
			else if (name.equals("serviceAuthURL"))
			{
				serviceAuthUrl = readXmlTextNoFail(parser);
			}
			else
			{
				DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", name);
				skipTag(parser);
			}
		}

		// Process the data.
		if (Strings.isNullOrEmpty(serviceAuthUrl) && !Strings.isNullOrEmpty(serviceHost))
		{
			// serviceAuthURL takes precedence; only when it is absent or empty is the URL built by
			// joining serviceHost with servicePath, using an empty path if none was given.
			serviceAuthUrl = UriUtils.combinePathParts(serviceHost, Strings.nullToEmpty(servicePath));
		}
		returnValue = serviceAuthUrl;
		return returnValue;
	}
}
