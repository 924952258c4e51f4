/*
 * Tracks when overlays in a folio start and stop, and emits stop events for overlays still pending
 * when the reader leaves a stack or screen, closes the app or finishes the folio activity. Start
 * and stop events are routed by overlay type to per-type monitors, while hyperlink starts, which
 * get no stop call, are cached in a list. A FolioPosition remembers the folio, stack and screen
 * last seen; monitorContentView, monitorAppClose and monitorFolioActivityIsFinishing flush pending
 * overlays through the shared handler. initWithHandler must run before any other method, because
 * the monitors and the hyperlink list stay null until then.
 */
package com.elretor.zombie.analytics;

import com.elretor.zombie.analytics.overlays.monitors.AudioOverlayMonitor;
import com.elretor.zombie.analytics.overlays.monitors.OverlayStopMonitor;
import com.elretor.zombie.analytics.overlays.monitors.VideoOverlayMonitor;
import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.signal.Signal;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsOverlayTrackingMonitor {
    /**
     * Hyperlink start events waiting for a stop; filled by monitorOverlayStarted, searched by
     * getEngagementTypeOfTriggeringOverlay and emptied by dispatchOverlayStoppedEvents.
     */
    private List<TrackEvent> _startOnlyOverlayEvents;
    private OverlayStopMonitor _slideshowMonitor;
    private VideoOverlayMonitor _videoMonitor;
    private OverlayStopMonitor _scrollableFrameMonitor;
    private OverlayStopMonitor _webMonitor;
    private OverlayStopMonitor _imageSequenceMonitor;
    private OverlayStopMonitor _audioMonitor;
    /**
     * Replaced by an empty position on app close or folio finish, so the next event sets it
     * afresh.
     */
    private FolioPosition _currentPosition;
    /**
     * Receives every stop event emitted by this class; a non-null value also marks that
     * initialization has run.
     */
    private Signal.Handler<TrackEvent> _handler = null;

    @Inject
    public AnalyticsOverlayTrackingMonitor() {
        _currentPosition = new FolioPosition();
    }

    /**
     * Only the first call takes effect: later calls, even with another handler, keep the original
     * handler, monitors and cached events.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> trackEventHandler) {
        if (_handler == null) {
            _handler = trackEventHandler;
            _startOnlyOverlayEvents = new LinkedList<TrackEvent>();
            _slideshowMonitor = new OverlayStopMonitor(_handler);
            _videoMonitor = new VideoOverlayMonitor(_handler);
            _scrollableFrameMonitor = new OverlayStopMonitor(_handler);
            _webMonitor = new OverlayStopMonitor(_handler);
            _imageSequenceMonitor = new OverlayStopMonitor(_handler);
            // The audio slot holds an AudioOverlayMonitor behind the OverlayStopMonitor type,
            // while video keeps its own type to match getVideoOverlayMonitor.
            _audioMonitor = new AudioOverlayMonitor(_handler);
        }
    }

    public VideoOverlayMonitor getVideoOverlayMonitor() {
        return _videoMonitor;
    }

    public void monitorOverlayStarted(TrackEvent event) {
        // Sets the position only while none is recorded, so an overlay that starts before any
        // content view still anchors the later stack comparison.
        _currentPosition.setPositionIfNeeded(event);
        switch (event.overlayType) {
            case HYPERLINK:
                // The start event itself is kept and later reused as the hyperlink's stop event.
                _startOnlyOverlayEvents.add(event);
                break;
            case VIDEO:
                _videoMonitor.monitorOverlayStarted(event);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStarted(event);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStarted(event);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStarted(event);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStarted(event);
                break;
            case AUDIO:
                _audioMonitor.monitorOverlayStarted(event);
                break;
            // Overlay types without a case are ignored.
            default:
                break;
        }
    }

    public void monitorOverlayStopped(TrackEvent event) {
        // There is no HYPERLINK case; a hyperlink stop comes only from
        // dispatchOverlayStoppedEvents.
        switch (event.overlayType) {
            case VIDEO:
                _videoMonitor.monitorOverlayStopped(event);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStopped(event);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStopped(event);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStopped(event);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStopped(event);
                break;
            case AUDIO:
                _audioMonitor.monitorOverlayStopped(event);
                break;
            default:
                break;
        }
    }

    public void monitorContentView(TrackEvent contentEvent) {
        // Flushes when the stack changes, or, in HORIZONTAL layout only, when the screen changes
        // within the same stack. Example with position F/S1/A: a view of F/S1/B flushes under
        // HORIZONTAL but not under other layouts, and a view of F/S2/A flushes under any layout.
        // While the position is empty, comparing against null fields is false, so the first
        // content view always flushes and records its position.
        if (!_currentPosition.isSameStackAs(contentEvent) ||
                (contentEvent.folioLayoutType == LayoutType.HORIZONTAL && !_currentPosition.isSameScreenAs(contentEvent))) {
            dispatchOverlayStoppedEvents(contentEvent);
            // The position only moves when a flush happened; views inside the same stack (or
            // screen) leave it unchanged.
            _currentPosition.setPositionFrom(contentEvent);
        }
    }

    public void monitorAppClose(TrackEvent closeEvent) {
        dispatchOverlayStoppedEvents(closeEvent);
        // The next overlay start or content view then records a new position.
        _currentPosition = new FolioPosition();
    }

    public void monitorFolioActivityIsFinishing(TrackEvent finishedEvent) {
        dispatchOverlayStoppedEvents(finishedEvent);
        // Same flush and reset as monitorAppClose.
        _currentPosition = new FolioPosition();
    }

    private void dispatchOverlayStoppedEvents(TrackEvent event) {
        for (TrackEvent trackEvent : _startOnlyOverlayEvents) {
            // Each cached hyperlink start is turned into its stop by replacing its event types
            // with the single FOLIO_OVERLAY_STOP type.
            trackEvent.eventTypes.clear();
            trackEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            // Refreshes the cached event from the event that triggered the flush before handing it
            // to the handler.
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(trackEvent, event);
            _handler.onDispatch(trackEvent);
        }
        // Cleared after the loop, not inside it, since removing during the for-each would throw
        // ConcurrentModificationException; clearing keeps each hyperlink stop from being sent
        // twice.
        _startOnlyOverlayEvents.clear();

        // These five monitors are flushed here; the video monitor is not part of this sweep.
        _slideshowMonitor.dispatchOverlayStoppedEvents(event);
        _scrollableFrameMonitor.dispatchOverlayStoppedEvents(event);
        _webMonitor.dispatchOverlayStoppedEvents(event);
        _imageSequenceMonitor.dispatchOverlayStoppedEvents(event);
        _audioMonitor.dispatchOverlayStoppedEvents(event);
    }

    public boolean isOverlayMonitored(TrackEvent event) {
        // Only the six monitored types can report true; hyperlinks and other types report false.
        boolean retVal = false;
        switch (event.overlayType) {
            case VIDEO:
                retVal = _videoMonitor.isOverlayMonitored(event.overlayName);
                break;
            case SLIDESHOW:
                retVal = _slideshowMonitor.isOverlayMonitored(event.overlayName);
                break;
            case SCROLLABLE_FRAME:
                retVal = _scrollableFrameMonitor.isOverlayMonitored(event.overlayName);
                break;
            case WEBVIEW:
                retVal = _webMonitor.isOverlayMonitored(event.overlayName);
                break;
            case IMAGE_SEQUENCE:
                retVal = _imageSequenceMonitor.isOverlayMonitored(event.overlayName);
                break;
            case AUDIO:
                retVal = _audioMonitor.isOverlayMonitored(event.overlayName);
                break;
            default:
                break;
        }
        return retVal;
    }

    public boolean shouldSendOverlayStop(TrackEvent event) {
        // Defaults to true, so hyperlinks and types without a monitor always allow a stop to be
        // sent.
        boolean shouldSend = true;
        switch (event.overlayType) {
            case VIDEO:
                shouldSend = _videoMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case SLIDESHOW:
                shouldSend = _slideshowMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case SCROLLABLE_FRAME:
                shouldSend = _scrollableFrameMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case WEBVIEW:
                shouldSend = _webMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case IMAGE_SEQUENCE:
                shouldSend = _imageSequenceMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            case AUDIO:
                shouldSend = _audioMonitor.shouldSendOverlayStop(event.overlayName);
                break;
            default:
                break;
        }
        return shouldSend;
    }

    public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent event) {
        // Uses the triggering overlay's type and id rather than this event's own type and name;
        // null means no match or an unhandled type.
        EngagementType retVal = null;
        switch (event.triggeringOverlayType) {
            case VIDEO:
                retVal = _videoMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            case SLIDESHOW:
                retVal = _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            case SCROLLABLE_FRAME:
                retVal = _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            case WEBVIEW:
                retVal = _webMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            case IMAGE_SEQUENCE:
                retVal = _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            case AUDIO:
                retVal = _audioMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
                break;
            // Handle Hyperlinks
            case HYPERLINK:
                // A hyperlink is user initiated when a cached start has the triggering id as its
                // name; otherwise the result stays null. The inner break leaves only the loop.
                for (TrackEvent eve : _startOnlyOverlayEvents) {
                    if (eve.overlayName != null && eve.overlayName.equals(event.triggeringOverlayId)) {
                        retVal = EngagementType.USER_INITIATED;
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return retVal;
    }

    /**
     * All fields null means no position is recorded.
     */
    private class FolioPosition {
        private String folioFulfillmentId;
        private String stackId;
        private String screenId;

        public boolean isSameStackAs(TrackEvent trackEvent) {
            // Calls equals on the event's ids, so the event's folioFulfillmentId and stackId must
            // be non-null; null stored fields just compare unequal.
            return trackEvent.folioFulfillmentId.equals(folioFulfillmentId) && trackEvent.stackId.equals(stackId);
        }

        public boolean isSameScreenAs(TrackEvent trackEvent) {
            // A matching screen also requires a matching folio and stack.
            return trackEvent.screenId.equals(screenId) && isSameStackAs(trackEvent);
        }

        public void setPositionFrom(TrackEvent contentEvent) {
            folioFulfillmentId = contentEvent.folioFulfillmentId;
            stackId = contentEvent.stackId;
            screenId = contentEvent.screenId;
        }

        public void setPositionIfNeeded(TrackEvent contentEvent) {
            // A null folioFulfillmentId marks an empty position; once it is set, this call changes
            // nothing.
            if (folioFulfillmentId == null) {
                setPositionFrom(contentEvent);
            }
        }
    }
}
