/*
 * Parses one bridge message into its action, dotted path and data object, and all three keys are
 * required. getDestination returns the path up to the first dot, so "folioDataService.x" gives
 * "folioDataService".
 */
package com.elretor.zombie.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction {
    private final static Pattern _pathPattern = Pattern.compile("\\.");

    public final String action;
    public final String path;
    public final JSONObject data;

    public JsApiAction(JSONObject json) throws JSONException {
        this.action = json.getString("action");
        this.path = json.getString("path");
        this.data = json.getJSONObject("data");
    }

    public String getDestination() {
        return _pathPattern.split(this.path)[0];
    }
}
