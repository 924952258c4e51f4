/*
 * Entitlement failure carrying a ViewerExceptionCode; the constructors pass everything to
 * ViewerException. Only INVALID_CREDENTIALS maps to a localized message here, and every other code
 * gets null, which subclasses may replace with their own text.
 */
package com.elretor.zombie.entitlement.exceptions;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;

public class EntitlementException extends ViewerException {
	private static final long serialVersionUID = 1L;
	
	public EntitlementException(ViewerExceptionCode errorCode,
			String message, Throwable cause) {
		super(errorCode, message, cause);
	}
	
	public EntitlementException(ViewerExceptionCode errorCode,
			String message, Throwable cause, boolean isUserFacingAllowClientSpecialization) {
		super(errorCode, message, cause, isUserFacingAllowClientSpecialization);
	}
	

	public EntitlementException(ViewerExceptionCode errorCode,
			String message) {
		super(errorCode, message);
	}
	
	public EntitlementException(ViewerExceptionCode errorCode,
			String message, boolean isUserFacingAllowClientSpecialization) {
		super(errorCode, message, isUserFacingAllowClientSpecialization);
	}
	
	@Override
	public String getUserFacingErrorMessage() {
		// Comparing with == works because ViewerExceptionCode values are enum constants, as the
		// switch in ReceiptRegistrationException shows.
		if ( this.getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS) {
			return MainApplication.getResourceString(R.string.entitlement_retrievalFailedUnsupportedPublication);
		}
		// Null means this code has no user-facing text; ReceiptRegistrationException falls back to
		// this result for codes it does not handle itself.
		return null;
	}
}
