package com.elretor.zombie.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Library wrapper for various forms of purchase receipts from different marketplaces.
 */
public class Receipt
{
    /***
     * Marketplaces in which the purchase receipt is originating from.
     */
    public final Marketplace marketplace;

    /***
     * Product that has been purchased.
     */
    public final String productId;

    /***
     * Purchased product type.
     */
    public final Product.Type type;

    /***
     * Purchase token used for validation.
     */
    public final String purchaseToken;

    /***
     * User ID for Amazon and Samsung
     */
    public final String userId;

    // Samsung specific

    /***
     * Samsung device ID.
     */
    public final String samsungDeviceId;

    /***
     * Samsung publisher ID.
     */
    public final String samsungPublisherId;

    /***
     * Samsung product ID.
     */
    public final String samsungProductId;

    /***
     * Samsung test environment flag.
     */
    public final boolean samsungIsTest;

    // Google specific

    /***
     * Google transaction order id.
     */
    public final String googleOrderId;

    /***
     * Google packagename field.
     */
    public final String googlePackageName;

    /***
     * Google transaction purchase time.
     */
    public final Date googlePurchaseTime;

    /***
     * Google transaction purchase state.
     */
    public final State googlePurchaseState;

    /***
     * Google transaction payload.
     */
    public final String googlePayload;

    /***
     * Google transaction original license data.
     */
    public final String googleOriginalJson;

    /***
     * Google transaction signature.
     */
    public final String googleSignature;

    /***
     * Subscription end date.
     * Only relevant for subscriptions
     */
    public final Date subscriptionEndDate;

    /***
     * Subscription start date.
     * Only relevant for subscriptions
     */
    public final Date subscriptionStartDate;

    /***
     * Current state of an existing purchase.
     */
    public enum State
    {
        /**
         * Integer codes match the "purchaseState" values read from Google receipt JSON.
         */
        PURCHASED(0),
        CANCELLED(1),
        REFUNDED(2);

        private final int _state;

        private State(int state)
        {
            _state = state;
        }

        public int toInt()
        {
            return _state;
        }

        public static State fromInt(int state)
        {
            // Linear scan over three values; unknown codes throw rather than returning null.
            for(State s : State.values())
            {
                if(s.toInt() == state)
                {
                    return s;
                }
            }

            throw new IllegalArgumentException("Unknown purchase state");
        }
    }

    /***
     * Create a new receipt from Google purchase information.
     * @param originalJson Original purchase JSON.
     * @param signature Original purchase license signature.
     * @throws JSONException when receipt JSON is malformed.
     */
    public Receipt(String originalJson, String signature) throws JSONException
    {
        marketplace = Marketplace.GOOGLE;

        // Use the original JSON for the receipt
        googleOriginalJson = originalJson;
        googleSignature = signature;

        // Throws JSONException on malformed JSON before any later field is read.
        JSONObject json = new JSONObject(googleOriginalJson);

        // optString yields an empty string, not null, when a key is absent.
        this.productId = json.optString("productId");
        this.purchaseToken = json.optString("purchaseToken");
        this.googleOrderId = json.optString("orderId");
        this.googlePackageName = json.optString("packageName");
        // A missing "purchaseTime" gives 0, so the date becomes the epoch.
        this.googlePurchaseTime = new Date(json.optLong("purchaseTime"));
        // A missing "purchaseState" reads as 0 and becomes PURCHASED; any value outside 0 to 2
        // throws IllegalArgumentException.
        this.googlePurchaseState = State.fromInt(json.optInt("purchaseState"));
        this.googlePayload = json.optString("developerPayload");
        this.userId = null;
        // Google receipts are always treated as single purchases here, so subscription dates stay
        // null.
        this.type = Product.Type.SINGLE;
        this.subscriptionStartDate = null;
        this.subscriptionEndDate = null;
        this.samsungDeviceId = null;
        this.samsungPublisherId = null;
        this.samsungProductId = null;
        this.samsungIsTest = false;
    }

