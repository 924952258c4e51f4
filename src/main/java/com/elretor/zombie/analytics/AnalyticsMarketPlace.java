package com.elretor.zombie.analytics;

import com.google.common.base.Strings;
import com.elretor.zombie.library.model.Marketplace;

/**
 * Analytics enum referencing UI String value of the marketplace for this device.
 */
public enum AnalyticsMarketPlace {
    AMAZON_STORE("amazonStore"),
    ANDROID_STORE("androidStore"),
    SAMSUNG_STORE("samsungStore"),
    OTHER_STORE("otherStore"),
    /**
     * The empty string lets getProductsString leave the marketplace out.
     */
    NONE("");

    String _marketPlace;

    private AnalyticsMarketPlace(String marketPlace) { _marketPlace = marketPlace; }

    @Override
    public String toString() { return _marketPlace; }


    /**
     * A utility method to map the installer package name to an AnalyticsMarketPlace.
     * Notes:
     * <ul>
     * <li>  If the installerPackageName is null or empty, NONE is returned.
     * <li>  Unrecognized installer package names return OTHER_STORE.
     * </ul>
     * @param installerPackageName Installer Package Name obtained from the application context
     * @return One of the NONE, ANDROID_STORE, AMAZON_STORE, SAMSUNG_STORE or OTHER_STORE enums
     */
    public static AnalyticsMarketPlace getDistributionChannel(String installerPackageName) {
        // Prefix matching also catches package names that extend these prefixes.
        if (Strings.isNullOrEmpty(installerPackageName)) {
            return NONE;
        } else if (installerPackageName.startsWith("com.android.vending")) {
            return ANDROID_STORE;
        } else if (installerPackageName.startsWith("com.amazon.venezia")) {
            return AMAZON_STORE;
        } else if (installerPackageName.startsWith("com.sec.android.app.samsungapps")) {
            return SAMSUNG_STORE;
        } else {
            return OTHER_STORE;
        }
    }

    /** 
     * Convert from one of library Marketplace enums to one of the analytics marketplace enums. Notes:
     * <ul>    
     * <li>  GOOGLE are converted to ANDROID_STORE.
     * <li>  AMAZON are converted to AMAZON_STORE.
     * <li>  SAMSUNG are converted to SAMSUNG_STORE.
     * <li>  Any other marketplace types are converted to NONE.
     * </ul>     
     */
    public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketplace) {
        // A null or any other marketplace maps to NONE, not OTHER_STORE, unlike
        // getDistributionChannel.
        return  (marketplace == Marketplace.GOOGLE) ? ANDROID_STORE :
            (marketplace == Marketplace.AMAZON) ? AMAZON_STORE :
            (marketplace == Marketplace.SAMSUNG) ? SAMSUNG_STORE : NONE;
    }
}
