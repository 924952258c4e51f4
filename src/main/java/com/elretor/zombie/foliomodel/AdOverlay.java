/*
 * Ad placement overlay data: provider, slot name, targeting keywords, blocking keywords and
 * key/value pairs.
 */
package com.elretor.zombie.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay {
	public AdOverlay(String id) {
		super(id);
	}

	public String provider;
	public String slotName;
	public Set<String> keywords;
	public Set<String> blockingKeywords;
	public Map<String, String> keyValues;

	{
		// The defaults are empty strings and empty insertion-ordered collections, so fields read
		// as non-null until they are reassigned.
		provider = "";
		slotName = "";
		keywords = new LinkedHashSet<String>();
		blockingKeywords = new LinkedHashSet<String>();
		keyValues = new LinkedHashMap<String, String>();
	}
}
