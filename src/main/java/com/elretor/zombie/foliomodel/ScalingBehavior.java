package com.elretor.zombie.foliomodel;

public enum ScalingBehavior {
	ISOMORPHIC("isomorphic"), ANISOMORPHIC("anisomorphic"), NONE("none");

	private String _name;

	private ScalingBehavior(String name) {
		_name = name;
	}

	/**
	 * Gets a string that represents this ScalingBehavior instance.
	 */
	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Gets a new instance of ScalingBehavior based on the given string.
	 */
	public static ScalingBehavior fromString(CharSequence value) {
		if (value != null) {
			for (ScalingBehavior v : ScalingBehavior.values()) {
				// Exact, case-sensitive match: 'None', null or unknown text throws
				// IllegalArgumentException.
				if (v.toString().contentEquals(value))
					return v;
			}
		}
		throw new IllegalArgumentException("Unknown scaling behavior");
	}
}
