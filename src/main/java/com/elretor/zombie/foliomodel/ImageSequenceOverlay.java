package com.elretor.zombie.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay {
	public ImageSequenceOverlay(String id) {
		super(id);
	}

	public boolean circularViewEnabled;
	public boolean swipeEnabled;
	public boolean tapEnabled;
	public float framesPerSecond;
	/**
	 * This boolean property defines if the sequence starts playing automatically when the overlay is visible.
	 */
	public boolean autoStart;
	/**
	 * Delay before the autoStart image-sequence starts playing.
	 */
	public int autoStartDelay;
	/**
	 * Integer property to define how many times the autoStart image-sequence repeats, 0 means infinite
	 */
	public int loopCount;

	/**
	 *  When autoStart + autoPlayStopAtLast are both true, the viewer relies on autoStartDelay as a
	 * a delay before starting playback. After playback has started, the viewer uses the frame rate
	 * to stop at the last frame in the sequence.
	 */
	public boolean autoPlayStopAtLast;

	{
		circularViewEnabled = true;
		swipeEnabled = true;
		tapEnabled = true;
		// At 16 frames per second, each frame lasts 62.5 ms.
		framesPerSecond = 16;

		autoStart = false;
		autoStartDelay = 0;
		// 0 means loop forever, unlike the action default of 1 in BaseOverlayAction.
		loopCount = 0;
		autoPlayStopAtLast = false;
		// Assigning before the declaration is legal. The field has no initializer of its own, so
		// false stands.
		reverseImageOrder = false;
	}

	/**
	 *  When true the image sequence plays in reverse order from last to first asset
	 */
	public boolean reverseImageOrder;

	public List<Asset> portraitAssets;
	public List<Asset> landscapeAssets;
}
