/*
 * ViewerException for distribution failures that records the HTTP response code and puts the
 * request URL into its message.
 */
package com.elretor.zombie.library.operation.exceptions;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;

import java.net.URL;

public class DistributionException extends ViewerException {

	private static final long serialVersionUID = 1L;

	private final URL _url;
	private final int _responseCode;

	public DistributionException(ViewerExceptionCode errorCode, String message,
			Throwable throwable, URL url, int responseCode) {
		// The detail message is the caller's text followed directly by the URL, or "Unknown" when
		// it is null, and the response code: "Failed. " with code 404 and no URL gives "Failed.
		// URL: Unknown, ResponseCode: 404".
		super(
				errorCode,
				message + "URL: " + (url != null ? url.toString() : "Unknown")
						+ ", ResponseCode: " + responseCode, throwable);
		_url = url;
		_responseCode = responseCode;
	}

	public int getResponseCode() {
		return _responseCode;
	}

	@Override
	public String getUserFacingErrorMessage() {
		String message = null;
		// Only INVALID_TICKET has its own text; every other code gets the generic distribution
		// error.
		switch (this.getErrorCode()) {
		case INVALID_TICKET:
			message = MainApplication
					.getResourceString(R.string.error_distribution_invalid_ticket);
			break;
		default:
			message = MainApplication
					.getResourceString(R.string.error_distribution_generic);
		}
		
		return message;
	}
}
