/*
 * Turns per-activity start and stop events into app-level start, install and close events. After
 * initWithHandler supplies a handler, monitorActivityStarted records each activity's class name.
 * On the first start since init or since the last close, it dispatches APP_START. If the
 * "appInstalled" preference is not yet set, it also dispatches APP_INSTALL and then stores that
 * flag. monitorActivityStopped removes the name and dispatches APP_CLOSE once no activity is left,
 * unless the stop comes from a configuration change; this re-arms the start event. Neither monitor
 * method does anything until initWithHandler has run.
 */
package com.elretor.zombie.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsAppStartCloseMonitor {
    private Signal.Handler<TrackEvent> _handler = null;
    private List<String> _startedActivities;
    private boolean _shouldDispatchStartupEvent;

    @Inject SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public AnalyticsAppStartCloseMonitor() {}

    /**
     * Only the first handler is kept; later calls return early, so they do not reset the list or
     * the startup flag.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        if (_handler != null) {
            return;
        }

        _handler = handler;
        _startedActivities = new LinkedList<String>();
        _shouldDispatchStartupEvent = true;
    }

    public void monitorActivityStarted(TrackEvent event) {
        if (_handler == null) {
            return;
        }

        // A LinkedList allows duplicates, so the same class name started twice is recorded twice,
        // and each stop removes one occurrence.
        _startedActivities.add(event.activityClassName);
        // Rotation trace: activity A starts and APP_START is sent. A stops with
        // isChangingConfigurations true, so the list empties but no close is sent and the flag
        // stays false. When A starts again, no second APP_START is sent.
        if (_shouldDispatchStartupEvent) {
            // Dispatch an AppStartEvent when first activity launches, except when rotating.
            event.activity.getCacheDir();
            TrackEvent startEvent = TrackEvent.duplicateEventWithBasicProperties(
                    event, TrackEventType.APP_START);
            _handler.onDispatch(startEvent);

            if (isFreshInstall()) {
                TrackEvent installEvent = TrackEvent.duplicateEventWithBasicProperties(
                        event, TrackEventType.APP_INSTALL);
                _handler.onDispatch(installEvent);

                // The flag is written only after APP_INSTALL is dispatched, so later launches see
                // "appInstalled" as true.
                persistInstalledFlag();
            }

            _shouldDispatchStartupEvent = false;
        }
    }

    /**
     * Returns the live list rather than a copy; the value is null before initWithHandler.
     */
    public List<String> getStartedActivitiesList() {
        return _startedActivities;
    }

    private boolean isFreshInstall() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
                "AnalyticsPrefs", Context.MODE_PRIVATE);
        return !prefs.getBoolean("appInstalled", false);
    }

    private void persistInstalledFlag() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
                "AnalyticsPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("appInstalled", true);
        editor.apply();
    }

    public void monitorActivityStopped(TrackEvent event) {
        if (_handler == null) {
            return;
        }

        // remove returns false for a name that was never recorded, such as an activity started
        // before init, and then no close event is considered.
        boolean listItemRemoved = _startedActivities.remove(event.activityClassName);
        if (listItemRemoved) {
            if (!event.isChangingConfigurations && _startedActivities.size() == 0) {
                // Dispatch the close event when there are no more started activities, except when rotating.
                TrackEvent closeEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_CLOSE);
                _handler.onDispatch(closeEvent);
                _shouldDispatchStartupEvent = true;
            }
        }
    }
}
