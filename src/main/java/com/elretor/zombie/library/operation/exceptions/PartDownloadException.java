/*
 * ViewerException for a failed part download, with or without a cause; SectionDownloadException
 * reads its error code to classify section download failures.
 */
package com.elretor.zombie.library.operation.exceptions;

import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;

public class PartDownloadException extends ViewerException {

	private static final long serialVersionUID = 1L;
	
	public PartDownloadException(ViewerExceptionCode errorCode, String message) {
		super(errorCode, message);
	}
	
	public PartDownloadException(ViewerExceptionCode errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}
}
