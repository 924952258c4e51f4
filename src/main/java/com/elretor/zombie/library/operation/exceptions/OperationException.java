/*
 * ViewerException that adds nothing to its parent; it only passes an error code and message
 * through.
 */
package com.elretor.zombie.library.operation.exceptions;

import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;

public class OperationException extends ViewerException {

	private static final long serialVersionUID = 1L;

	public OperationException(ViewerExceptionCode code, String errorMessage) {
		super(code, errorMessage);
	}

}
