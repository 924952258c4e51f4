package com.elretor.zombie.foliomodel;

/**
 * target stays null until assigned, and loopCount defaults to 1.
 */
public abstract class OverlayAction extends BaseOverlayAction {
	/**
	 * Specifies the target overlay for the action
	 */
	public String target; //e.g target = "" or target = "overlayid"	
}
