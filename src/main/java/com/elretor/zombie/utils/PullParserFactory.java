/*
 * Lazily created process-wide singleton that hands out XML pull parsers. It prefers the platform's
 * Xml.newPullParser and falls back to a factory created once when the singleton is built.
 */
package com.elretor.zombie.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {
	private XmlPullParserFactory _factory = null;
	private static PullParserFactory _instance = null;

	private PullParserFactory() {
		try {
			_factory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized PullParserFactory getInstance() {
		if (_instance == null) {
			_instance = new PullParserFactory();
		}

		return _instance;
	}

	public XmlPullParser buildParser() {
		//Xml.newPullParser can throw AssertionError; fall back to the factory in that case
		try {
			XmlPullParser parser = null;
			try {
				parser = Xml.newPullParser();
			} catch (AssertionError e) {
			}

			if (parser == null) {
				// Reached when the platform call threw AssertionError or returned null.
				parser = _factory.newPullParser();
			}
			return parser;
		} catch (XmlPullParserException e) {
			// Checked parser-creation failures are rethrown unchecked, as in the constructor, so
			// callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
