package com.elretor.zombie.foliomodel;

public abstract class BaseOverlayAction {
	/**
	 * Specifies the number of times this action will be executed.
	 */
	public int loopCount;

	{
		// An action runs once by default. Subclass fields initialize after this.
		loopCount = 1;
	}
}
