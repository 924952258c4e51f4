package com.elretor.zombie.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.elretor.zombie.R;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.TargetDimension;
import com.elretor.zombie.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class reads various settings from the application-settings.xml file. For example, it exposes a set
 * of values that represent the Folio renditions that are supported by the app.
 * 
 * 
 */
@Singleton
class LocalSettingsReader {
	private Context _context;

	@Inject
	public LocalSettingsReader(Context androidContext) {
		_context = androidContext;
	}

	/**
	 * Returns whatever was parsed before any failure; a missing or malformed file is logged and
	 * gives a partial or empty map, never an exception. Values are Strings except
	 * "SupportedRenditions", which is a Collection of TargetDimension.
	 */
	public Map<String, Object> getSettings() {
		HashMap<String, Object> returnValue = new HashMap<String, Object>();
		// There isn't currently a way to determine if a portion of the file hasn't been parsed, so we
		// can at least log that nothing got parsed in the catch block.
		try {
			AppSettingsXmlParser.parseAppSettingsXml(
					_context.getResources().openRawResource(
							R.raw.application_settings),
					returnValue);
		} catch (Resources.NotFoundException e) {
			DpsLog.e(DpsLogCategory.SETTINGS,
					"Failed to find the application-settings.xml file", e);
		} catch (XmlPullParserException e) {
			DpsLog.e(DpsLogCategory.SETTINGS,
					"Failed to parse the application-settings.xml file", e);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.SETTINGS,
					"Failed to parse the application-settings.xml file", e);
		}
		return returnValue;
	}

	private static class AppSettingsXmlParser extends BaseXmlParser {
		public static void parseAppSettingsXml(
				InputStream localSettingsXmlStream,
				Map<String, Object> currentSettings)
				throws XmlPullParserException, IOException {
			XmlPullParser parser = createParser(localSettingsXmlStream);

			// x: ApplicationSettings
			// ^
			parser.nextTag();
			try {
				// x: ApplicationSettings [Settings | tag]*
				// ^
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG; eventType = parser
						.next()) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					final String name = parser.getName();

					// Looks for the "settings" tag
					if (!"Settings".equals(name)) {
						if ("Android".equals(name)) {
							processAndroidTag(parser, currentSettings);
						} else {
							skipTag(parser);
						}
					}
				}
			} finally {
				// The stream is closed even when parsing throws, and the exception still reaches
				// getSettings.
				if (localSettingsXmlStream != null) {
					try {
						localSettingsXmlStream.close();
					} catch (Exception e) {
						// Ignore any problems trying to close the stream.
					}
				}
			}
		}

		private static void processAndroidTag(XmlPullParser parser,
				Map<String, Object> currentSettings)
				throws XmlPullParserException, IOException {
			// Steps past the Android tag so processSubTag starts on its children, with keys that
			// carry no "Android/" prefix.
			parser.next(); // We know nexttag is START_TAG
			processSubTag(parser, currentSettings, "");
		}

		private static void processSubTag(XmlPullParser parser,
				Map<String, Object> currentSettings, String tagname)
				throws XmlPullParserException, IOException {
			// A leaf's key is its ancestors' names, each followed by "/", plus its own name. The
			// loop returns at the END_TAG that closes this level.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG; eventType = parser
					.next()) {

				if (parser.getEventType() == XmlPullParser.START_TAG) {
					final String name = parser.getName();

					// If we're processing supported renditions, we'll want to do something special.
					if (tagname.startsWith("SupportedRenditions")
							&& name.equals("Rendition")) {
						// Rendition attributes are read before the text; any text it has is still
						// stored as an ordinary key.
						processRenditionTag(parser, currentSettings);
					}

					final String value = readXmlTextNoFail(parser).trim();

					// Under Marketplace, the store name is taken from the tag name.
					if (tagname.startsWith("Marketplace")
							&& (name.equals("GooglePlay") || name.equals("Amazon") || name
									.equals("Samsung")))
						currentSettings.put("Marketplace", name);

					// Empty or whitespace-only text is treated as a parent and descended into, so
					// an empty leaf stores no key.
					if (!Strings.isNullOrEmpty(value)) { // if text, then we are at the 'leaf' node
						currentSettings.put(tagname.concat(name), value);
					} else { // else we are not at the leaf node
						processSubTag(parser, currentSettings,
								tagname.concat(name + "/"));
					}
				}
			}
		}

		private static void processRenditionTag(XmlPullParser parser,
				Map<String, Object> currentSettings) {
			String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
			String longEdgeStr = parser.getAttributeValue(null, "LongEdge");
			// Both attributes must be present and parse as integers; otherwise the rendition is
			// ignored without logging.
			if (shortEdgeStr != null && longEdgeStr != null) {
				Integer shortEdge = Ints.tryParse(shortEdgeStr);
				Integer longEdge = Ints.tryParse(longEdgeStr);
				if (shortEdge != null && longEdge != null) {
					@SuppressWarnings("unchecked")
					Collection<TargetDimension> targetDimensions = (Collection<TargetDimension>) currentSettings
							.get("SupportedRenditions");
					// Created lazily, so "SupportedRenditions" is absent when no valid rendition
					// was read.
					if (targetDimensions == null) {
						targetDimensions = new ArrayList<TargetDimension>();
						currentSettings.put("SupportedRenditions",
								targetDimensions);
					}
					try {
						// The long edge comes first, the reverse of the attribute order; a
						// rejected dimension is logged and dropped.
						targetDimensions.add(new TargetDimension(longEdge,
								shortEdge));
					} catch (IllegalArgumentException e) {
						DpsLog.e(DpsLogCategory.SETTINGS, e);
					}
				}
			}
		}
	}
}
