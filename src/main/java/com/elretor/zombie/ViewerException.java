/*
 * Abstract base for viewer errors that carries a ViewerExceptionCode and a flag marking the
 * failure as temporary. Every constructor appends the code to the message, so a message "Timeout"
 * with code C becomes "Timeout (Code C)", and a null code gives "(Code null)".
 */
package com.elretor.zombie;

public abstract class ViewerException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private final ViewerExceptionCode _errorCode;
	/**
	 * Public and mutable, and false unless one of the constructors that take the flag sets it.
	 */
	public boolean temporary = false;
	
	public ViewerException(ViewerExceptionCode errorCode, String message) {
		super(message + " (Code " + errorCode + ")");
		_errorCode = errorCode;
	}
	
	public ViewerException(ViewerExceptionCode errorCode, String message, Throwable innerException) {
		super(message + " (Code " + errorCode + ")", innerException);
		_errorCode = errorCode;
	}
	
	public ViewerException(ViewerExceptionCode errorCode, String message, Throwable innerException, boolean temporary) {
		super(message + " (Code " + errorCode + ")", innerException);
		_errorCode = errorCode;
		this.temporary = temporary;
	}
	
	public ViewerException(ViewerExceptionCode errorCode, String message, boolean temporary) {
		super(message + " (Code " + errorCode + ")");
		_errorCode = errorCode;
		this.temporary = temporary;
	}
	
	public ViewerExceptionCode getErrorCode() {
		return _errorCode;
	}

	public String getUserFacingErrorMessage() {
		// Returning null here means there is no user-facing text; subclasses may override this
		// method.
		return null;
	}
	

}
