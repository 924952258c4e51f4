package com.elretor.zombie.foliomodel;

/**
 * When executed, this action views all the
 * children of the associated
 * {@link BindableOverlay}, one after another.
 */
public final class PlaySlideshowOverlayAction extends OverlayAction {
	/**
	 * If set, the last child is retained (rather
	 * than wrapping around to the first child)
	 * after playing through all the children.
	 * Defaults to false if not set.
	 */
	public boolean stopAtEnd;
	/**
	 * Duration (in milliseconds) between
	 * transitions to successive slides. 
	 */
	public int delayInMs;
	/**
	 * The slides are played in reverse order.
	 */
	public boolean reverseDirection;
	/**
	 * The slideshow will slide back and forth between first and last object
	 */
	public boolean toggle;
	/**
	 * The length of time in milliseconds to fade between slides.
	 * If this value is zero the length of time may vary by
	 * implementation.
	 */
	public int stateTransitionDurationInMs;

	{
		// Zero leaves the fade length to the implementation. By default, slides advance every 2000
		// ms, forward and wrapping around.
		stateTransitionDurationInMs = 0;
		stopAtEnd = false;
		delayInMs = 2000;
		reverseDirection = false;
		toggle = false;
	}
}
