package com.elretor.zombie.foliomodel;

/**
 * Change overlay state to next state.
 */
public final class NextStateOverlayAction extends OverlayAction {
	public NextStateOverlayAction(boolean isForwardDirection) {
		this.isForwardDirection = isForwardDirection;
		// Wrap-around is the default. Set stopAtEnd after construction to halt at the first or
		// last state.
		this.stopAtEnd = false;
	}
	
	/**
	 * True means switch to the next state.
	 * False means switch to the previous
	 * state.
	 */
	public boolean isForwardDirection;
	
	/**
	 * If true, this action will not transition from
	 * the last to the first state, or vice-versa.
	 * If false, the viewer shall perform a wrap-around
	 * (the default behavior).
	 */
	public boolean stopAtEnd;
}
