/*
 * Gives JavaScript the application's identity and versions at init and answers canOpenURL queries.
 * call replies by sending an update tagged with the caller's callbackId. canUrlBeOpened asks
 * ExternalIntentHandler whether the parsed URI can be handled.
 */
package com.elretor.zombie.jsapi;

import android.net.Uri;

import com.google.common.base.Strings;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.ExternalIntentHandler;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationApi extends JsApiService {

    private DeviceUtils _deviceUtils;
    private ExternalIntentHandler _externalIntentHandler;

    @Inject
    public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler) {
        _deviceUtils = deviceUtils;
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "configurationService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject initJson = null;
        try {
            initJson = new JSONObject();
            JSONObject update = new JSONObject();
            initJson.put("path", getName());
            update.put("applicationID", _deviceUtils.getApplicationId());
            update.put("applicationVersion", _deviceUtils.getMarketingVersion());
            // The viewer version comes from a static on MainApplication rather than from
            // DeviceUtils.
            update.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());
            initJson.put("update", update);

        } catch (JSONException ex) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
        }
        return initJson;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String methodName = action.data.getString("method");
            if (methodName.equals("canOpenURL")) {
                // getString throws when url or callbackId is missing, which lands in the catch
                // below and sends no reply.
                String url = action.data.getString("url");
                String callbackId = action.data.getString("callbackId");
                // An empty url or callbackId also ends without any update or log.
                if (!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId)) {
                    JSONObject initJson = new JSONObject();
                    JSONObject updateJson = new JSONObject();
                    // The reply has no path key; the callbackId is what ties it to the request,
                    // for example {"update":{"callbackId":"7","urlCanBeOpened":true}}.
                    updateJson.put("callbackId", callbackId);
                    updateJson.put("urlCanBeOpened", canUrlBeOpened(url));
                    initJson.put("update", updateJson);
                    sendUpdate(initJson);
                }
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException ex) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, ex, "Method not found on call action");
        }
    }

    /**
     * Any exception while parsing or checking the URI is swallowed and reported as false, so a
     * malformed URL reads as "cannot open".
     */
    private boolean canUrlBeOpened(String url) {
        boolean result = false;
        try {
            Uri uri = Uri.parse(url);
            result = _externalIntentHandler.canHandleUri(uri);
        } catch (Exception ex) {}
        return result;
    }

}
