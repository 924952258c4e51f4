package com.elretor.zombie.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.distribution.DistributionService;
import com.elretor.zombie.entitlement.Entitlement;
import com.elretor.zombie.entitlement.EntitlementService;
import com.elretor.zombie.entitlement.exceptions.EntitlementException;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.exceptions.DistributionException;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.FolioFactory;
import com.elretor.zombie.model.Subscription;
import com.elretor.zombie.model.vo.FolioDescriptor;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.purchasing.Product;
import com.elretor.zombie.purchasing.PurchasingServiceFactory;
import com.elretor.zombie.purchasing.Receipt;
import com.elretor.zombie.utils.HttpUtils;
import com.elretor.zombie.utils.RenditionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Updates the local persisted library folio information using the most up-to-date information from the distribution
 * server.
 * 
 */
public class LibraryUpdate extends Operation<Void> {

    /**
     * The library this operation updates and owns; every folio and subscription change goes
     * through it together with _key.
     */
    private LibraryModel _libraryModel;
    // The set of local folios to remove.
    Map<String, Folio> _pendingRemovals = null;
    /**
     * Keyed by product id; each key may hold several folio descriptors. Null outside doWork, which
     * creates it and clears it again before returning or rethrowing the stored distribution error.
     */
    Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;

    /**
     * Passes true to the Operation constructor and marks the operation cancelable, so
     * checkForInterruption between steps can stop the update.
     */
    public LibraryUpdate(LibraryModel libraryModel) {
        super(true);
        _libraryModel = libraryModel;
        _isCancelable = true;
    }

    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    RenditionUtils _renditionUtils;
    @Inject
    DistributionService _distributionService;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    SettingsService _settingsService;

    @Override
    public void postConstruct() {
        // The owner is set after the superclass finishes post-construction; the library model is
        // not available to it before this point.
        super.postConstruct();
        setOwner(_libraryModel);
    }

