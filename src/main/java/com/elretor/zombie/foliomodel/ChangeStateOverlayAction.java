package com.elretor.zombie.foliomodel;

/**
 * Holds a state name and stays null until assigned.
 */
public final class ChangeStateOverlayAction extends OverlayAction {
	/**
	 * State to be changed to
	 */
	public String state;
}
