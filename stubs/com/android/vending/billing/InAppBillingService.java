// Stand-in for the Google Play in-app billing service (the Play Store app's bound billing service,
// API version 3) that GooglePurchasingService talks to. It answers "unpaid": no products are listed,
// the user owns nothing, and a purchase never completes (USER_CANCELED; there is no purchase screen).
// It lists the products of stubs/store.properties (listing is not owning). Only a test's own call
// (addProduct, addPurchase) gives it other answers.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static final Map<String, JSONObject> _skuDetails = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, JSONObject> _purchases = new LinkedHashMap<String, JSONObject>();

    static {
        reset();
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
        ArrayList<String> details = new ArrayList<String>();
        synchronized (InAppBillingService.class) {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (_skuDetails.containsKey(sku) && _skuDetails.get(sku).optString("type").equals(type)) details.add(_skuDetails.get(sku).toString());
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        synchronized (InAppBillingService.class) {
            if (!_skuDetails.containsKey(sku)) return response(RESULT_ITEM_UNAVAILABLE);
            if (_purchases.containsKey(sku)) return response(RESULT_ITEM_ALREADY_OWNED);
        }
        // Play answers a listed item the user does not own with RESULT_OK and a BUY_INTENT pending
        // intent. This stub never returns RESULT_OK here.
        return response(RESULT_USER_CANCELED);
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (InAppBillingService.class) {
            // Unlike Play, this ignores type and continuationToken. Every owned product comes back
            // in one page, with no INAPP_CONTINUATION_TOKEN.
            for (Map.Entry<String, JSONObject> purchase : _purchases.entrySet()) {
                try {
                    skus.add(purchase.getKey());
                    data.add(new JSONObject(purchase.getValue().toString()).put("packageName", packageName).toString());
                    signatures.add(""); // no signing key in this stand-in
                } catch (JSONException e) {
                    return response(RESULT_ERROR);
                }
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** For tests: lists a product in the store. */
    public static synchronized void addProduct(String sku, String price, long priceAmountMicros, String currencyCode,
                                               String title, String description) throws JSONException {
        addProduct(sku, "inapp", price, priceAmountMicros, currencyCode, title, description);
    }

    private static void addProduct(String sku, String type, String price, long priceAmountMicros, String currencyCode,
                                   String title, String description) throws JSONException {
        _skuDetails.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode)
                .put("title", title).put("description", description));
    }

    /** For tests: the user owns the product (it must also be listed to be bought). */
    public static synchronized void addPurchase(String sku) throws JSONException {
        _purchases.put(sku, new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", "").put("purchaseToken", UUID.randomUUID().toString()));
    }

    /** For tests: back to the unpaid store that lists the catalogue file's products. */
    public static synchronized void reset() {
        _skuDetails.clear();
        _purchases.clear();
        final Properties catalogue = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream("stubs/store.properties"), "UTF-8")) {
            catalogue.load(in);
            for (String sku : catalogue.stringPropertyNames()) {
                final String[] f = catalogue.getProperty(sku).split("\\|", -1);
                addProduct(sku, f[0].equals("subscription") ? "subs" : "inapp", f[1], Long.parseLong(f[2]), f[3], f[4], f[5]);
            }
        } catch (IOException | JSONException e) {
            // no catalogue: the store lists nothing
        }
    }
}
