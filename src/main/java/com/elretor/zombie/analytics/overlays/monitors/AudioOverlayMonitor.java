/*
 * Extends stop monitoring for audio overlays. It dispatches an extra AUDIO_STARTED copy of the
 * first start event seen for each overlay name. It also dispatches an AUDIO_STOPPED copy when that
 * cached start is flushed as a stop.
 */
package com.elretor.zombie.analytics.overlays.monitors;

import com.elretor.zombie.analytics.TrackEvent;
import com.elretor.zombie.analytics.TrackEventType;
import com.elretor.zombie.signal.Signal;

public class AudioOverlayMonitor extends OverlayStopMonitor
{
	public AudioOverlayMonitor( Signal.Handler<TrackEvent> handler )
	{
		super(handler);
	}

	@Override
	public void monitorOverlayStarted( TrackEvent event )
	{
		// Must be read before super stores the event; after that, the overlay would always appear
		// monitored and no audio start would be sent.
		boolean shouldOverrideEngagementType = !isOverlayMonitored(event.overlayName);
		super.monitorOverlayStarted(event);

		if (shouldOverrideEngagementType)
		{
			TrackEvent audioStartEvent = TrackEvent.duplicateEventWithAllProperties(event, TrackEventType.AUDIO_STARTED);
			_handler.onDispatch( audioStartEvent );
		}
	}

	@Override
	public void dispatchOverlayStoppedEvent( String overlayName, TrackEvent dumpEvent )
	{
		// Fetched before super removes it from the map. Super also retypes it and updates its
		// network and orientation from dumpEvent before the audio copy is made.
		TrackEvent startEvent = _overlayStartEvents.get(overlayName);
		super.dispatchOverlayStoppedEvent(overlayName, dumpEvent);

		if ( startEvent != null )
		{
			TrackEvent audioStopEvent = TrackEvent.duplicateEventWithAllProperties( startEvent, TrackEventType.AUDIO_STOPPED );
			_handler.onDispatch( audioStopEvent );
		}
	}
}
