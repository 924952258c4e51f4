/*
 * Serves the "dialogService" bridge path. It takes calls from page script that either open a URL
 * in the app's web view screen or pass the URL to an external intent handler. The singleton gets
 * its handler through constructor injection. It answers each call only through side effects, and
 * it logs instead of throwing when a call is malformed or names an unknown method.
 */
package com.elretor.zombie.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.WebViewActivity;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.utils.ExternalIntentHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DialogApi extends JsApiService {

    ExternalIntentHandler _externalIntentHandler;

    @Inject
    public DialogApi(ExternalIntentHandler externalIntentHandler) {
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "dialogService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            // The init payload only names the path. A JSON failure returns null instead of a
            // partial object.
            json.put("path", getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }
        return json;
    }

    @Override
    protected void call(JsApiAction apiCall) {
        try {
            // Both keys are read with getString, so a call missing either key ends in the
            // JSONException warning below, even when the method is unsupported.
            String method = apiCall.data.getString("method");
            String url = apiCall.data.getString("url");
            if (method.equals("open")) {
                openUrl(url);
            } else if (method.equals("openExternal")) {
                Uri data = Uri.parse(url);
                _externalIntentHandler.handleUri(data);
            } else {
                DpsLog.w(
                        DpsLogCategory.JS_BRIDGE,
                        "Warning: the method received from javascript is not supported by native viewer"
                );
            }
        } catch (JSONException e) {
            DpsLog.w(
                    DpsLogCategory.JS_BRIDGE,
                    e,
                    "Method not found on call action"
            );
        }
    }

    private void openUrl(String url) {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, WebViewActivity.class);
            intent.putExtra("url", url);
            // REORDER_TO_FRONT brings an already running web view screen forward instead of
            // stacking a new one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}
