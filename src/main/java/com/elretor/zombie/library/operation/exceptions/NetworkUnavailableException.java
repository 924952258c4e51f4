/*
 * ViewerException with the fixed code NETWORK_UNAVAILABLE and an empty detail message, whose
 * user-facing text is the network-unavailable resource string.
 */
package com.elretor.zombie.library.operation.exceptions;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;

public class NetworkUnavailableException extends ViewerException {

	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException() {
		super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
	}

	@Override
	public String getUserFacingErrorMessage() {
		return MainApplication.getResourceString(R.string.error_network_unavailable);
	}

}
