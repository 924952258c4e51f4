/*
 * Exposes sign-in state to JavaScript and lets it ask for the sign-in screen. onActivate
 * subscribes to the provider's authentication signal and, when the provider is an
 * EntitlementService, to its token signal. Each dispatch pushes a JSON update through sendUpdate.
 * getUpdateJson builds every payload, so the init data and later updates share one shape.
 */
package com.elretor.zombie.jsapi;

import android.app.Activity;

import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.entitlement.EntitlementService;
import com.elretor.zombie.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AuthenticationApi extends JsApiService {
    private AuthenticationProvider _authenticationProvider;
    /**
     * Both handlers are null until onActivate creates them; the token handler stays null unless
     * the provider is an EntitlementService.
     */
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;
    private Signal.Handler<String> _tokenChangedHandler = null;

    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider) {
        _authenticationProvider = authenticationProvider;
    }

    @Override
    public String getName() {
        return "authenticationService";
    }

    @Override
    public JSONObject onActivate() {
        // register authentication change handler
        _authenticationChangedHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean isAuthenticated) {
                try {
                    // A null path means the pushed update carries no path key, since org.json's
                    // put with a null value stores nothing.
                    sendUpdate(getUpdateJson(null, isAuthenticated));
                } catch (JSONException ex) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
                }
            }
        };
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

        // token from EntitlementService
        if (_authenticationProvider instanceof EntitlementService) {
            _tokenChangedHandler = new Signal.Handler<String>() {
                @Override
                public void onDispatch(String param) {
                    try {
                        // Passing null for the authentication flag leaves out isUserAuthenticated
                        // and userName, so token changes send only the token.
                        sendUpdate(getTokenUpdateJson(null));
                    } catch (JSONException ex) {
                        DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
                    }
                }
            };
            ((EntitlementService) _authenticationProvider).getTokenChangedChangedSignal().add(_tokenChangedHandler);
        }
        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject initJson = null;
        try {
            // Unlike the signal updates, the init payload carries the service path and the current
            // authentication flag.
            initJson = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
        } catch (JSONException ex) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
        }
        return initJson;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String methodName = action.data.getString("method");
            // Only displaySignIn is handled, and only while signed out. Any other method name, or
            // a request made while already signed in, is ignored without a log.
            if (methodName.equals("displaySignIn") && !_authenticationProvider.isAuthenticated()) {
                final Activity currentActivity = MainApplication.getCurrentActivity();
                if (currentActivity instanceof LibraryActivity) {
                    // The sign-in screen is shown on the UI thread; if the current activity is not
                    // a LibraryActivity, nothing happens.
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((LibraryActivity)currentActivity).showAuthentication();
                        }
                    });
                }
            }
        } catch (JSONException ex) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, ex, "Method not found on call action");
        }
    }

    private JSONObject getTokenUpdateJson(String path) throws JSONException {
        return getUpdateJson(path, null);
    }


    /**
     * Example: a provider that is not an EntitlementService, with isAuthenticated false, gives
     * {"path":...,"update":{"isUserAuthenticated":false,"userName":"","token":""}}. With
     * isAuthenticated null, the update holds only "token". A null token or user name is sent as an
     * empty string.
     */
    private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException {
        JSONObject initJson = new JSONObject();
        JSONObject update = new JSONObject();

        String token = null, userName = null;
        if (_authenticationProvider instanceof EntitlementService) {
            EntitlementService provider = (EntitlementService)_authenticationProvider;
            token = provider.getToken(); // may be null
            userName = provider.getUserName(); // may be null
        }

        initJson.put("path", path);

        if (isAuthenticated != null) {
            update.put("isUserAuthenticated", isAuthenticated);
            update.put("userName", userName == null ? "" : userName);
        }
        update.put("token", token == null ? "" : token);
        initJson.put("update", update);
        return initJson;
    }
}
