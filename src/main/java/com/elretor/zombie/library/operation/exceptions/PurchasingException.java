package com.elretor.zombie.library.operation.exceptions;

import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;

public class PurchasingException extends ViewerException {

	private static final long serialVersionUID = 1L;

	private final int _alertMessageId;

	/**
	 * Creates the exception without an alert message resource id.
	 * 
	 * @param message
	 */
	public PurchasingException(String message) {
		this(message, 0);
	}

	/**
	 * Use this constructor to pass in an extended message resource id on alertMessageId.
	 * 
	 * @param message
	 * @param alertMessageId
	 */
	public PurchasingException(String message, int alertMessageId) {
		// The code is always PURCHASING_EXCEPTION. A null message is replaced, so the stored
		// message is never null.
		super(ViewerExceptionCode.PURCHASING_EXCEPTION, message == null
				? "Unknown purchasing exception"
				: message);

		_alertMessageId = alertMessageId;
	}

	public int getAlertMessageId() {
		return _alertMessageId;
	}

}
