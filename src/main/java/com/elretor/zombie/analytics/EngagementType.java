package com.elretor.zombie.analytics;

/**
 * Enum of possible Engagement types for overlays.
 *
 */
public enum EngagementType {
	/**
	 * toString returns these labels, not the constant names.
	 */
	USER_INITIATED("user initiated"),
	AUTO_STARTED("auto-start");

	private String _name;

	EngagementType(String name) { this._name = name; }

	@Override
	public String toString() {
		return this._name;
	} 

}
