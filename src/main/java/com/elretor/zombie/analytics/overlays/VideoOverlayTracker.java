/*
 * Adds video playback events to the overlay tracker, with the type fixed to VIDEO. A video start
 * is sent at most once until a stop rearms it, so repeated start calls between stops yield one
 * start event. Pause and resume are reported on every call and leave the start guard untouched.
 */
package com.elretor.zombie.analytics.overlays;

import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.model.Article;

public class VideoOverlayTracker extends OverlayTracker
{
	private boolean _shouldSendVideoStart;

	////////////////////////////////////////////////////////////////////////////

	public VideoOverlayTracker(Overlay overlay, Article overlayArticle)
	{
		super(overlay, overlayArticle, OverlayType.VIDEO);

		_shouldSendVideoStart = true;
	}

	////////////////////////////////////////////////////////////////////////////

	public void trackVideoStart(int seekPosition, int videoDuration)
	{
		// Resuming after a pause does not reset this flag, so it never produces a fresh start.
		if (_shouldSendVideoStart)
		{
			_shouldSendVideoStart = false;
			_trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex,  seekPosition, videoDuration);
		}
	}

	public void trackVideoStop(int seekPosition)
	{
		//could be handy so we can track restart
		_shouldSendVideoStart = true;
		_trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, seekPosition);
	}

	public void trackVideoPause( int seekPosition )
	{
		_trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, seekPosition);
	}

	public void trackVideoResume( int seekPos )
	{
		_trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, seekPos);
	}
}
