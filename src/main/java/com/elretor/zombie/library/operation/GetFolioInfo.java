package com.elretor.zombie.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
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
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 *  Retrieve folio information, based on the input productId.  Upon success sets a Folio member variable.
 */
public class GetFolioInfo extends Operation<Void> {
	@Inject PersistenceManager _persistenceManager;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject EntitlementService _entitlementService;
	@Inject RenditionUtils _renditionUtils;
	@Inject DistributionService _distributionService;
	@Inject FolioFactory _folioFactory;
	@Inject SettingsService _settingsService;
	
	protected Folio _existingFolio = null;
	
	private final String _productId;
	private LibraryModel _libraryModel;

	public GetFolioInfo(LibraryModel libraryModel, String productId) {
		super(true);
		_libraryModel = libraryModel;
		_isCancelable = true;
		_productId = productId;
	}

	@Override
	public void postConstruct() {
		super.postConstruct(); 
		setOwner(_libraryModel);
	}

	public Folio getFolio() {
		return _existingFolio;
	}

	@Override
	public void doWork() throws Throwable {
		
		// If the existingFolio is not set, check the database for one.
		if (_existingFolio == null){
			try {
				final List<Folio> folios = Folio.getDao().queryForEq("productId", _productId);
				if (folios != null && folios.size() > 0) {
					// With several rows for the same productId, only the first is used.
					_existingFolio = folios.get(0);
				} else {
					_existingFolio = null;
				}
			} catch (SQLException e){
				// A database failure is only logged; the operation goes on as if no local folio
				// existed.
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
			}
		}
		
		FolioDescriptor folioDescriptor = null;
		
		// Get the folio from the distribution server.
		DistributionService.GetFoliosResponse response = _distributionService.getFolio(_productId);
		
		// If there was an exceptional response, handle it.
		try {
			// Runs before any use of response, so a null response is turned into a
			// DistributionException instead of failing on response.descriptors below.
			checkResponse(response);
		} catch (DistributionException distribException) {
			handleException(distribException, response);
			// The dialog is only scheduled; the original exception is still rethrown so the
			// operation ends as failed.
			throw distribException;
		}

		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
		checkForInterruption();

		// Create a list of folioDescriptors.  We will limit the results below based upon renditions.
		List<FolioDescriptor> descriptors = response.descriptors;
		boolean subscriptionsChanged = false;
		boolean shouldPersistLibrary = false;
		
		// A 304 passes checkResponse but is not a success here, so no descriptor is chosen and the
		// method ends by throwing IllegalArgumentException.
		if(response != null && descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode)) {
			// Filter by supported renditions
			if(descriptors.size() > 0) {
				descriptors = _renditionUtils.filterFolioByRenditions(descriptors);
				// Takes the first descriptor left after rendition filtering; if the filter removes
				// everything, no descriptor is chosen.
				if (descriptors.size() > 0) {
					folioDescriptor = descriptors.get(0);
				}
			}
			
			// if the response didn't contain the server version of a folio that we already had, self destruct
			if(folioDescriptor == null && _existingFolio != null) {
				// The server no longer lists this product in a usable rendition, so the local copy
				// is dropped from the library and storage and nothing further runs.
				_libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
				_existingFolio.unpersist();
				return;
			}
		}
		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
		checkForInterruption();
		// Update subscriptions, entitlement and price information
		if (folioDescriptor != null && !Strings.isNullOrEmpty(folioDescriptor.productId)) {
			// If the existing folio isn't free but the server now reports it as free, clear the price.

			if(_existingFolio != null) {
				// Clears the price only when the server turns a paid issue free; a price set later
				// by updatePrice replaces this.
				if(!_existingFolio.isFree() && folioDescriptor.isFree) {
					folioDescriptor.price = "";
				}
			}

			// Get existing subscriptions on the device
			Map<Subscription.SubscriptionHashKey, Subscription> existingSubscriptions = _libraryModel.getSubscriptions().clone();

			// Loop through all receipts to determine if we have exact receipt for the productId
			List<Receipt> receipts;
			try
			{
				if(_purchasingServiceFactory.getPurchasingService() != null){
					receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
				}
				else{
					receipts = null;
				}
			}
			catch (InterruptedException e)
			{
				DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
				receipts = null;
			}

			if (receipts != null) {
				for (Receipt receipt : receipts) {
					if (receipt.type == Product.Type.SINGLE) {
						if(receipt.productId.equals(folioDescriptor.productId)) {
							String folioEntitlementType = null;
							if(_existingFolio != null) {
								folioEntitlementType = _existingFolio.getEntitlementType();
							}

							// Only validate the entitlement if we didn't already have an entitlement, or we can't tell because the _existingFolio is null
							if (Strings.isNullOrEmpty(folioEntitlementType) || folioEntitlementType.equals("UNSYNCED")) {
								try {
									// Validate the receipt with the entitlement service
									_entitlementService.registerReceipt(folioDescriptor.id, receipt);
									folioDescriptor.entitlementType = "receipt";
								}
								catch (Exception e) {
									// These three codes mean the purchase itself is rejected, so
									// the folio stays unentitled; any other failure is taken as
									// transient and marked UNSYNCED for a later retry.
									if (e instanceof ViewerException &&
											(((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE ||
											((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
											((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
										// Purchase is invalid, configuration not found, or no entitlement:
										// don't mark item as unsynced
										DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", folioDescriptor.productId);
									} else {
										folioDescriptor.entitlementType = "UNSYNCED";
										DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", folioDescriptor.productId);
									}
								}
							}
						}
					} else if (receipt.type == Product.Type.SUBSCRIPTION) {
						// If the subscription is already known, update it with the receipt
						// otherwise register it and add it to the library
						// Create the subscription from a receipt
						Subscription subscription = _folioFactory.createSubscription(receipt);

						// Only subscriptions not yet in the library are registered with the
						// entitlement service; known ones are just updated from the receipt.
						if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
							try
							{
								_entitlementService.registerSubscriptionReceipt(receipt);
								_libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
								subscriptionsChanged = true;
							} catch (Exception e) {
								DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
							}
						} else {
							// The OR keeps subscriptionsChanged true once any earlier receipt
							// changed something.
							subscriptionsChanged = (_libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, receipt) || subscriptionsChanged);
						}

						// Remove subscription from previous subscription list containing subscriptions
						// currently readable by this device
						existingSubscriptions.remove(subscription.getHashKey());
					}
				}

				// Remove all subscriptions that have will no longer be available (meaning they can't be on the device)
				// Also, clean up the persisted data
				if (existingSubscriptions.size() > 0) {
					ArrayList<Subscription> subscriptionsToRemove = new ArrayList<Subscription>(existingSubscriptions.values());
					_libraryModel.removeSubscriptions(_key, subscriptionsToRemove);
					for (Subscription sub : subscriptionsToRemove) {
						sub.unpersist();
					}
				}
				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
				checkForInterruption();
			}

			// The entitlement service result wins over the receipt step, since it overwrites
			// entitlementType whenever a list comes back.
			List<Entitlement> entitlements = _entitlementService.getEntitlements(Arrays.asList(folioDescriptor.productId));
			if(entitlements != null){
				// This method is only looking at one folio, so the return value won't ever have more then one entitlement.
				// Alternatively, there might be no entitlements, which can still be returned as a success.
				Entitlement entitlement = null;
				if(entitlements.size() > 0) {
					entitlement = entitlements.get(0);
				}
				
				if(entitlement != null){
					folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
					folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
					folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
				}
				else{
					// No entitlement for this folio
					folioDescriptor.entitlementType = "";
				}
			}
			DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
			checkForInterruption();
			
			List<Product> products = getProductInfo(_productId);
			DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
			checkForInterruption();
			if(products != null){
				// An ambiguous answer is only logged and the server price and description are
				// kept.
				if(products.size() > 1){
					DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
				}
				else if(products.size() == 1) {
					Product product = products.get(0);
					updatePrice(folioDescriptor, product.price);
					updateStoreDescription(folioDescriptor, product.description);
				}
				else {
					// The store knows no such product, so the price is blanked.
					updatePrice(folioDescriptor, null);
				}
			}
			shouldPersistLibrary = true;
		}
		
		// Covers a null or empty descriptor list as well as a descriptor without productId
		// reaching this point.
		if(folioDescriptor == null) {
			throw new IllegalArgumentException("No folio found with the provided productId");
		}

		if (_existingFolio != null) {
			// When returning the data we got from the server, be sure to look at the folio id
			// if they differ, replace the folio on the bookshelf with the one returned from the server
			if(_existingFolio.getId().equals(folioDescriptor.id)) {
				_existingFolio.updateWith(_key, folioDescriptor);
			} else if(!_existingFolio.isInstalled() && !_existingFolio.isDownloading()) {
				_libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
				_existingFolio.unpersist();
				_existingFolio = _folioFactory.createFolio(folioDescriptor);
				_libraryModel.addFolios(_key, Lists.newArrayList(_existingFolio));
			}
		} else {
			_existingFolio = _folioFactory.createFolio(folioDescriptor);
			
			// Mark the folio so that when added to the library, it doesn't get persisted.
			_existingFolio.setShouldPersist(_key, false);
			
			_libraryModel.addFolios(_key, Lists.newArrayList(_existingFolio));
		}
		// Only set when a descriptor with a productId was processed.
		if (shouldPersistLibrary) {
			_libraryModel.persist();
		}
	}

	/**
	 * Retrieve any product information for productId specific purchase for an issue
	 * 
	 */
	private List<Product> getProductInfo(String productId) {
		List<Product> products = null;
		try{
			if(_purchasingServiceFactory.getPurchasingService() != null){
				products = _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId));
			}
			else{
				products = null;
			}
		}
		catch (InterruptedException e){
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
		}

		return products;
	}

	/**
	 * Check for any exceptional responses from the distribution server.
	 */
	private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
		// Server indicates that the ticket has expired
		if(response != null && response.ticketIsExpired) {
			throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
		}
		
		// A missing response, or a successful one without descriptors, is an error
		if((response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null))) {
			throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
		}
		
		// 304 is not an error here even though isHttpSuccessful rejects it.
		if((response != null && !HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != 304)) {
			throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
		}
	}

