package com.elretor.zombie.foliomodel;

public enum HorizontalJustification {
	LEFT("left"), RIGHT("right"), CENTER("center");

	private String _name;

	private HorizontalJustification(String name) {
		_name = name;
	}

	/**
	 * Gets a string that represents this HorizontalJustification instance.
	 */
	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Gets a new instance of HorizontalJustification based on the given string.
	 */
	public static HorizontalJustification fromString(CharSequence value) {
		if (value != null) {
			for (HorizontalJustification v : HorizontalJustification.values()) {
				// Exact, case-sensitive match on the lowercase token. 'Left', null or unknown text
				// throws IllegalArgumentException.
				if (v.toString().contentEquals(value))
					return v;
			}
		}
		throw new IllegalArgumentException("Unknown justification value");
	}
}
