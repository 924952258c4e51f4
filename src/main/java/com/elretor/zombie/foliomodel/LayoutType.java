package com.elretor.zombie.foliomodel;

public enum LayoutType {
	/**
	 * Frame child overlays will be stacked vertically.
	 */
	VERTICAL("vertical"),

	/**
	 * Frame child overlays will be stacked horizontally.
	 */
	HORIZONTAL("horizontal");

	private String _name;

	private LayoutType(String name) {
		_name = name;
	}

	/**
	 * Gets a string that represents this LayoutType instance.
	 */
	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Gets a new instance of LayoutType based on the given string.
	 */
	public static LayoutType fromString(String type) {
		if (type != null) {
			for (LayoutType v : LayoutType.values()) {
				// Case-insensitive, so 'Horizontal' matches VERTICAL's sibling HORIZONTAL. Null or
				// unknown text throws IllegalArgumentException.
				if (type.equalsIgnoreCase(v.toString()))
					return v;
			}
		}
		throw new IllegalArgumentException("Unknown layout");
	}
}
