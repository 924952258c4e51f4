/*
 * Turns tracking events into analytics hits on one CustomAppMeasurement, created and configured
 * from the first event that arrives. onDispatch then branches on each event's first type. Activity
 * lifecycle types feed the app start/close monitor or the measurement's activity state, and folio
 * types consult the overlay monitor before anything is sent. Any other type is sent only when it
 * has a short event name. send copies the page name, events, products, currency and 41 numbered
 * eVar/prop slots onto the measurement. It then records either a page view or a custom link.
 */
package com.elretor.zombie.analytics;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.signal.Signal;
import com.google.common.base.Strings;

import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * TrackerService's tracker: turns each TrackEvent into measurement calls. Runs on the tracker
 * thread; the app start/close and overlay monitors hand their own events back through onDispatch.
 * Helper events (no short name) drive the monitors and the measurement's activity state but send
 * no hit.
 */
@Singleton
public class OmnitureTracker implements Signal.Handler<TrackEvent> {

    /** Link type of every non-page-view hit: a custom link. */
    static final String LINK_TYPE = "o";

    /**
     * Both monitors are injected unconfigured; they are bound to this handler only when the
     * measurement is first created, so they can pass events back through onDispatch.
     */
    @Inject AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
    @Inject AnalyticsOverlayTrackingMonitor _overlayTrackingMonitor;

    /**
     * Null until the first event. Every branch below and send rely on it being set, which the
     * check at the top of onDispatch guarantees.
     */
    private CustomAppMeasurement _measurement = null;

    @Inject
    public OmnitureTracker() {
    }

    @Override
    public void onDispatch(TrackEvent event) {
        if (_measurement == null) {
            // Configured from the first event; TrackerService gives every event the same settings.
            _measurement = new CustomAppMeasurement(MainApplication.getAppContext());
            _measurement.configureMeasurement(event.reportSuiteId, event.trackerServer);
            _measurement.setCharSet(event.charSet);
            _measurement.setCurrencyCode(event.currencyCode);
            _measurement.setVisitorId(event.visitorId);
            _measurement.setOfflineTrackingEnabled(true);
            // The monitors are bound after the measurement exists, so any event they hand back
            // already finds it configured.
            _appStartCloseMonitor.initWithHandler(this);
            _overlayTrackingMonitor.initWithHandler(this);
        }

        // Only the first type picks the branch; all types still reach the hit through
        // getEventsString in send.
        final TrackEventType type = event.eventTypes.get(0);
        switch (type) {
            case ANALYTICS_ENABLED:
                // Tracking was switched on while this activity was already started.
                if (!_appStartCloseMonitor.getStartedActivitiesList().contains(event.activityClassName)) {
                    _appStartCloseMonitor.monitorActivityStarted(event);
                }
                break;
            case ACTIVITY_START:
                _appStartCloseMonitor.monitorActivityStarted(event);
                break;
            case ACTIVITY_RESUME:
                // Resume and pause only switch the measurement's current activity; they send no
                // hit.
                _measurement.startActivity(event.activity);
                break;
            case ACTIVITY_PAUSE:
                _measurement.stopActivity();
                break;
            case ACTIVITY_STOP:
                _appStartCloseMonitor.monitorActivityStopped(event);
                break;
            case ACTIVITY_DESTROYED:
                // Only a FolioActivity destroyed for good, not recreated for a configuration
                // change such as rotation, is reported as finishing.
                if ("folioview.FolioActivity".equals(event.activityClassName) && !event.isChangingConfigurations) {
                    _overlayTrackingMonitor.monitorFolioActivityIsFinishing(event);
                }
                break;
            case APP_CLOSE:
                // The overlay monitor hears of the close first, then the close itself is sent.
                _overlayTrackingMonitor.monitorAppClose(event);
                send(event);
                break;
            case FOLIO_CONTENT_VIEW:
                _overlayTrackingMonitor.monitorContentView(event);
                send(event);
                break;
            case FOLIO_OVERLAY_START:
                // The event's own engagement type stays unless the overlay that triggered this one
                // has a known engagement type; a null answer from the monitor keeps it.
                if (event.triggeringOverlayType != null) {
                    final EngagementType triggeringEngagement = _overlayTrackingMonitor.getEngagementTypeOfTriggeringOverlay(event);
                    if (triggeringEngagement != null) {
                        event.engagementType = triggeringEngagement;
                    }
                }
                // A start of an overlay already started in this view is not sent again.
                final boolean alreadyStarted = _overlayTrackingMonitor.isOverlayMonitored(event);
                // alreadyStarted is read before this start is recorded, so it reflects only
                // earlier starts.
                _overlayTrackingMonitor.monitorOverlayStarted(event);
                if (!alreadyStarted) {
                    send(event);
                }
                break;
            case FOLIO_OVERLAY_STOP:
                // A monitored overlay's stop is sent when its monitor hands back the cached start.
                if (_overlayTrackingMonitor.shouldSendOverlayStop(event)) {
                    send(event);
                } else {
                    _overlayTrackingMonitor.monitorOverlayStopped(event);
                }
                break;
            case FOLIO_VIDEO_START:
            case FOLIO_VIDEO_RESUME:
            case FOLIO_VIDEO_SEGMENT:
            case FOLIO_VIDEO_PAUSE:
            case FOLIO_VIDEO_STOP:
                // Video events are completed from their matching start event before being sent.
                _overlayTrackingMonitor.getVideoOverlayMonitor().updateEventFromStart(event);
                send(event);
                break;
            default:
                // Types without a short event name are helper events and produce no hit.
                if (type.getShortEventName() != null) {
                    send(event);
                }
                break;
        }
    }

