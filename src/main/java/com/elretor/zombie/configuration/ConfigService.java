/*
 * Fetches the viewer-role endpoint map from a remote configuration service over HTTP and hands the
 * response body to ConfigXmlParser. A call builds the URL and query, optionally sends an
 * If-Modified-Since header, and on success returns the endpoints together with the Last-Modified
 * header, which the caller can pass back next time. Failures are logged, not thrown, and the
 * caller then gets an empty response. A flag records whether any call has succeeded.
 */
package com.elretor.zombie.configuration;

import com.google.common.base.Strings;
import com.elretor.zombie.configuration.exceptions.ConfigParserException;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Singleton
class ConfigService
{
	private HttpUtils _httpUtils;
	private ConfigXmlParser _configParser;
	private boolean _hasRetrievedEndpoints = false;

	@Inject
	public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils)
	{
		_configParser = configParser;
		_httpUtils = httpUtils;
	}

	/**
	 * The endpoints map is empty and lastModifiedDate is null unless HttpUtils.isHttpSuccessful
	 * accepts the response code; a 304 reply is only logged.
	 */
	public ViewerRoleResponse getViewerRoleEndpoints(String configUrl, String accountId, String integratorId, String etag)
	{
		HttpURLConnection connection = null;
		ViewerRoleResponse returnValue = new ViewerRoleResponse();
		final List<NameValuePair> queryParameters = new ArrayList<NameValuePair>();
		queryParameters.add(new BasicNameValuePair("role", "viewer"));
		if (!Strings.isNullOrEmpty(integratorId))
		{
			queryParameters.add(new BasicNameValuePair("integratorId", integratorId));
		}
		try
		{
			// For configUrl "base" and accountId "42" the path becomes base/1/accounts/42; with no
			// accountId it stays base/1.
			String targetUrl = configUrl + "/1";
			if (!Strings.isNullOrEmpty(accountId))
			{
				targetUrl = targetUrl + "/accounts/" + accountId;
			}
			connection = _httpUtils.createConnection(targetUrl, queryParameters);
			if (connection != null)
			{
				final int READ_TIMEOUT = 5000;
				connection.setReadTimeout(READ_TIMEOUT); // milliseconds
				if (!Strings.isNullOrEmpty(etag))
				{
					connection.setRequestProperty("If-Modified-Since", etag);
				}
				connection.connect();
				final int responseCode = connection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode))
				{
					returnValue.lastModifiedDate = connection.getHeaderField("Last-Modified");
					returnValue.endpoints = _configParser.parseViewerRoles(connection.getInputStream());
					// Once set this stays true, and a later failure or 304 does not clear it.
					_hasRetrievedEndpoints = true;
				}
				else if (HttpURLConnection.HTTP_NOT_MODIFIED == responseCode)
				{
					DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
				}
			}
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
		}
		catch (ConfigParserException e)
		{
			DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return returnValue;
	}

	public boolean hasRetrievedEndpoints()
	{
		return _hasRetrievedEndpoints;
	}

	class ViewerRoleResponse
	{
		String lastModifiedDate = null;
		Map<String, String> endpoints = new HashMap<String, String>(0);
	}

}
