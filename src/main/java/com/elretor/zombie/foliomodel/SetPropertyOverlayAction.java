package com.elretor.zombie.foliomodel;

/**
 * When invoked, this action sets an arbitrary
 * property on a target overlay.
 */
public final class SetPropertyOverlayAction extends OverlayAction {
	/**
	 * Name of the property that needs to set.
	 */
	public String propertyName;
	/**
	 * String representation of the property's new value.
	 */
	public String propertyValue;
}