    @Override
    public void doWork() throws Throwable {
        DistributionService.GetFoliosResponse response = null;
        DistributionException de = null;
        boolean shouldPersist = false;

        // Every local folio starts as a removal candidate. Folios matched by a server descriptor
        // are taken out of this map, so only the unmatched ones are left. A clone is used so that
        // removing entries does not touch the library's own map.
        _pendingRemovals = _libraryModel.getFolios().clone();
        _pendingFolioUpdates = HashMultimap.create();

        // A content viewer that is not authenticated does not fetch folio descriptors.
        if (_settingsService.isAdobeContentViewer() && !_distributionService.isAuthenticated()) {
            // Nothing to fetch.
        } else {
            // Fetch all folio descriptors from the server.
            response =
                _distributionService.getFolios(_libraryModel.getServerLastModifiedDate(),
                    _settingsService.getSupportedRenditionsAsServerString());
            // A response that fails the check is still kept. It may be a 304, and it is still
            // tested below. The error is held in de and thrown only after the local library has
            // been persisted.
            try {
                checkResponse(response);
            } catch (DistributionException ex) {
                handleException(ex, response);
                de = ex;
            }
        }
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
        // Interruption is checked only after the response is handled. A cancel therefore never
        // drops a distribution error that has already been reported.
        checkForInterruption();

        // Only a successful response with a descriptors list carries a new folio list.
        if (response != null && response.descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode)) {
            // Process the fetched folio list. Will set the _serverLastModifiedDate.
            shouldPersist = processLatestFolioList(response);
        } else {
            // it's possible to get a 304 Not Modified response, immediately after a CLEAN response. In
            // that case, we need to mark the folios as deleted, and remove them from the library.
            if (response != null && 304 == response.responseCode) {
                // This path runs only for a 304. The clean-up relies on _pendingRemovals still
                // holding every local folio, because no descriptors were matched.
                shouldPersist = removeUnavailableFolios();
            }

            // since we aren't updating the library from server, we need to query purchasing / entitlement services
            // for all of the folios in the library.
            for (Folio folio : _libraryModel.getFolios().values()) {
                // A paid folio?
                if (!Strings.isNullOrEmpty(folio.getProductId())) {
                    // This descriptor carries only the folio id. The later purchasing and
                    // entitlement steps fill in price, store description and entitlement for the
                    // existing folio.
                    FolioDescriptor folioDescriptor = new FolioDescriptor();
                    folioDescriptor.id = folio.getId();
                    _pendingFolioUpdates.put(folio.getProductId(), folioDescriptor);
                }
                checkForInterruption();
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        // Additional processing to include detailed product information.
        if (!_settingsService.isAdobeContentViewer()) {
            // This step runs before the entitlement step, which reads the entitlement type it may
            // set to "receipt" or "UNSYNCED".
            boolean updated = updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions();
            shouldPersist = updated || shouldPersist;

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
            checkForInterruption();

            // Are there any remaining paid folios?
            if (_pendingFolioUpdates.size() > 0) {
                // Update the pending paid folio descriptors to include current
                // entitlement status.
                updatePendingFolioDescriptorsWithEntitlements();

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                // A null product list leaves the pending descriptors to be applied at the end.
                List<Product> products = getProducts();

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
                checkForInterruption();

                if (products != null) {
                    Iterator<FolioDescriptor> folioIterator;
                    // Update the pending folio descriptors with pricing/description information.
                    for (Product product : products) {
                        String id = product.id;
                        // Several folios can share one product id. Each one gets the same price
                        // and description.
                        for (FolioDescriptor folioDescriptor : _pendingFolioUpdates.get(id)) {
                            updatePrice(folioDescriptor, product.price, product.priceAmountMicros,
                                product.priceCurrencyCode);
                            updateStoreDescription(folioDescriptor, product.description);
                            applyDescriptorForFolio(folioDescriptor);
                        }
                        // Handled product ids are removed here. What is left after the loop are
                        // the product ids the store no longer lists.
                        _pendingFolioUpdates.removeAll(id);
                    }

                    // If there are any remaining paid folios (those that are no longer available in
                    // the store), they will get an empty string as their price.
                    folioIterator = _pendingFolioUpdates.values().iterator();
                    while (folioIterator.hasNext()) {
                        FolioDescriptor descriptor = folioIterator.next();
                        updatePrice(descriptor, null, null, null);
                        applyDescriptorForFolio(descriptor);
                        folioIterator.remove();
                    }
                }
                // Persisting is forced even when the product list is null, because entitlement
                // values were already written to the pending descriptors.
                shouldPersist = true;
            }
        }

        // Finally apply any pending updates to folios. This is done in case that at least part of this
        // update call was completed.
        if (_pendingFolioUpdates.size() > 0) {
            // Reached when the product lookup returned null, when the Adobe content viewer skipped
            // that block, or when earlier work was left unfinished. Descriptors with no matching
            // folio stay in the map, but the map is discarded right after.
            Iterator<FolioDescriptor> folioIterator = _pendingFolioUpdates.values().iterator();
            while (folioIterator.hasNext()) {
                if (applyDescriptorForFolio(folioIterator.next()))
                    folioIterator.remove();
            }
            shouldPersist = true;
        }

        if (shouldPersist) {
            // Persisting happens before any distribution error is rethrown, so library changes
            // made without the server list are not lost.
            _libraryModel.persist();
        }

        // no longer need this
        _pendingRemovals = null;
        _pendingFolioUpdates = null;

        // if we have a pending exception throw it.
        if (de != null) {
            // Thrown last, so callers still see the failure after the library update has finished
            // as far as it could.
            throw de;
        }
    }

    /**
     * Removes any folios from the libraryModel that are not viewable and have no current server version.
     * 
     * @throws SQLException
     * @returns TRUE if any folio was removed, FALSE otherwise
     */
    private boolean removeUnavailableFolios() throws SQLException {
        List<Folio> toDelete = new ArrayList<Folio>();
        boolean removed = false;

        for (Folio folio : _pendingRemovals.<Folio> values()) {
            // A current server version of -1 combined with not being viewable marks a folio the
            // server no longer has. Viewable folios are kept.
            if (!folio.isViewable() && folio.getCurrentServerVersion() == -1) {
                // Add to list of folios to remove from library.
                toDelete.add(folio);
            }
        }

        // If anything needs to be removed, do it here.
        if (toDelete.size() > 0) {
            // The folios leave the in-memory library before their database rows are unpersisted.
            _libraryModel.removeFolios(_key, toDelete);
            removed = true;

            for (Folio folio : toDelete) {
                folio.unpersist();
            }
        }
        return removed;
    }

    /**
     * @param response
     * @throws SQLException
     */
    protected boolean processLatestFolioList(DistributionService.GetFoliosResponse response) throws SQLException {
        // These lists will be used to update the library and database with the new folio list.
        List<Folio> toAdd = new ArrayList<Folio>();
        List<Folio> toDelete = new ArrayList<Folio>();
        boolean shouldPersist = false;

        // Loop through each new folio descriptor from the server.

        for (FolioDescriptor descriptor : _renditionUtils.filterFolioByRenditions(response.descriptors)) {
            // Is this new folio already persisted?
            Folio localFolio = _pendingRemovals.get(descriptor.id);

            if (localFolio != null) {
                // This folio will be kept, so remove folio from deleteList.
                // Also, this may be a recovery, so ensure it will be persisted.
                if (!localFolio.shouldPersist()) {
                    // Re-enables persistence for a folio whose flag was cleared, for example one
                    // marked earlier as soft-deleted.
                    localFolio.setShouldPersist(_key, true);
                    shouldPersist = true;
                }

                // update the folio w/ the most recent details
                boolean updated = processUpdatedFolioDetails(descriptor, localFolio);
                shouldPersist = updated || shouldPersist;
            } else {
                // Add this folio to the list of added folios to persist.
                toAdd.add(_folioFactory.createFolio(descriptor));
                // Only paid folios wait for store and entitlement data. Free folios are complete
                // once the factory has built them.
                if (!Strings.isNullOrEmpty(descriptor.productId)) {
                    _pendingFolioUpdates.put(descriptor.productId, descriptor);
                }
            }
        }

        // Compare local folios to make sure that everything is current from the server.
        // If there are any remaining items in deleteList, must delete the folio from the library.
        // If the folio is currently viewable, we'll soft delete it.
        for (Folio folio : _pendingRemovals.values()) {
            // Viewable folios are only soft-deleted, so content the user can open stays in the
            // library.
            if (folio.isViewable()) {
                // make sure we mark these for deletion
                folio.markForDeletion(_key);
            } else {
                // Add this folio to the list of folios to delete.
                toDelete.add(folio);
            }
        }

        // Add any new folios to library.
        if (toAdd.size() > 0) {
            _libraryModel.addFolios(_key, toAdd);
            shouldPersist = true;
        }

        // Remove any folios from the library that need deletion.
        if (toDelete.size() > 0) {
            _libraryModel.removeFolios(_key, toDelete);
            shouldPersist = true;

            for (Folio folio : toDelete) {
                folio.unpersist();
            }

        }

        // Cache the most recent server timestamp for the purposes of identifying
        // future out-of-date lists returned from the server.
        _libraryModel.setServerLastModifiedDate(_key, response.lastModified);

        return shouldPersist;
    }

    /**
     * Iterates through the supplied folio descriptor and updates the representative Folio. Returns true if the Folio
     * was updated, False otherwise.
     */
    private boolean processUpdatedFolioDetails(FolioDescriptor folioDescriptor, Folio folio) {
        boolean updated = false;

        // if the pricing on our folio has changed to "free", we need to make sure we zero out
        // the pricing information on our descriptor
        if (!folio.isFree() && folioDescriptor.isFree) {
            // A folio that becomes free loses its old store price. Empty strings are used because
            // updatePrice also stores missing values that way.
            folioDescriptor.price = "";
            folioDescriptor.priceAmountMicros = "";
            folioDescriptor.priceCurrencyCode = "";
        }

        // When the Folio is *not* new, remove it from the list of folios to be deleted and update prices if needed.
        _pendingRemovals.remove(folioDescriptor.id);

        // for those folios that have product ids, try and grab and store their purchasing
        // details. Otherwise, simply update (this covers things like migrated media, etc...)
        if (!Strings.isNullOrEmpty(folio.getProductId()) && !Strings.isNullOrEmpty(folioDescriptor.productId)) {
            // The descriptor is applied later, after prices and entitlements are known, so it is
            // not applied here. A folio on only one side with a product id is updated now.
            _pendingFolioUpdates.put(folioDescriptor.productId, folioDescriptor);
        } else if (folio.updateWith(_key, folioDescriptor)) {
            updated = true;
        }

        return updated;
    }

    /**
     * Gets products from the PurchasingService based on the list of product IDs cached in
     * _pendingFolioUpdates.
     * 
     * @return List<Product> or null if the purchasing service is unavailable or the call was interrupted.
     */
    private List<Product> getProducts() {
        List<Product> products;
        try {
            // The factory is asked twice; the null check protects only the first call.
            if (_purchasingServiceFactory.getPurchasingService() != null)
                products =
                    _purchasingServiceFactory.getPurchasingService().getProducts(
                        new ArrayList<String>(_pendingFolioUpdates.keySet()));
            else
                products = null;
        } catch (InterruptedException e) {
            // An interruption makes getProducts return null.
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                "Got an interrupted exception while attempting to retrieve products " + "from purchasing store.");
            products = null;
        }
        return products;
    }

