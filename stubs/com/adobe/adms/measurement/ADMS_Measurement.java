// Stand-in for the mobile analytics measurement SDK (ADMS_Measurement). It sends nothing anywhere:
// it keeps the configuration and records each track()/trackLink() hit with the variables set at that
// moment, so a test can read what would have been sent (getHits).
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ADMS_Measurement {

    /** One recorded hit: kind is "track" (a page view) or "trackLink". */
    public static final class Hit {
        public final String kind;
        public final String appState;
        public final String events;
        public final String products;
        public final String visitorId;
        public final String currencyCode;
        public final Map<Integer, String> evars;
        public final Map<Integer, String> props;
        public final String linkUrl;
        public final String linkName;
        public final String linkType;
        public final Map<String, Object> variables;
        public final Map<String, Object> contextData;

        /**
         * Copies the current settings into the hit. The evar and prop maps and any variable tables
         * are copied too, so later setter calls leave hits that were already recorded unchanged.
         */
        Hit(ADMS_Measurement m, String kind, String linkUrl, String linkName, String linkType,
            Map<String, Object> variables, Map<String, Object> contextData) {
            this.kind = kind;
            appState = m._appState;
            events = m._events;
            products = m._products;
            visitorId = m._visitorId;
            currencyCode = m._currencyCode;
            evars = Collections.unmodifiableMap(new HashMap<Integer, String>(m._evars));
            props = Collections.unmodifiableMap(new HashMap<Integer, String>(m._props));
            this.linkUrl = linkUrl;
            this.linkName = linkName;
            this.linkType = linkType;
            this.variables = variables == null ? null : Collections.unmodifiableMap(new HashMap<String, Object>(variables));
            this.contextData = contextData == null ? null : Collections.unmodifiableMap(new HashMap<String, Object>(contextData));
        }
    }

    private static ADMS_Measurement _sharedInstance;

    private String _reportSuiteIds;
    private String _trackingServer;
    private String _charSet;
    private String _currencyCode;
    private String _visitorId;
    private boolean _offlineTrackingEnabled;
    private Activity _activity;
    private String _appState;
    private String _events;
    private String _products;
    private final Map<Integer, String> _evars = new HashMap<Integer, String>();
    private final Map<Integer, String> _props = new HashMap<Integer, String>();
    private final List<Hit> _hits = new ArrayList<Hit>();

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        if (_sharedInstance == null) {
            _sharedInstance = new ADMS_Measurement();
        }
        return _sharedInstance;
    }

    public synchronized void configureMeasurement(String reportSuiteIds, String trackingServer) {
        _reportSuiteIds = reportSuiteIds;
        _trackingServer = trackingServer;
    }

    public synchronized void setCharSet(String charSet) { _charSet = charSet; }
    public synchronized void setCurrencyCode(String currencyCode) { _currencyCode = currencyCode; }
    public synchronized void setVisitorID(String visitorId) { _visitorId = visitorId; }
    public synchronized void setOfflineTrackingEnabled(boolean enabled) { _offlineTrackingEnabled = enabled; }
    public synchronized void setAppState(String appState) { _appState = appState; }
    public synchronized void setEvents(String events) { _events = events; }
    public synchronized void setProducts(String products) { _products = products; }

    public synchronized void setEvar(int number, String value) { put(_evars, number, value); }
    public synchronized void setProp(int number, String value) { put(_props, number, value); }

    private static void put(Map<Integer, String> vars, int number, String value) {
        if (value == null) vars.remove(number); else vars.put(number, value);
    }

    public synchronized void startActivity(Activity activity) { _activity = activity; }
    public synchronized void stopActivity() { _activity = null; }

    public synchronized void track() {
        _hits.add(new Hit(this, "track", null, null, null, null, null));
    }

    public synchronized void trackLink(String url, String name, String type,
                                       Hashtable<String, Object> variables, Hashtable<String, Object> contextData) {
        _hits.add(new Hit(this, "trackLink", url, name, type, variables, contextData));
    }

    /** The hits recorded so far, oldest first. */
    public synchronized List<Hit> getHits() { return new ArrayList<Hit>(_hits); }
    public synchronized void clearHits() { _hits.clear(); }

    public synchronized String getReportSuiteIds() { return _reportSuiteIds; }
    public synchronized String getTrackingServer() { return _trackingServer; }
    public synchronized String getCharSet() { return _charSet; }
    public synchronized boolean isOfflineTrackingEnabled() { return _offlineTrackingEnabled; }
    public synchronized Activity getActivity() { return _activity; }
}
