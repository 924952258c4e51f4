/*
 * Reports device and network facts to JavaScript. getInitJson sends a full snapshot under the
 * service path. onActivate subscribes to the NetworkUtils change signal, so each later network
 * change pushes just networkType and isOnline through sendUpdate.
 */
package com.elretor.zombie.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.purchasing.PurchasingServiceFactory;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.NetworkType;
import com.elretor.zombie.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

// Event bridge to web content
@Singleton
public class DeviceApi extends JsApiService {

    // Underlying services
    DeviceUtils _deviceUtils;
    NetworkUtils _networkUtils;
    /**
     * Used only to test whether a purchasing service exists.
     */
    PurchasingServiceFactory _purchasingServiceFactory;

    // Binders
    private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

    @Inject
    DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, PurchasingServiceFactory purchasingServiceFactory) {
        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        _purchasingServiceFactory = purchasingServiceFactory;
    }

    @Override
    public String getName() {
        return "deviceService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject initJson = null;
        try {
            initJson = new JSONObject();
            JSONObject update = new JSONObject();
            initJson.put("path", getName());
            update.put("deviceId", _deviceUtils.getDeviceId());
            update.put("os", "Android " + Build.VERSION.RELEASE);
            update.put("deviceName", _deviceUtils.getDeviceName());
            // True whenever the factory returns a non-null purchasing service at init time; this
            // value is not sent again later.
            update.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
            update.put("isOnline", _networkUtils.isOnline());
            // Taken from the current NetworkInfo as returned; the change handler below applies its
            // own connected check.
            update.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
            // The visitor id key repeats the device id.
            update.put("omnitureVisitorId", _deviceUtils.getDeviceId()); // omniture visitorId is the same as deviceId
            initJson.put("update", update);
        } catch (JSONException ex) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
        }
        return initJson;
    }

    @Override
    public JSONObject onActivate() {
        // register network change handlers
        _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
            @Override
            public void onDispatch(NetworkInfo networkInfo) {
                JSONObject initJson = new JSONObject();
                JSONObject update = new JSONObject();

                // A null or disconnected NetworkInfo gives networkType UNKNOWN and isOnline false.
                // So dropping the connection sends UNKNOWN and false rather than the previous
                // network's type.
                boolean isConnected = (networkInfo != null && networkInfo.isConnected());
                try {
                    update.put("networkType", isConnected ? NetworkType.getNetworkType(networkInfo).toString() : NetworkType.UNKNOWN.toString());
                    update.put("isOnline", isConnected);
                    initJson.put("update", update);
                } catch (JSONException ex) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, ex);
                }
                // sendUpdate runs even if a put failed, so a partial update can be sent; these
                // updates carry no path key.
                sendUpdate(initJson);
            }
        };
        // Each onActivate call adds a new handler to the signal.
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

        return super.onActivate();
    }
}
