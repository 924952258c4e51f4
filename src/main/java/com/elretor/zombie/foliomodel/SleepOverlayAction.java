package com.elretor.zombie.foliomodel;

/**
 * Sleep for a given number of milliseconds.
 */
public final class SleepOverlayAction extends OverlayAction {
	/**
	 * Number of milliseconds to sleep.
	 */
	public int timeInMs;

	{
		// Zero by default. No range check rejects negative values.
		timeInMs = 0;
	}
}
