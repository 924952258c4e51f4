/*
 * Shared helpers for pull-parser based XML readers: creating a parser, reading an element's text
 * as a string, int or boolean, skipping a whole subtree, and converting strings to numbers,
 * booleans and dates. The read helpers assume the parser sits on the element's start tag.
 */
package com.elretor.zombie.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {

	/**
	 * Rewrites the zone part so the Z pattern accepts it: a trailing Z becomes GMT, and a colon
	 * between the offset's hours and minutes is dropped, so +01:00 becomes +0100.
	 */
	private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
		@Override
		public Date parse(String string, ParsePosition position) {
			return string.endsWith("Z") ? super.parse(string.substring(0, string.length() - 1) + "GMT", position) : super.parse(string.replaceFirst(
			        ":(?=[0-9]{2}$)", ""), position);
		}
	};


	protected static XmlPullParser createParser(InputStream inputStream) throws XmlPullParserException {
		XmlPullParser parser = PullParserFactory.getInstance().buildParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(inputStream, null);
		return parser;
	}


	/**
	 * After next(), a TEXT event is read and nextTag() moves on to the closing tag. Anything else,
	 * such as an empty element, returns null with the parser already past the start tag.
	 */
	protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
		String result = null;

		// No text content at this position
		if (parser.next() != XmlPullParser.TEXT) {
			return result;
		}
		String xmlText = parser.getText();
		result = xmlText;
		parser.nextTag();

		return result;
	}


	protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
		String xmlText = readXmlText(parser);
		if (xmlText == null) {
			xmlText = "";
		}
		return xmlText;
	}


	/**
	 * Missing text yields 0 through convertToInt; non-numeric text throws NumberFormatException.
	 */
	protected static int readTextAsInt(XmlPullParser parser) throws XmlPullParserException, IOException {
		return convertToInt(readXmlText(parser));
	}


	protected static boolean readTextAsBoolean(XmlPullParser parser) throws XmlPullParserException, IOException {
		return convertToBoolean(readXmlText(parser));
	}


	protected static boolean readTextAsBoolean(XmlPullParser parser, boolean defaultValue) throws XmlPullParserException, IOException {
		return convertToBoolean(readXmlText(parser), defaultValue);
	}


	/**
	 * Must be called on a START_TAG and stops at the matching END_TAG. For an element a holding
	 * one empty element b, starting at a, the depth goes 1, 2, 1, 0.
	 */
	protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
				default:
					break;
			}
		}
	}


	public static long convertToLong(String value, long defaultValue) {
		return value != null ? Long.parseLong(value) : defaultValue;
	}


	public static int convertToInt(String value, int defaultValue) {
		return value != null ? Integer.parseInt(value) : defaultValue;
	}


	public static int convertToInt(String value) {
		return convertToInt(value, 0);
	}


	public static boolean convertToBoolean(String value) {
		return convertToBoolean(value, false);
	}


	public static boolean convertToBoolean(String value, boolean defaultValue) {
		// Only the exact string true gives true; any other text, including TRUE, gives false.
		return value != null ? value.equals("true") : defaultValue;
	}


	public static Date parseDateString(String dateString) throws ParseException {
		// Null or empty input gives null instead of a ParseException.
		return dateString != null && !dateString.isEmpty() ? _dateParser.parse(dateString) : null;
	}
}
