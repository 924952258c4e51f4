/*
 * Exposes the analytics-tracking setting to JavaScript under the service name "settingsService"
 * and lets scripts open the native settings screen. getInitJson reports the tracker's current
 * enabled flag. call acts on the "method" string inside an incoming action. onActivate subscribes
 * a handler to the tracker's enabled signal, so each later change is pushed to scripts through
 * sendUpdate before the superclass activation result is returned.
 */
package com.elretor.zombie.jsapi;

import android.app.Activity;
import android.content.Intent;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.settings.SettingsActivity;
import com.elretor.zombie.signal.Signal;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsApi extends JsApiService
{
    private TrackerService _trackerService;
    private Signal.Handler<Boolean> _changeHandler = null;

    @Inject
    public SettingsApi(TrackerService trackerService)
    {
        _trackerService = trackerService;
    }

    @Override
    public String getName()
    {
        return "settingsService";
    }

    @Override
    protected JSONObject getInitJson()
    {
        // The resulting shape is
        // {"path":"settingsService","update":{"analytics":{"update":{"isEnabled":flag,"isSupported":true}}}},
        // with isSupported always true.
        JSONObject initJson = null;
        try
        {
            initJson = new JSONObject();
            JSONObject update = new JSONObject();

            initJson.put("path", getName());
            JSONObject properties = new JSONObject();
            properties.put("isEnabled", _trackerService.getTrackerEnabled());

            properties.put("isSupported", true);

            JSONObject collection = new JSONObject();
            collection.put("update", properties);
            update.put("analytics", collection);
            initJson.put("update", update);
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // Any JSON failure makes the method return null rather than a partly built object.
            initJson = null;
        }

        return initJson;
    }

    @Override
    protected void call(JsApiAction action)
    {
        try
        {
            // getString throws JSONException when "method" is absent or null; that exception
            // reaches the catch below and is only logged as a warning.
            String method = action.data.getString("method");

            // Only "displaySettingsDialog" is acted on; every other method name just logs a
            // warning and does nothing.
            if(method.equals("displaySettingsDialog"))
            {
                Activity activity = MainApplication.getCurrentActivity();
                Intent settingsActivityIntent = new Intent(activity, SettingsActivity.class);
                // REORDER_TO_FRONT brings an existing SettingsActivity to the front instead of
                // stacking a second instance; the request code passed is 0.
                settingsActivityIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                activity.startActivityForResult(settingsActivityIntent, 0);
            }
            else
            {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    @Override
    public JSONObject onActivate()
    {
        // Change updates use a flatter shape than the init JSON,
        // {"path":"settingsService","update":{"isEnabled":flag}}, and "analytics" is passed to
        // sendUpdate as a separate argument.
        _changeHandler = new Signal.Handler<Boolean>()
        {
            @Override
            public void onDispatch(Boolean isEnabled)
            {
                JSONObject updateJson = new JSONObject();
                JSONObject properties = new JSONObject();

                try
                {
                    updateJson.put("path", getName());
                    properties.put("isEnabled", isEnabled);
                    updateJson.put("update", properties);
                    sendUpdate(updateJson, "analytics");
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }

            }
        };

        // A new handler is created and added on each onActivate call.
        _trackerService.getTrackerEnabledSignal().add(_changeHandler);

        return super.onActivate();
    }
}