    /**
     * Populates _pendingFolioUpdates with details about subscription entitlement status.
     */

    private void updatePendingFolioDescriptorsWithEntitlements() {
        // "remainingFolios" starts with all pending descriptors; entitled ones are dropped from it,
        // so it ends up holding the descriptors without an entitlement.
        Multimap<String, FolioDescriptor> remainingFolios = HashMultimap.create(_pendingFolioUpdates);
        // Null after an EntitlementException. In that case no entitlement fields change, not even
        // on the remaining folios.
        List<Entitlement> entitlements = null;

        // get the list of entitlements.
        try {
            entitlements = _entitlementService.getEntitlements();
        } catch (EntitlementException ex) {
            // if an exception occurs we just ignore it that means the folios won't be marked entitled.
            DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "exception while trying to get entitlements.");
        }

        if (entitlements != null) {
            for (Entitlement entitlement : entitlements) {
                // do we have paid content item matching this productID?
                Collection<FolioDescriptor> fdList = _pendingFolioUpdates.get(entitlement.productId);
                for (FolioDescriptor folioDescriptor : fdList) {
                    // either we have an entitlement.
                    folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                    folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                    // drop this folio descriptor from our remaining list.
                    remainingFolios.remove(entitlement.productId, folioDescriptor);
                }
                if (fdList.isEmpty()) {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT,
                        "productID: [%s] is entitled, but unavailable in our non-free list.", entitlement.productId);
                }
            }

