package com.elretor.zombie.analytics.overlays.monitors;

import com.elretor.zombie.analytics.AnalyticsEventHelper;
import com.elretor.zombie.analytics.TrackEvent;
import com.elretor.zombie.analytics.TrackEventType;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.signal.Signal;

public class VideoOverlayMonitor extends OverlayStopMonitor
{
	public VideoOverlayMonitor( Signal.Handler<TrackEvent> handler )
	{
		super( handler );
	}

	////////////////////////////////////////////////////////////////////////////
	///// Picks the engagementType from the corresponding
	///// video-overlay's start event.
	///// If the parameter event is not a video, or it has no corresponding start event,
	///// the event will be returned unmodified.
	///////////////////////////////////////////////////////////////////////

	public TrackEvent updateEventFromStart( TrackEvent event )
	{
		// The event passed in is changed in place and also returned.
		if ( event.overlayType == OverlayType.VIDEO && _overlayStartEvents.containsKey( event.overlayName ) )
		{
			TrackEvent videoStartEvent = _overlayStartEvents.get( event.overlayName );

			event.engagementType = videoStartEvent.engagementType;
		}

		return event;
	}

	////////////////////////////////////////////////////////////////////////////
	///// Retrieves the video event associated with the given overlay, and
	///// updates its type.
	///// If no event is found, an error message will be logged, and null returned.
	///////////////////////////////////////////////////////////////////////

	public TrackEvent getMilestoneVideoEvent( String videoOverlayName, TrackEventType milestoneEventType )
	{
		TrackEvent milestoneEvent = null;

		if ( !_overlayStartEvents.containsKey( videoOverlayName ) )
		{
			DpsLog.e( DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", videoOverlayName );
		}
		else
		{
			milestoneEvent = _overlayStartEvents.get( videoOverlayName );
			// The stored start event is changed in place but stays in the map, so later milestones
			// and the final stop reuse the same object.
			milestoneEvent.eventTypes.clear();
			milestoneEvent.eventTypes.add( milestoneEventType );

			// Cached network and orientation are refreshed using the event itself as the source.
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent( milestoneEvent, milestoneEvent );
		}

		return milestoneEvent;
	}
}
