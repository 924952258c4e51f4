/*
 * Device orientations reported to analytics, each carrying the label that toString returns; OTHER
 * carries null, so its toString returns null rather than a name.
 */
package com.elretor.zombie.analytics;

public enum AnalyticsOrientation {
	PORTRAIT("Portrait"),
	PORTRAIT_FLIPPED("PortraitFlipped"),
	LANDSCAPE("Landscape"),
	LANDSCAPE_FLIPPED("LandscapeFlipped"),
	OTHER(null);

	String _orientation;

	AnalyticsOrientation(String orientation) {
		_orientation = orientation;
	}

	@Override
	public String toString() {

		return _orientation;
	}

	/**
	 * Returns true for the flipped portrait and landscape orientations.
	 */
	public boolean isFlipped(){
		if(this == PORTRAIT_FLIPPED || this == LANDSCAPE_FLIPPED){
			return true;
		}
		return false;
	}
}