    /**
     * eVar (and prop of the same number) of each event field; index = slot number.
     */
    static String[] getVariables(TrackEvent e) {
        // Slot 0 is a null placeholder, so array index n is eVar n and prop n; send loops over
        // slots 1 to 41. Enum values go through str, so a null value or an empty toString becomes
        // null.
        return new String[] { null,
            /* 1 */ AnalyticsEventHelper.getEventContext(e),
            /* 2 */ e.publicationId,
            /* 3 */ e.folioFulfillmentId,
            /* 4 */ e.folioName,
            /* 5 */ e.stackId,
            /* 6 */ e.stackTitle,
            /* 7 */ e.screenId,
            /* 8 */ e.contentTitle,
            /* 9 */ e.adTitle,
            /* 10 */ e.overlayName,
            /* 11 */ str(e.overlayType),
            /* 12 */ str(e.engagementType),
            /* 13 */ e.triggeringOverlayId,
            /* 14 */ str(e.orientation),
            /* 15 */ str(e.networkStatus),
            /* 16 */ str(e.marketplace),
            /* 17 */ str(e.distributionChannel),
            /* 18 */ str(e.viewerType),
            /* 19 */ e.viewerVersion,
            /* 20 */ e.applicationVersion,
            /* 21 */ e.osVersion,
            /* 22 */ e.visitorId,
            /* 23 */ e.segmentId,
            /* 24 */ str(e.purchaseType),
            /* 25 */ e.productId,
            /* 26 */ e.subscriberType,
            /* 27 */ e.subscriberId,
            /* 28 */ e.url,
            /* 29 */ str(e.urlDestination),
            /* 30 */ str(e.errorType),
            /* 31 */ str(e.downloadState),
            /* 32 */ e.custom1,
            /* 33 */ e.custom2,
            /* 34 */ e.custom3,
            /* 35 */ e.custom4,
            /* 36 */ e.custom5,
            /* 37 */ e.custom6,
            /* 38 */ e.custom7,
            /* 39 */ e.custom8,
            /* 40 */ e.custom9,
            /* 41 */ e.custom10,
        };
    }

    private void send(TrackEvent event) {
        // The same page name is used as the app state and as the link name passed to trackLink.
        final String pageName = AnalyticsEventHelper.getOmniturePageName(event);
        _measurement.setAppState(pageName);
        _measurement.setEvents(event.getEventsString());
        _measurement.setProducts(AnalyticsEventHelper.getProductsString(event));
        // Currency is set on every hit as well as at configuration, so each hit carries its own
        // event's code.
        _measurement.setCurrencyCode(event.currencyCode);
        // Every slot is set on each hit, so no value is left over from an earlier event.
        final String[] variables = getVariables(event);
        for (int slot = 1; slot < variables.length; slot++) {
            _measurement.setEvar(slot, variables[slot]);
            _measurement.setProp(slot, variables[slot]);
        }

        // Checked against all of the event's types, not just the first. Content views are the only
        // page-view hits; every other hit is a custom link of type LINK_TYPE.
        if (event.eventTypes.contains(TrackEventType.FOLIO_CONTENT_VIEW)) {
            _measurement.track();
        } else {
            final Hashtable<String, Object> contextData = new Hashtable<String, Object>();
            // Only video overlay events carry videoLength and videoOffset; other links get an
            // empty context table.
            if (event.overlayType == OverlayType.VIDEO) {
                contextData.put("videoLength", event.videoLength);
                contextData.put("videoOffset", event.videoOffset);
            }
            _measurement.trackLink(event.url, pageName, LINK_TYPE, null, contextData);
        }
    }

    private static String str(Object value) {
        // Maps null to null, and a value whose toString is empty also to null.
        return value == null ? null : Strings.emptyToNull(value.toString());
    }
}
