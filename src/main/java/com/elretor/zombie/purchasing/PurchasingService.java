package com.elretor.zombie.purchasing;

import android.content.Intent;

import java.util.List;

/**
 * A marketplace's store. Every call blocks until the store has answered, so callers run it off the
 * UI thread.
 */
public interface PurchasingService {

    /**
     * Outcome of a purchase. ERROR also covers a purchase the user cancelled.
     */
    enum Response { OK, ERROR, BILLING_UNAVAILABLE, ITEM_UNAVAILABLE, ITEM_ALREADY_OWNED }

    /**
     * The fields are mutable: handleActivityResult replaces the receipt or the whole response, and
     * callers add a receipt for ITEM_ALREADY_OWNED.
     */
    class PurchaseResponse {
        public Response response;
        /** Set only with OK; callers fill it in for ITEM_ALREADY_OWNED from getReceipts(). */
        public Receipt receipt;

        public PurchaseResponse(Response response, Receipt receipt) {
            this.response = response;
            this.receipt = receipt;
        }

        @Override
        public String toString() {
            // Shows the response, plus the product id when there is a receipt, e.g. "OK sample".
            return response + (receipt == null ? "" : " " + receipt.productId);
        }
    }

    /**
     * @return the store's entries for those of the ids it sells, or null when the store could not
     * be asked (callers then keep the prices they have).
     */
    List<Product> getProducts(List<String> productIds) throws InterruptedException;

    /**
     * @return receipts of everything the user owns, or null when the store could not be asked.
     */
    List<Receipt> getReceipts() throws InterruptedException;

    /**
     * Runs the store's purchase flow from the activity and returns when it has ended.
     */
    PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException;

    /**
     * Hands on a result of an activity the store started through {@link #purchase}.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data);
}
