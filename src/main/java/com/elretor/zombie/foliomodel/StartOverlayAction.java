package com.elretor.zombie.foliomodel;

public final class StartOverlayAction extends OverlayAction {
	/**
	 * Bool whether the overlay should keep the last frame of the
	 * animation at the end.
	 */
	public boolean stopAtEnd;

	{
		// By default the animation does not hold its last frame.
		stopAtEnd = false;
	}
}
