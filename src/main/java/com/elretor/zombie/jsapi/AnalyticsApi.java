/*
 * Routes analytics calls from JavaScript to TrackerService. call reads the method name, the event
 * object and event.variables from the action data. It then maps trackPurchaseStart,
 * trackPurchaseComplete and trackCustomEvent onto tracker calls, passing each variable as a
 * string. getInitJson supplies only the service path, and getCustomEventType turns an event label
 * into one of ten custom event types.
 */
package com.elretor.zombie.jsapi;

import com.elretor.zombie.analytics.PurchaseType;
import com.elretor.zombie.analytics.TrackEventType;
import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

// Track user interaction
@Singleton
public class AnalyticsApi extends JsApiService {
    /**
     * Injected through the constructor; every tracking call made in call goes through it.
     */
    TrackerService _trackerService;

    @Inject
    AnalyticsApi(TrackerService trackerService) {
        _trackerService = trackerService;
    }

    @Override
    public String getName() {
        return "analyticsService";
    }

    @Override
    protected JSONObject getInitJson() {
        // The result is {"path":"analyticsService"}; a JSONException is logged, and the object is
        // returned as built so far.
        JSONObject initJson = null;
        try {
            initJson = new JSONObject();
            initJson.put("path", getName());

        } catch (JSONException ex) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
        }
        return initJson;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String methodName = action.data.getString("method");
            // The event and its variables are read before the method name is checked. So any call
            // that lacks them, even one naming an unsupported method, ends in the catch below and
            // logs the not-found warning instead of the unsupported one.
            JSONObject event = action.data.getJSONObject("event");
            JSONObject variables = event.getJSONObject("variables");
            if (methodName.equals("trackPurchaseStart")){
                // optString yields an empty string for a missing key, so absent variables are sent
                // as "" rather than failing the call. entitlementCategory is converted through
                // PurchaseType.fromString, and the price slot is fixed to "" here, while the
                // complete branch below passes purchasePrice.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.fromString(variables.optString("entitlementCategory")), variables.optString("productId"),
                        "",variables.optString("folioManifestId"), "", null, null, variables.optString("screenId"),
                        variables.optString("stackId"), variables.optString("stackTitle"),
                        variables.optString("customVariable1"), variables.optString("customVariable2"), variables.optString("customVariable3"),
                        variables.optString("customVariable4"), variables.optString("customVariable5"),variables.optString("customVariable6"),
                        variables.optString("customVariable7"), variables.optString("customVariable8"),variables.optString("customVariable9"), variables.optString("customVariable10"));
            }
            else if (methodName.equals("trackPurchaseComplete")){
                // Same argument layout as the start branch except for the event type and the
                // purchasePrice variable in the sixth slot.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.fromString(variables.optString("entitlementCategory")),variables.optString("productId"),
                        "", variables.optString("folioManifestId"), variables.optString("purchasePrice"), null, null, variables.optString("screenId"),
                        variables.optString("stackId"), variables.optString("stackTitle"),
                        variables.optString("customVariable1"), variables.optString("customVariable2"), variables.optString("customVariable3"),
                        variables.optString("customVariable4"), variables.optString("customVariable5"),variables.optString("customVariable6"),
                        variables.optString("customVariable7"), variables.optString("customVariable8"),variables.optString("customVariable9"), variables.optString("customVariable10"));
            }
            else if (methodName.equals("trackCustomEvent")) {
                // The custom label is read from the event object itself, not from variables; for
                // example {"analyticsEvent":"customEvent3"} maps to CUSTOM_EVENT3.
                String analyticsEvents = event.optString("analyticsEvent");
                TrackEventType eventType;
                eventType = getCustomEventType(analyticsEvents);
                // An unrecognised label gives null, and the call is dropped without any log
                // message.
                if (eventType != null) {
                    _trackerService.trackCustom(eventType, variables.optString("productId"), variables.optString("folioManifestId"),
                            variables.optString("purchasePrice"), variables.optString("screenId"), variables.optString("stackId"), variables.optString("stackTitle"),
                            variables.optString("customVariable1"), variables.optString("customVariable2"), variables.optString("customVariable3"),
                            variables.optString("customVariable4"), variables.optString("customVariable5"),variables.optString("customVariable6"),
                            variables.optString("customVariable7"), variables.optString("customVariable8"),variables.optString("customVariable9"), variables.optString("customVariable10"));
                }
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException ex) {
            // Covers a missing method, event or variables key; no tracking happens in that case.
            DpsLog.w(DpsLogCategory.JS_BRIDGE, ex, "Method not found on call action");
        }
    }

    /**
     * Maps the exact, case-sensitive labels customEvent1 to customEvent10 onto the matching
     * TrackEventType. Null, "CustomEvent1", "customEvent11" or any other text returns null.
     */
    private TrackEventType getCustomEventType(String event){
        TrackEventType eventType;
        eventType = null;
        if(event != null) {
            if (event.equals("customEvent1")) {
                eventType = TrackEventType.CUSTOM_EVENT1;
            } else if (event.equals("customEvent2")) {
                eventType = TrackEventType.CUSTOM_EVENT2;
            } else if (event.equals("customEvent3")) {
                eventType = TrackEventType.CUSTOM_EVENT3;
            } else if (event.equals("customEvent4")) {
                eventType = TrackEventType.CUSTOM_EVENT4;
            } else if (event.equals("customEvent5")) {
                eventType = TrackEventType.CUSTOM_EVENT5;
            } else if (event.equals("customEvent6")) {
                eventType = TrackEventType.CUSTOM_EVENT6;
            } else if (event.equals("customEvent7")) {
                eventType = TrackEventType.CUSTOM_EVENT7;
            } else if (event.equals("customEvent8")) {
                eventType = TrackEventType.CUSTOM_EVENT8;
            } else if (event.equals("customEvent9")) {
                eventType = TrackEventType.CUSTOM_EVENT9;
            } else if (event.equals("customEvent10")) {
                eventType = TrackEventType.CUSTOM_EVENT10;
            }
        }
        return eventType;
    }
}
