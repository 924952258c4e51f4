/*
 * Raised when entitlement retrieval fails. Each constructor forwards its code, message and
 * optional cause or user-facing flag unchanged, so the user-facing message is inherited: a
 * resource string for INVALID_CREDENTIALS, null otherwise.
 */
package com.elretor.zombie.entitlement.exceptions;

import com.elretor.zombie.ViewerExceptionCode;

/**
 * Exception thrown when retrieving the user's entitlements fails.
 */
public class EntitlementsRetrievalException extends EntitlementException {
	private static final long serialVersionUID = 1L;

	public EntitlementsRetrievalException(
			ViewerExceptionCode entitlementsRetrievalFailed, String message,
			Throwable cause) {
		super(entitlementsRetrievalFailed, message, cause);
	}

	public EntitlementsRetrievalException(
			ViewerExceptionCode entitlementsRetrievalFailed, String message) {
		super(entitlementsRetrievalFailed, message);
	}
	
	public EntitlementsRetrievalException(
			ViewerExceptionCode entitlementsRetrievalFailed, String message, boolean isUserFacingAllowClientSpecialization) {
		super(entitlementsRetrievalFailed, message, isUserFacingAllowClientSpecialization);
	}
}
