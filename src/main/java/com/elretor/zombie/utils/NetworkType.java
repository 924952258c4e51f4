/*
 * Enum that maps Android's active network type to three categories. Each category prints as a
 * lowercase label through toString.
 */
package com.elretor.zombie.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkType {

    UNKNOWN("unknown"),
    MOBILE("mobile"),
    WIFI("wifi");

    /**
     * Label returned by toString, so WIFI prints as "wifi".
     */
    String _jsName;

    NetworkType(String jsName) {
        _jsName = jsName;
    }

    @Override
    public String toString() {
        return _jsName;
    }

    /**
     * A null NetworkInfo, meaning there is no active network, gives UNKNOWN instead of throwing.
     */
    public static NetworkType getNetworkType(NetworkInfo activeNetworkInfo) {
        NetworkType result;

        if (activeNetworkInfo == null) {
            result = UNKNOWN;
        } else {
            // Network types are grouped into wifi-like and cellular connections; anything else
            // is unknown.
            switch (activeNetworkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                // WiMAX is counted with Wi-Fi rather than as cellular.
                case ConnectivityManager.TYPE_WIMAX:
                    result = WIFI;
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    // These are all different types of cellular connections
                    result = MOBILE;
                    break;

                // Any type not listed above, such as ethernet or Bluetooth, falls through to
                // UNKNOWN.
                default:
                    result = UNKNOWN;
            }
        }

        return result;
    }
}
