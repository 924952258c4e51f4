/*
 * Receipt registration failure whose user-facing message is chosen by error code: INVALID_PURCHASE
 * and PUBLICATION_CONFIGURATION get their own resource strings, and every other code defers to
 * EntitlementException.
 */
package com.elretor.zombie.entitlement.exceptions;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.ViewerExceptionCode;

public class ReceiptRegistrationException extends EntitlementException {

	private static final long serialVersionUID = 1L;
	
	public ReceiptRegistrationException(ViewerExceptionCode errorCode, String message) {
		super(errorCode, message);
	}
	
	public ReceiptRegistrationException(ViewerExceptionCode errorCode,
			String message, boolean isUserFacingAllowClientSpecialization) {
		super(errorCode, message, isUserFacingAllowClientSpecialization);
	}
	
	@Override
	public String getUserFacingErrorMessage() {
		String message = null;
		switch (this.getErrorCode()) {
		case INVALID_PURCHASE:
			message = MainApplication.getResourceString(R.string.entitlement_purchaseFailedNoRetry);
			break;
		case PUBLICATION_CONFIGURATION:
			message = MainApplication.getResourceString(R.string.entitlement_publicationInvalid);
			break;
		default:
			// For example, INVALID_CREDENTIALS lands here and gets the parent's string, while any
			// other unhandled code yields null.
			message = super.getUserFacingErrorMessage();
			break;
		}
		return message;
	}
}
