/*
 * Holds back overlay start events until the overlay stops, then sends the cached start again as a
 * stop event so the stop carries the start's data. Starts are keyed by overlay name, and only the
 * first start per name is kept until a stop removes it. Stops are dispatched for one name or, via
 * dispatchOverlayStoppedEvents, for every cached overlay. While a stop is being handed to the
 * handler, shouldSendOverlayStop reports true for that overlay.
 */
package com.elretor.zombie.analytics.overlays.monitors;

import com.elretor.zombie.analytics.AnalyticsEventHelper;
import com.elretor.zombie.analytics.EngagementType;
import com.elretor.zombie.analytics.TrackEvent;
import com.elretor.zombie.analytics.TrackEventType;
import com.elretor.zombie.signal.Signal;

import java.util.HashMap;
import java.util.Map;

public class OverlayStopMonitor
{
	// store the start event so it won't be sent right away,
	// and so we'll be able to set data from it in the stop event
	protected Map< String, TrackEvent > _overlayStartEvents;

	////////////////////////////////////////////////////////////////////////////

	private String _currentOverlayBeingStopped;

	////////////////////////////////////////////////////////////////////////////

	protected Signal.Handler<TrackEvent> _handler;

	////////////////////////////////////////////////////////////////////////////

	public OverlayStopMonitor( Signal.Handler<TrackEvent> handler )
	{
		_handler = handler;
		_overlayStartEvents = new HashMap<String, TrackEvent>();
	}

	////////////////////////////////////////////////////////////////////////////

	public boolean isOverlayMonitored( String overlayName )
	{
		return _overlayStartEvents.containsKey( overlayName );
	}

	////////////////////////////////////////////////////////////////////////////

	public boolean shouldSendOverlayStop(String overlayName)
	{
		// True only during the handler call for this overlay's own cached stop, and false at any
		// other time.
		return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayName);
	}

	public void dispatchOverlayStoppedEvents( TrackEvent dumpEvent )
	{
		// Copies the keys first, because each dispatch removes its entry and would otherwise
		// change the key set while it is being iterated.
		String[] startEventsArr = _overlayStartEvents.keySet().toArray( new String[ 0 ] );
		for ( String overlayName : startEventsArr )
		{
			dispatchOverlayStoppedEvent( overlayName, dumpEvent );
		}
	}

	////////////////////////////////////////////////////////////////////////

	public void monitorOverlayStarted( TrackEvent event )
	{
		if ( !isOverlayMonitored( event.overlayName ) )
		{
			// store the event so we could send it when we'll get the "stopped" event
			_overlayStartEvents.put( event.overlayName, event );
		}
	}

	public void monitorOverlayStopped( TrackEvent event )
	{
		// Stop events for overlays with no cached start are dropped.
		if ( isOverlayMonitored( event.overlayName ) )
		{
			dispatchOverlayStoppedEvent( event.overlayName, event );
		}
	}

	////////////////////////////////////////////////////////////////////////////

	protected void dispatchOverlayStoppedEvent( String overlayName, TrackEvent dumpEvent )
	{
		TrackEvent startEvent = _overlayStartEvents.get( overlayName );
		if ( startEvent != null )
		{
			// set the event type to "stop"
			startEvent.eventTypes.clear();
			startEvent.eventTypes.add( TrackEventType.FOLIO_OVERLAY_STOP );

			// Network and orientation come from the stop-time event, since the cached start was
			// captured earlier.
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent( startEvent, dumpEvent );
			// Removed before dispatch, so code run by the handler already sees this overlay as not
			// monitored.
			_overlayStartEvents.remove( overlayName );

			_currentOverlayBeingStopped = overlayName;

			_handler.onDispatch( startEvent );

			_currentOverlayBeingStopped = null;
		}
	}

	////////////////////////////////////////////////////////////////////////////

	public EngagementType getEngagementTypeOfTriggeringOverlay( String triggeringOverlayName )
	{
		// Returns null when the triggering overlay has no cached start.
		TrackEvent triggeringOverlayEvent = _overlayStartEvents.get( triggeringOverlayName );

		return triggeringOverlayEvent != null ? triggeringOverlayEvent.engagementType : null;
	}
}
