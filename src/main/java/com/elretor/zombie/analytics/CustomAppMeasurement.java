/*
 * Forwards each call unchanged to the ADMS_Measurement tracker obtained for the given context. The
 * setters stage products, events, eVars, props and configuration that the next track or trackLink
 * call sends; startActivity and stopActivity bracket an activity's measured lifetime.
 */
package com.elretor.zombie.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

/**
 * This class wraps AppMeasurement.
 */
public class CustomAppMeasurement {
    private final ADMS_Measurement _tracker;

    public CustomAppMeasurement(final Context scope) {
        // The tracker comes from sharedInstance rather than a new object, so values staged here
        // may be shared with other holders of that instance.
        _tracker = ADMS_Measurement.sharedInstance(scope);
    }

    /* *************************************** Activity Support *************************************** */

    public void startActivity(Activity activity) {
        _tracker.startActivity(activity);
    }

    public void stopActivity() {
        _tracker.stopActivity();
    }

    /* *************************************** Setter Functions *************************************** */

    public void setProducts(String products) {
        _tracker.setProducts(products);
    }

    public void setAppState(String appState) {
        _tracker.setAppState(appState);
    }

    public void setEvents(String events) {
        _tracker.setEvents(events);
    }

    /**
     * The eVar number and value are passed through without any range or null checks here.
     */
    public void setEvar(int evarNumber, String evarValue) {
        _tracker.setEvar(evarNumber, evarValue);
    }

    /**
     * The prop number is likewise passed on unchecked.
     */
    public void setProp(int propNumber, String propValue) {
        _tracker.setProp(propNumber, propValue);
    }

    public void setVisitorId(String visitorId) {
        _tracker.setVisitorID(visitorId);
    }

    public void configureMeasurement(String key, String configData) {
        _tracker.configureMeasurement(key, configData);
    }

    public void setCharSet(String charSet) {
        _tracker.setCharSet(charSet);
    }

    public void setCurrencyCode(String currencyCode) {
        _tracker.setCurrencyCode(currencyCode);
    }

    /* *************************************** Other Functions *************************************** */

    public void setOfflineTrackingEnabled(boolean enabled) {
        _tracker.setOfflineTrackingEnabled(enabled);
    }

    /**
     * Dispatches the indicated variables and tags.
     */
    public void track() {
        // Call the setters first; this sends whatever they have staged.
        _tracker.track();
    }

    public void trackLink(String url, String name, String type, Hashtable<String, Object> variables, Hashtable<String, Object> contextData) {
        // The variables and context-data tables are handed to the tracker as given, without
        // copying here.
        _tracker.trackLink(url, name, type, variables, contextData);
    }
}
