package com.elretor.zombie.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.analytics.PurchaseType;
import com.elretor.zombie.analytics.TrackEventType;
import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.entitlement.EntitlementService;
import com.elretor.zombie.library.operation.exceptions.PurchasingException;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.vo.FolioDescriptor;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.purchasing.PurchasingActivity;
import com.elretor.zombie.purchasing.PurchasingService;
import com.elretor.zombie.purchasing.PurchasingServiceFactory;
import com.elretor.zombie.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * This operation makes a purchase for a single folio, and handles updating
 * the folio's entitlement (storage and validation).
 */

public class FolioPurchase extends Operation<Void> {

    @Inject
    EntitlementService _entitlementService;

    @Inject
    TrackerService _trackerService;

    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Inject
    PersistenceManager _persistenceManager;

    private Folio _folio;

    private PurchasingActivity _activity;

    /**
     * Constructor initializes system with the client activity authoring the purchase and
     * the folio being purchased
     *
     * @param folio The folio to purchase
     * @param activity The PurchasingActivity to parent
     */
    protected FolioPurchase(final Folio folio, final PurchasingActivity activity) {
        super(true);

        _folio = folio;
        _activity = activity;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        final String productId = _folio.getProductId();

        _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), 
        		_folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());

        // Launch the purchase
        if(null == _purchasingServiceFactory.getPurchasingService()) {
            // Fails with no user alert when there is no purchasing service.
            throw new PurchasingException(null);
        }

        final PurchasingService.PurchaseResponse purchaseResponse = _purchasingServiceFactory.getPurchasingService().purchase(_activity, productId, "");
        if (null == purchaseResponse) {
            throw new PurchasingException(null);
        }

        // Only OK and ITEM_ALREADY_OWNED continue. Every other response fails, and only
        // BILLING_UNAVAILABLE shows an alert.
        if (purchaseResponse.response != PurchasingService.Response.ITEM_ALREADY_OWNED && purchaseResponse.response != PurchasingService.Response.OK) {
            // Check for service not available and inform the user with an alert
            if (purchaseResponse.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
                alert(MainApplication.getResourceString(R.string.purchase_billing_unavailable));
            }
            throw new PurchasingException("Response: " + purchaseResponse.response);
        }

        // Track a new successful purchase; for an item already owned, look up its receipt from the store.
        if (purchaseResponse.response == PurchasingService.Response.OK) {
            _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), 
            		_folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());

        } else if (purchaseResponse.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
            // We do not have the receipt yet, so retrieve the receipts from the store and
            // pick the one for this product.
            DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
            List<Receipt> receipts = null;
            try {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            } catch (InterruptedException e) {
                // Continue without receipts; the missing receipt is handled below.
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
            }
            if (null != receipts) {
                for (Receipt r : receipts) {
                    // The first receipt whose productId matches is used.
                    if (productId.equals(r.productId)) {
                        purchaseResponse.receipt = r;
                        DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", productId);
                        break;
                    }
                }
            }

            // This is reached when receipts were null, the fetch was interrupted, or nothing
            // matched. In each case the folio is not entitled.
            if (null == purchaseResponse.receipt) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productId);
                alert(MainApplication.getResourceString(R.string.purchase_no_receipt));
                throw new PurchasingException("Response: " + purchaseResponse.response);
            }
        }

        // Register the receipt with the server. Unless the server reports the purchase as invalid,
        // the folio is marked entitled even if registration fails.
        try {
            // For an OK response, the receipt is the one returned by purchase().
            _entitlementService.registerReceipt(_folio.getId(), purchaseResponse.receipt);
            // Entitled as "receipt" only after registration returns without an exception.
            setEntitled("receipt");
        } catch (final Exception e) {
            //check if we had invalid purchase or publication configuration
            //we will not unlock the magazine in these cases
            if (e instanceof ViewerException) {
                final ViewerException viewerException = (ViewerException) e;
                switch (viewerException.getErrorCode()) {
                    case INVALID_PURCHASE:
                    case PUBLICATION_CONFIGURATION:
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", viewerException.getErrorCode());
                        alert(viewerException.getUserFacingErrorMessage());
                        // These codes leave the folio unentitled, so the operation ends in
                        // failure.
                        throw new PurchasingException((String) null);
                    case NOT_FOUND:
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", viewerException.getErrorCode());
                        alert(MainApplication.getResourceString(R.string.purchase_not_entitled));
                        throw new PurchasingException((String) null);
                    // Other ViewerException codes fall through, as do non-ViewerException errors,
                    // and the folio is entitled as unsynced.
                    default:
                        break;
                }
            }
            // Mark the folio entitled as unsynced but log the exception
            setEntitled("UNSYNCED");
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
        }
    }

    private void setEntitled(final String entitlementType) {
        final FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = _folio.getId();
        descriptor.entitlementType = entitlementType;
        // _key comes from Operation.
        _folio.updateWith(_key, descriptor);
        try {
            _folio.persist();
        } catch (final SQLException sqle) {
            DpsLog.e(DpsLogCategory.DATABASE, sqle, "Error when trying to persist folio to database");
        }
    }

    private void alert(final String message) {
        final Activity currentActivity = MainApplication.getCurrentActivity();
        // Shown only when the message is non-null and the current activity is a LibraryActivity
        // that allows native alerts. Otherwise the user sees nothing.
        if (message != null && currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
            // The dialog is parented on _activity and built on its UI thread.
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(_activity).setMessage(message)
                            .setPositiveButton(R.string.ok, null).show();
                }
            });

        }
    }

}