    /***
     * Create a new receipt from Amazon purchase information
     * @param purchaseReceipt Receipt from Amazon
     * @param userId User ID from UserDataResponse
     */
    public Receipt(com.amazon.inapp.purchasing.Receipt purchaseReceipt, String userId) throws IllegalArgumentException
    {
        if(purchaseReceipt == null) throw new IllegalArgumentException("receipt should not be null");

        marketplace = Marketplace.AMAZON;
        this.userId = userId;
        purchaseToken = purchaseReceipt.getPurchaseToken();
        productId = purchaseReceipt.getSku();
        if(purchaseReceipt.getItemType() == Item.ItemType.SUBSCRIPTION)
        {
            type = Product.Type.SUBSCRIPTION;
            // Start and end dates are set only for subscription items; other types leave them
            // null.
            subscriptionStartDate = purchaseReceipt.getSubscriptionPeriod().getStartDate();
            subscriptionEndDate = purchaseReceipt.getSubscriptionPeriod().getEndDate();
        }
        else
        {
            type = Product.Type.SINGLE;
            subscriptionStartDate = null;
            subscriptionEndDate = null;
        }

        // Fields not used by this marketplace
        googleOrderId = null;
        googleSignature = null;
        googlePackageName = null;
        googlePurchaseTime = null;
        googlePurchaseState = null;
        googlePayload = null;
        googleOriginalJson = null;
        samsungDeviceId = null;
        samsungPublisherId = null;
        samsungProductId = null;
        samsungIsTest = false;
    }

    /***
     * Create a new receipt from Samsung purchase information
     * @param purchaseBundle bundle sent from Samsung
     */
    public Receipt(Bundle purchaseBundle )
    {
        if( purchaseBundle == null ) throw new IllegalArgumentException("receipt should not be null");
        marketplace = Marketplace.SAMSUNG;


        // Bundle.getString returns null for absent keys, so any of these fields may be null.
        productId = purchaseBundle.getString( "adobeProductId" );
        purchaseToken = purchaseBundle.getString( "purchaseId" );
        userId = purchaseBundle.getString( "userId" );
        samsungDeviceId = purchaseBundle.getString( "deviceId" );
        // An absent "isTest" reads as false.
        samsungIsTest = purchaseBundle.getBoolean( "isTest" );
        samsungPublisherId = purchaseBundle.getString( "publisherId" );
        samsungProductId = purchaseBundle.getString( "samsungProductId" );
        // Order type 4 is a subscription
        if( purchaseBundle.getInt("orderType") == 4 )
        {
            type = Product.Type.SUBSCRIPTION;
        }
        else
        {
            type = Product.Type.SINGLE;
        }

        // Samsung bundles carry no subscription period, so dates stay null even for subscriptions.
        subscriptionStartDate = null;
        subscriptionEndDate = null;

        // Fields not used by this marketplace
        googleOrderId = null;
        googleSignature = null;
        googlePackageName = null;
        googlePurchaseTime = null;
        googlePurchaseState = null;
        googlePayload = null;
        googleOriginalJson = null;
    }

    /***
     * Retrieve the specific information from forms of purchase receipts from different marketplaces.
     * @return String containing receipt information. The specifics and format is dependent on the
     * distribution channels.
     */
    @Override
    public String toString()
    {
        JSONObject json = new JSONObject();

        try
        {
            if(marketplace == Marketplace.GOOGLE)
            {
                // The Google form pairs the untouched signed JSON with its signature so the
                // signature can still be checked against it.
                json.put("signedData", googleOriginalJson);
                json.put("signature", googleSignature);
                return json.toString();
            }
            else if(marketplace == Marketplace.AMAZON)
            {
                json.put("purchaseToken", purchaseToken);
                json.put("userId", userId);
                return json.toString();
            }
            else if( marketplace == Marketplace.SAMSUNG )
            {
                json.put("adobeProductId", productId);
                json.put("purchaseId", purchaseToken);
                json.put("userId", userId);
				// 4 = subscription, 1 = single
                json.put("orderType", type == Product.Type.SUBSCRIPTION ? 4 : 1 ); 
                json.put("deviceId", samsungDeviceId);
                json.put("publisherId", samsungPublisherId);
                json.put("samsungProductId", samsungProductId);
                json.put("isTest", samsungIsTest );
                // Only the Samsung form is Base64 encoded; Base64.DEFAULT inserts line breaks into
                // long output.
                return Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.DEFAULT );
            }
        }
        catch(JSONException ex)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", ex);
        }
        catch(UnsupportedEncodingException ex)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", ex);
        }



        // Reached on encoding failure or for a marketplace with no branch, so callers get an empty
        // string rather than null.
        return "";
    }
}
