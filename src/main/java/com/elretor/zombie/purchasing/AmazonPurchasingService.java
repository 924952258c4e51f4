/*
 * Maps the Amazon SDK's answers onto the PurchasingService contract. Each method makes one
 * blocking call through the shared AmazonPurchasingManager, logs store failures and turns the
 * SDK's statuses and items into the app's Product, Receipt and Response values. When the store
 * cannot be asked, the list methods give null and a purchase gives ERROR.
 */
package com.elretor.zombie.purchasing;

import android.content.Intent;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Amazon Appstore, through the Amazon in-app purchasing SDK. Sells single items and subscriptions.
 */
public class AmazonPurchasingService implements PurchasingService {
    private final AmazonPurchasingManager _manager;

    public AmazonPurchasingService(AmazonPurchasingManager manager) {
        _manager = manager;
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException {
        // The SDK takes a set, so duplicate ids in the list are asked for only once.
        final PurchasingManager.ItemDataResponse answer = _manager.getItemData(new HashSet<String>(productIds));
        // Only FAILED counts as no answer; a status that reports some unavailable skus still
        // yields the items that were found.
        if (answer.getItemDataRequestStatus() == PurchasingManager.ItemDataResponse.ItemDataRequestStatus.FAILED) {
            DpsLog.e(DpsLogCategory.PURCHASING, "Amazon item data request failed");
            return null;
        }
        if (!answer.getUnavailableSkus().isEmpty()) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Not sold in the Amazon store: %s", answer.getUnavailableSkus());
        }
        final List<Product> products = new ArrayList<Product>();
        // A product is built only for each item the store returned, so an id it does not sell is
        // left out of the list rather than given an entry.
        for (Item item : answer.getItemData().values()) {
            // The store gives a formatted price only.
            products.add(new Product(item.getSku(), item.getPrice(), null, null, item.getDescription()));
        }
        return products;
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        final PurchasingManager.PurchaseUpdatesResponse answer = _manager.getPurchaseUpdates();
        // Any status but SUCCESSFUL gives null, unlike getProducts, which accepts a partial
        // answer.
        if (answer.getPurchaseUpdatesRequestStatus() != PurchasingManager.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
            DpsLog.e(DpsLogCategory.PURCHASING, "Amazon purchase updates request failed");
            return null;
        }
        final List<Receipt> receipts = new ArrayList<Receipt>();
        for (com.amazon.inapp.purchasing.Receipt receipt : answer.getReceipts()) {
            // Every receipt built from one answer carries that answer's user id.
            receipts.add(new Receipt(receipt, answer.getUserId()));
        }
        return receipts;
    }

    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException {
        final PurchasingManager.PurchaseResponse answer = _manager.purchase(productId);
        // SUCCESSFUL maps to OK, ALREADY_ENTITLED to ITEM_ALREADY_OWNED, INVALID_SKU to
        // ITEM_UNAVAILABLE and any other status to ERROR; only OK carries a receipt.
        switch (answer.getPurchaseRequestStatus()) {
            case SUCCESSFUL:
                if (answer.getReceipt() != null) {
                    return new PurchaseResponse(Response.OK, new Receipt(answer.getReceipt(), answer.getUserId()));
                }
                // A success without a receipt is turned into ERROR, so OK is never returned
                // without a receipt.
                DpsLog.e(DpsLogCategory.PURCHASING, "Amazon purchase of %s succeeded without a receipt", productId);
                return new PurchaseResponse(Response.ERROR, null);
            case ALREADY_ENTITLED:
                return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);
            case INVALID_SKU:
                DpsLog.e(DpsLogCategory.PURCHASING, "[%s] is not sold in the Amazon store", productId);
                return new PurchaseResponse(Response.ITEM_UNAVAILABLE, null);
            default:
                DpsLog.w(DpsLogCategory.PURCHASING, "Amazon purchase of %s failed or was cancelled", productId);
                return new PurchaseResponse(Response.ERROR, null);
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The Amazon store runs its purchase screen itself and answers through the SDK's observer.
    }
}
