package com.elretor.zombie.foliomodel;

/**
 * The list of orientations supported by a component.
 */
public enum SupportedOrientations {
	NONE("never"), BOTH("always"), LANDSCAPE_ONLY("landscape"), PORTRAIT_ONLY("portrait");

	private String _name;

	private SupportedOrientations(String name) {
		_name = name;
	}

	/**
	 * Gets a string that represents this SupportedOrientations instance.
	 */
	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Gets a new instance of SupportedOrientations based on the given string.
	 */
	public static SupportedOrientations fromString(String type) {
		if (type != null) {
			for (SupportedOrientations v : SupportedOrientations.values()) {
				// Matches the tokens, not the enum names: 'always' yields BOTH, while 'BOTH'
				// throws.
				if (type.equalsIgnoreCase(v.toString()))
					return v;
			}
		}
		throw new IllegalArgumentException("Unknown orientation");
	}
	
	/**
	 * Gives the supported orientation of a hierarchy of orientations.
	 */
	public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations orientation1, SupportedOrientations orientation2) {
		
		// If either input is null or none the orientation is none.
		if ((orientation1 == null) || (orientation2 == null)
				|| (orientation1 == SupportedOrientations.NONE)
				|| (orientation2 == SupportedOrientations.NONE)) {
			return SupportedOrientations.NONE;
		}
		
		// If either input is BOTH, the result is the other input.
		if (orientation1 == SupportedOrientations.BOTH) {
			// Symmetric in its arguments. BOTH with LANDSCAPE_ONLY gives LANDSCAPE_ONLY;
			// LANDSCAPE_ONLY with PORTRAIT_ONLY gives NONE; null counts as NONE.
			return orientation2;
		} else if(orientation2 == SupportedOrientations.BOTH) {
			return orientation1;
		}
		
		// Else the orientation must be match.
		else if (orientation1 == orientation2) {
			return orientation1;
		}
		
		// Else the orientations contradict.
		else {
			return SupportedOrientations.NONE;
		}
	}
}