	/**
	 * Logs the distribution failure and, if the library is empty or the ticket is invalid,
	 * shows an alert dialog on the current library activity.
	 */
	private void handleException(final DistributionException e, DistributionService.GetFoliosResponse response)
	{
		DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);

		// If the library is empty or this is a ticketValidation issue, show an error dialog
		if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
			// Get the calling activity
			final Activity currentActivity = MainApplication.getCurrentActivity();
			if(currentActivity != null && currentActivity instanceof LibraryActivity &&
					!((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
				// Dialogs must be built on the UI thread, while doWork runs elsewhere.
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						String errorText = e.getUserFacingErrorMessage();

						AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
						builder.setMessage(errorText);
						builder.setNegativeButton(R.string.dialog_ok, null);
						builder.create().show();
					}
				});
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
			}
		}
	}

	/**
	 *  Update the price within a folio descriptor
	 */
	private void updatePrice(FolioDescriptor folioDescriptor, String price) {
		// Null and empty both become an empty string, so the field is never null afterwards.
		if (!Strings.isNullOrEmpty(price)) {
			// Overwrite the price with the market localized price
			folioDescriptor.price = price;
		} else {
			folioDescriptor.price = "";
		}
	}

	/**
	 *  Updates the description within a folio descriptor
	 */
	private void updateStoreDescription(FolioDescriptor folioDescriptor, String storeDescription) {
		// Null and empty both become an empty string, so the field is never null afterwards.
		if (!Strings.isNullOrEmpty(storeDescription)) {
			// Overwrite the store description
			folioDescriptor.storeDescription = storeDescription;
		} else {
			folioDescriptor.storeDescription = "";
		}
	}
}
