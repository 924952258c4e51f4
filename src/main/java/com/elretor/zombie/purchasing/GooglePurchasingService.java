/*
 * Talks to the Play billing service for one-off products. getProducts and getReceipts read the
 * service's result bundles directly, and getReceipts follows continuation tokens across pages. A
 * purchase asks for a buy intent, starts it from the activity on the UI thread, then waits on a
 * latch; the activity passes the store's answer to handleActivityResult, which builds the result
 * and releases the waiting caller. Failures go both to the debug log and, as client events
 * carrying the store's result code, to the logging service.
 */
package com.elretor.zombie.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.InAppBillingService;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.logging.LoggingService;
import com.elretor.zombie.logging.LoggingService.ClientEvent;
import com.elretor.zombie.logging.LoggingService.ClientEventUnderlyingReason;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Google Play store, through the Play billing service (API version 3). Only single ("inapp")
 * products are sold here.
 */
public class GooglePurchasingService implements PurchasingService {
    /**
     * handleActivityResult acts only on results with this request code; any other result is
     * ignored.
     */
    static final int PURCHASE_REQUEST_CODE = 10001;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    // Billing service result codes
    private static final int RESULT_OK = 0;
    /**
     * toResponse maps these codes to Response values; a code without a case there becomes ERROR.
     */
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final LoggingService _loggingService;
    private final InAppBillingService _billingService = new InAppBillingService();
    /**
     * Lets only one purchase flow run at a time, because the latch and result fields below hold
     * the state of a single flow.
     */
    private final Object _purchaseLock = new Object();
    /**
     * Replaced for each purchase; volatile because handleActivityResult reads it on the UI thread
     * while the buyer waits on another thread.
     */
    private volatile CountDownLatch _purchaseFinished;
    /**
     * Written before the latch is counted down, so the waiting caller reads it only after await
     * returns.
     */
    private volatile PurchaseResponse _purchaseResult;

