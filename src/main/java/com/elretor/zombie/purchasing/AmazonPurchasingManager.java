/*
 * Turns each asynchronous store request into a blocking call. On first use a request method
 * registers this object as the SDK observer, then starts the request and takes the next answer
 * from a queue that the observer callbacks fill. The request methods share one monitor, so only
 * one request is outstanding at a time, and the cast on each taken answer depends on that.
 */
package com.elretor.zombie.purchasing;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Blocking front of the Amazon SDK's asynchronous PurchasingManager: each call starts one request
 * and waits for the observer's answer. Calls are serialized, so an answer always belongs to the
 * request waiting for it.
 */
public class AmazonPurchasingManager implements PurchasingManager.Observer {
    /**
     * Unbounded, so an observer callback never blocks when it adds; the waiting request method is
     * the only taker.
     */
    private final BlockingQueue<Object> _answers = new LinkedBlockingQueue<Object>();
    /**
     * Read and written only inside the synchronized request methods, so the observer is registered
     * just once.
     */
    private boolean _observerRegistered = false;

    public synchronized PurchasingManager.ItemDataResponse getItemData(Set<String> skus) throws InterruptedException {
        registerObserver();
        PurchasingManager.initiateItemDataRequest(skus);
        // Blocks until an observer callback adds an answer; an interrupt ends the wait with
        // InterruptedException.
        return (PurchasingManager.ItemDataResponse) _answers.take();
    }

    public synchronized PurchasingManager.PurchaseUpdatesResponse getPurchaseUpdates() throws InterruptedException {
        registerObserver();
        PurchasingManager.initiatePurchaseUpdatesRequest();
        return (PurchasingManager.PurchaseUpdatesResponse) _answers.take();
    }

    public synchronized PurchasingManager.PurchaseResponse purchase(String sku) throws InterruptedException {
        registerObserver();
        PurchasingManager.initiatePurchaseRequest(sku);
        return (PurchasingManager.PurchaseResponse) _answers.take();
    }

    private void registerObserver() {
        if (!_observerRegistered) {
            PurchasingManager.registerObserver(this);
            _observerRegistered = true;
        }
    }

    @Override
    public void onItemDataResponse(PurchasingManager.ItemDataResponse response) {
        _answers.add(response);
    }

    @Override
    public void onPurchaseResponse(PurchasingManager.PurchaseResponse response) {
        _answers.add(response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchasingManager.PurchaseUpdatesResponse response) {
        _answers.add(response);
    }
}
