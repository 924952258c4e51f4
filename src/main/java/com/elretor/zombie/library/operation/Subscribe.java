/*
 * Operation that applies the outcome of a subscription purchase to a LibraryModel, which
 * postConstruct() makes its owner. doWork() acts only on an OK response. It builds a Subscription
 * from the receipt through FolioFactory, then either registers the receipt with EntitlementService
 * and adds the new subscription to the model, or merges the receipt into the subscription already
 * held under the same hash key.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.R;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.entitlement.EntitlementService;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.exceptions.PurchasingException;
import com.elretor.zombie.model.FolioFactory;
import com.elretor.zombie.model.Subscription;
import com.elretor.zombie.purchasing.PurchasingService;
import com.elretor.zombie.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * Operation for orchestrating library actions when a subscription is made.
 */
public class Subscribe extends Operation<Void> {

	@Inject
	EntitlementService _entitlementService;

	@Inject
	FolioFactory _folioFactory;

	private LibraryModel _libraryModel;
	private PurchasingService.PurchaseResponse _response;
	private String _productId;

	/**
	 * Constructor.
	 * 
	 * @param model
	 * @param productId
	 * @param response
	 */
	protected Subscribe(LibraryModel model, String productId, PurchasingService.PurchaseResponse response) {
		super(true);

		_libraryModel = model;
		_response = response;
		_productId = productId;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();

		setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable {
		// A null response is treated as a failure rather than a no-op, so the operation ends with
		// a PurchasingException.
		if (_response == null) {
			throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
		}

		if (_response.response == PurchasingService.Response.OK) {
			DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");
			
			final Receipt receipt = _response.receipt;

			if (receipt == null) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
				throw new PurchasingException("No receipt found");
			}

			final Subscription subscription = _folioFactory.createSubscription(receipt);
			final Subscription.SubscriptionHashKey hashKey = subscription.getHashKey();

			// Subscriptions are matched by hash key, so a receipt for a subscription already in
			// the model updates it instead of adding a duplicate.
			if (!_libraryModel.getSubscriptions().containsKey(hashKey)) {
				// Registration runs before the model changes: if it throws, the subscription is
				// neither added nor persisted.
				registerSubscriptionReceipt(receipt);

				_libraryModel.addSubscriptions(_key, Arrays.asList(subscription));

				subscription.persist();
			} else {
				Subscription currentSubscription = _libraryModel.getSubscriptions().get(hashKey);

				// The existing entry is persisted only when updateWith reports a change, so an
				// unchanged receipt causes no write.
				if (currentSubscription.updateWith(_key, receipt)) {
					currentSubscription.persist();
				}
			}
		} else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
			// This response and the next two are only logged; doWork returns normally, so the
			// operation does not fail for them.
			DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
		} else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE) {
			DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
			
		} else if (_response.response == PurchasingService.Response.ERROR) {
			DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
			
		} else {
			DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
			throw new PurchasingException("Reponse: " + _response);
		}
	}

	/**
	 * Registers the receipt and turns any validation failure into a PurchasingException.
	 * 
	 * @param paymentReceipt
	 * @throws PurchasingException
	 */
	private void registerSubscriptionReceipt(Receipt paymentReceipt) throws PurchasingException {
		try {
			_entitlementService.registerSubscriptionReceipt(paymentReceipt);
		} catch (Exception ex) {
			// Only three ViewerException codes get a specific PurchasingException; any other code,
			// and any exception that is not a ViewerException, falls through to the generic
			// failure below.
			if (ex instanceof ViewerException) {
				if (((ViewerException) ex).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Subscription receipt validation reported INVALID_PURCHASE.");
					// The null message is replaced by PurchasingException's default text, while
					// the resource id gives the alert its specific message.
					throw new PurchasingException(null, R.string.subscription_invalid_purchase);
				} else if (((ViewerException) ex).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
					throw new PurchasingException(null, R.string.subscription_publication_configuration);
				} else if (((ViewerException) ex).getErrorCode() == ViewerExceptionCode.NOT_FOUND) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
					// Unlike the two cases above, this one carries no alert resource id, so
					// getAlertMessageId() returns 0.
					throw new PurchasingException("Account ID not found");
				}
			}
			DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Subscription receipt validation failed.");
			throw new PurchasingException("Subscription receipt validation failed.");
		}
	}
}
