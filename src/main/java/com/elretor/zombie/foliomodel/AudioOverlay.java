package com.elretor.zombie.foliomodel;

import android.net.Uri;

import java.util.List;

/**
 * Overlay that plays audio. */
public class AudioOverlay extends Overlay {
	/**
	 * The uri and all four asset lists stay null until assigned. Playback flags start off, with no
	 * start delay.
	 */
	public AudioOverlay(String id) {
		super(id);
	}

	/**
	 * The source Uri of the audio assets
	 */
	public Uri uri;
	
	public boolean autoStart = false; //when the overlay is created and autoplay is true the audio automatically plays in landscape or portrait mode
	public int autoStartDelay = 0; //this integer controls the time between the viewer sets the overlay visible and plays the audio
	
	public boolean continuePlayingInBackground = false; //sometime you don't want to pause the audio when viewer pause
	
	public List<Asset> portraitPlayAssets;
	public List<Asset> portraitPauseAssets;
	public List<Asset> landscapePlayAssets;
	public List<Asset> landscapePauseAssets;
}