    public GooglePurchasingService(LoggingService loggingService) {
        _loggingService = loggingService;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException {
        final Bundle skus = new Bundle();
        // The billing service expects the ids as an ArrayList under this key.
        skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds));
        try {
            final Bundle details = _billingService.getSkuDetails(API_VERSION, getPackageName(), ITEM_TYPE, skus);
            final int code = details.getInt("RESPONSE_CODE");
            // A non-OK code gives null, and that code is sent in the client event.
            if (code != RESULT_OK) {
                log(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventUnderlyingReason.CANNOT_CONTACT_STORE, code);
                return null;
            }
            final List<Product> products = new ArrayList<Product>();
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                final JSONObject sku = new JSONObject(json);
                // productId is read with getString, so a detail without it goes to the
                // JSONException branch and the whole call gives null; missing optional fields
                // become empty strings.
                products.add(new Product(sku.getString("productId"), sku.optString("price"),
                        sku.optString("price_amount_micros"), sku.optString("price_currency_code"), sku.optString("description")));
            }
            return products;
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service failed while getting products");
            log(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE, RESULT_ERROR);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable product details from the billing service");
            log(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventUnderlyingReason.CANNOT_CONTACT_STORE, RESULT_ERROR);
        }
        // Reached only after one of the caught failures.
        return null;
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        final List<Receipt> receipts = new ArrayList<Receipt>();
        // A null token on the first request asks for the first page.
        String continuationToken = null;
        try {
            do {
                final Bundle owned = _billingService.getPurchases(API_VERSION, getPackageName(), ITEM_TYPE, continuationToken);
                final int code = owned.getInt("RESPONSE_CODE");
                if (code != RESULT_OK) {
                    // A failure on any page drops the receipts collected from earlier pages as
                    // well.
                    log(ClientEvent.VIEWER_RECEIPT_ERROR, ClientEventUnderlyingReason.CANNOT_FIND_RECEIPT, code);
                    return null;
                }
                final List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                final List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are read in step, so entry i of each belongs to the
                // same purchase.
                for (int i = 0; i < data.size(); i++) {
                    try {
                        // An unreadable entry is logged and skipped; the other purchases are still
                        // returned.
                        receipts.add(new Receipt(data.get(i), signatures.get(i)));
                    } catch (JSONException | IllegalArgumentException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Unreadable purchase data: %s", data.get(i));
                        log(ClientEvent.VIEWER_RECEIPT_ERROR, ClientEventUnderlyingReason.CANNOT_ADD_RECEIPT, RESULT_ERROR);
                    }
                }
                // A null token means the last page has been read and ends the loop.
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null);
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service failed while getting purchases");
            log(ClientEvent.VIEWER_RECEIPT_ERROR, ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE, RESULT_ERROR);
            return null;
        }
        return receipts;
    }

    @Override
    public PurchaseResponse purchase(final PurchasingActivity activity, final String productId, final String developerPayload)
            throws InterruptedException {
        // Held until the purchase screen has answered, so a second purchase waits for the first to
        // end.
        synchronized (_purchaseLock) {
            final Bundle buy;
            try {
                buy = _billingService.getBuyIntent(API_VERSION, getPackageName(), productId, ITEM_TYPE, developerPayload);
            } catch (RemoteException e) {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service failed while buying %s", productId);
                log(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE, RESULT_ERROR);
                return new PurchaseResponse(Response.ERROR, null);
            }
            final int code = buy.getInt("RESPONSE_CODE");
            if (code != RESULT_OK) {
                DpsLog.w(DpsLogCategory.PURCHASING, "No purchase flow for %s, result code %d", productId, code);
                // A cancel or an already-owned item is an expected outcome: it is logged locally
                // but sends no client event.
                if (code != RESULT_USER_CANCELED && code != RESULT_ITEM_ALREADY_OWNED) {
                    log(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventUnderlyingReason.PURCHASE_FAILED, code);
                }
                // For example, code 7 gives ITEM_ALREADY_OWNED and code 1 gives ERROR, with no
                // receipt in either case.
                return new PurchaseResponse(toResponse(code), null);
            }

            // The store's purchase screen answers through the activity's onActivityResult.
            final PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // The result is cleared and the latch recreated before the screen starts, so
            // handleActivityResult for this flow finds a fresh latch.
            _purchaseResult = null;
            _purchaseFinished = new CountDownLatch(1);
            // The purchase screen is started on the UI thread while this thread stays blocked
            // below.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Cannot open the purchase screen for %s", productId);
                        log(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventUnderlyingReason.CANNOT_OPEN_PURCHASE_DIALOG, RESULT_ERROR);
                        // No activity result will come, so this releases the waiting caller with
                        // ERROR.
                        finishPurchase(new PurchaseResponse(Response.ERROR, null));
                    }
                }
            });
            // Waits until handleActivityResult or the failure path above counts down; an interrupt
            // ends the wait with InterruptedException.
            _purchaseFinished.await();
            return _purchaseResult;
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The latch is null before the first purchase, so a result with this code that arrives
        // then is dropped.
        if (requestCode != PURCHASE_REQUEST_CODE || _purchaseFinished == null) {
            return;
        }
        // For example, a missing intent gives code 6 and so ERROR, while an intent without
        // RESPONSE_CODE counts as 0 and so OK.
        final int code = data == null ? RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", RESULT_OK);
        // Any activity result other than RESULT_OK, such as the user backing out, becomes ERROR
        // whatever code the intent holds.
        PurchaseResponse result = new PurchaseResponse(resultCode == Activity.RESULT_OK ? toResponse(code) : Response.ERROR, null);
        if (result.response == Response.OK) {
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                // Missing purchase data is handled like a parse failure, so OK never goes out
                // without a receipt.
                if (purchaseData == null) throw new JSONException("no purchase data");
                result.receipt = new Receipt(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            } catch (JSONException | IllegalArgumentException e) {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Purchase finished without readable purchase data");
                log(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventUnderlyingReason.MISSING_PURCHASE_INFO, code);
                result = new PurchaseResponse(Response.ERROR, null);
            }
        } else if (resultCode == Activity.RESULT_OK && result.response != Response.ITEM_ALREADY_OWNED) {
            log(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR, ClientEventUnderlyingReason.PURCHASE_FAILED, code);
        }
        finishPurchase(result);
    }

    /**
     * The result is set before the countdown so the waiter sees it as soon as await returns.
     */
    private void finishPurchase(PurchaseResponse result) {
        _purchaseResult = result;
        _purchaseFinished.countDown();
    }

    private static Response toResponse(int code) {
        switch (code) {
            case RESULT_OK: return Response.OK;
            case RESULT_BILLING_UNAVAILABLE: return Response.BILLING_UNAVAILABLE;
            case RESULT_ITEM_UNAVAILABLE: return Response.ITEM_UNAVAILABLE;
            case RESULT_ITEM_ALREADY_OWNED: return Response.ITEM_ALREADY_OWNED;
            default: return Response.ERROR; // includes a cancelled purchase
        }
    }

    /**
     * Read from the application context, so no activity is needed.
     */
    private static String getPackageName() {
        return MainApplication.getAppContext().getPackageName();
    }

    private void log(ClientEvent event, ClientEventUnderlyingReason reason, int resultCode) {
        _loggingService.createLogBuilder().setClientEvent(event).setClientEventUnderlyingReason(reason)
                .setExternalErrorCode(String.valueOf(resultCode)).send();
    }
}