            // Each descriptor id must exist in the library; otherwise the lookup returns null and
            // the call throws. New folios are added to the library before this step, so their ids
            // are present.
            for (FolioDescriptor folioDescriptor : remainingFolios.values()) {
                // make sure the local folio isn't marked as "UNSYNCED", since we may have had a receipt that couldn't be
                // redeemed at the time we lost connectivity.
                if (!"UNSYNCED".equals(_libraryModel.getFolios().get(folioDescriptor.id).getEntitlementType())) {
                    // or we don't have an entitlement.
                    folioDescriptor.entitlementType = "";
                }

            }
        }
    }

    /**
     * Populates _pendingFolioUpdates with details about receipt state and subscription list.
     * 
     * @returns TRUE if an update occurred, false otherwise.
     * @throws SQLException
     */
    private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException {
        List<Receipt> receipts = null;
        boolean updated = false;
        // Any stored subscription that no receipt matches is removed at the end. This includes the
        // case where receipts are null.
        Map<Subscription.SubscriptionHashKey, Subscription> remainingSubs = _libraryModel.getSubscriptions().clone();

        try {
            if (_purchasingServiceFactory.getPurchasingService() != null)
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
        } catch (InterruptedException e) {
            receipts = null;
            // With no receipts, no receipt state is updated.
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                "Got an interrupted exception while attempting to retrieve receipts "
                    + "from purchasing store.");

        }

        if (receipts != null) {
            for (Receipt receipt : receipts) {
                if (receipt.type == Product.Type.SINGLE) {
                    // is this receipt for a folio we have?
                    FolioDescriptor folioDescriptor =
                        Iterables.getFirst(_pendingFolioUpdates.get(receipt.productId), null);
                    if (folioDescriptor != null) {
                        String entitlementType = _libraryModel.getFolios().get(folioDescriptor.id).getEntitlementType();
                        // Folios that already have an entitlement are not registered again. Only
                        // new ones, or those still waiting to sync, call the service.
                        if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED")) {

                            // if we don't yet have a entitlement type, or the product is marked ready to be synced
                            // with the distribution server, then register it. Invalid purchases, publication
                            // configuration errors and not-found errors leave the folio not entitled; any other
                            // error marks the folio as unsynced.
                            try {
                                // Are we entitled yet?
                                _entitlementService.registerReceipt(folioDescriptor.id, receipt);
                                // SPDOC: See if we get an exception here we assume that the folio is
                                // NOT entitled, otherwise it IS entitled.
                                folioDescriptor.entitlementType = "receipt";
                            } catch (Exception ex) {
                                // These three codes mean the receipt itself is rejected, so the
                                // folio stays not entitled. Other errors may be temporary, so the
                                // folio is marked unsynced.
                                if (ex instanceof ViewerException
                                    && (((ViewerException) ex).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
                                        || ((ViewerException) ex).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION || ((ViewerException) ex)
                                        .getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex,
                                        "Receipt validation for %s failed. Folio not marked entitled.",
                                        folioDescriptor.productId);
                                } else {
                                    // we couldn't validate the receipt.
                                    // mark the folio as unsynced so we don't erroneously revoke entitlement
                                    folioDescriptor.entitlementType = "UNSYNCED";
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex,
                                        "Receipt validation for %s failed. Folio marked as unsynced.",
                                        folioDescriptor.productId);
                                }
                            }
                        }
                    } else {
                        DpsLog.w(DpsLogCategory.LIBRARY_UPDATE,
                            "productID: [%s] has a receipt, but unavailable in our non-free list.",
                            receipt.productId);
                    }
                } else if (receipt.type == Product.Type.SUBSCRIPTION) {
                    // grab details about the subscription and add it to the list if its not
                    // there already
                    Subscription subscription = _folioFactory.createSubscription(receipt);

                    // New subscriptions are added only after the service accepts the receipt.
                    // Subscriptions already known are just refreshed from the receipt.
                    if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
                        try {
                            // Are we entitled yet?
                            _entitlementService.registerSubscriptionReceipt(receipt);
                            // SPDOC: See if we get an exception here we assume that the folio is
                            // NOT entitled, otherwise it IS entitled.
                            _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                            updated = true;
                        } catch (Exception ex) {
                            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, ex,
                                "Receipt validation for subscription %s failed. Not added to subscription list",
                                receipt.productId);
                        }
                    } else {
                        updated = _libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, receipt) || updated;
                    }

                    // This runs even when registration fails. An existing subscription with a
                    // receipt is never deleted in the clean-up step.
                    remainingSubs.remove(subscription.getHashKey());
                }
            }
        }

        // clean up any subscriptions that were found in our database that were not found in the list of receipts.
        // that means they were removed from the receipts list.
        if (remainingSubs.size() > 0) {
            ArrayList<Subscription> toDelete = new ArrayList<Subscription>(remainingSubs.values());
            _libraryModel.removeSubscriptions(_key, toDelete);

            for (Subscription subscription : toDelete) {
                subscription.unpersist();
            }
        }

        return updated;

    }

    /**
     * Updates the library object model with the supplied folioDescriptor values.
     * 
     * @param folioDescriptor
     * @returns true if the model was updated successfully. False if the folio could not be found in the library.
     */
    private boolean applyDescriptorForFolio(FolioDescriptor folioDescriptor) {
        boolean updated = false;
        Folio folioToUpdate = _libraryModel.getFolios().get(folioDescriptor.id);
        // The folio can be missing when its id is not in the library, for example after removal
        // during this update.
        if (folioToUpdate != null) {
            folioToUpdate.updateWith(_key, folioDescriptor);
            updated = true;
        } else {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                "A pending update for folio with ID %s cannot complete because the folio cannot be found.",
                folioDescriptor.id);

        }
        return updated;
    }

    /**
     * Checks DS response messages for anomolies.
     * 
     * @param response
     * @throws DistributionException if there was some problem with the response
     */
    private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
        // An expired ticket is checked first, so it is reported as INVALID_TICKET whatever the
        // response code is.
        if (response != null && response.ticketIsExpired) {
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET,
                "UpdateLibrary failed due to expired " + "ticket", null, null, 0);
        }

        // A successful code with no descriptor list is treated the same as no response.
        if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR,
                "UpdateLibrary Failed due to null response", null, null, 0);
        }

        // A 304 counts as acceptable here even though it is not a success code.
        if (!HttpUtils.isHttpSuccessful(response.responseCode) && 304 != response.responseCode) {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }

    private void handleException(final DistributionException de,
        final DistributionService.GetFoliosResponse response) {
        // Log the exception.
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, de,
            "Unable to check response code after attempting to " + "get folios from distribution server. Response: %s",
            response);

        // Notify of the error or omit the dialog if there are folios in the library.
        // We will display a friendly alert only if the library is empty or the ticket is invalid.
        if (_libraryModel.getFolios().isEmpty() || de.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
            final Activity currentActivity = MainApplication.getCurrentActivity();

            if ((currentActivity != null) && (currentActivity instanceof LibraryActivity)
                && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {

                // The dialog must be built on the UI thread because this operation runs elsewhere.
                currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Get the user facing error string.
                        String errorString = de.getUserFacingErrorMessage();

                        // Build the alert dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(errorString);
                        builder.setNegativeButton(R.string.dismiss_errordialog, null);

                        // Display the dialog.
                        builder.create().show();
                    }
                });
            } else {
                // This also runs when the activity is a LibraryActivity that disabled native
                // alerts, not only when it is null.
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Updates the supplied FolioDescriptor with Price information that comes from the purchasing store
     * 
     * @param descriptor
     * @param price
     * @param priceAmountMicros
     * @param priceCurrencyCode
     */
    private void updatePrice(FolioDescriptor descriptor, String price, String priceAmountMicros,
        String priceCurrencyCode) {
        // Update price information from the product. Missing values are stored as empty strings.
        if (!Strings.isNullOrEmpty(price)) {
            // Missing price, micros or currency becomes an empty string. The empty value is how a
            // folio that is no longer sold in the store is recorded.
            descriptor.price = price;
        } else {
            descriptor.price = "";
        }
        if (!Strings.isNullOrEmpty(priceAmountMicros)) {
            descriptor.priceAmountMicros = priceAmountMicros;
        } else {
            descriptor.priceAmountMicros = "";
        }
        if (!Strings.isNullOrEmpty(priceCurrencyCode)) {
            descriptor.priceCurrencyCode = priceCurrencyCode;
        } else {
            descriptor.priceCurrencyCode = "";
        }
    }

    /**
     * Updates the supplied FolioDescriptor with a store description that it cached from the party that fulfills
     * purchases of this media.
     * 
     * @param descriptor
     * @param storeDescription
     */
    private void updateStoreDescription(FolioDescriptor descriptor, String storeDescription) {
        // Update the cached store description. If one is not known by the purchasing store, simply updated the
        // cached value to empty string, so that we know we did at least try.
        if (!Strings.isNullOrEmpty(storeDescription)) {
            // An empty string is stored rather than null, so the description is known to have been
            // looked up.
            descriptor.storeDescription = storeDescription;
        } else {
            descriptor.storeDescription = "";
        }
    }

}
