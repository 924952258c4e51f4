/*
 * ViewerException with an empty detail message whose user-facing text is the download-failed
 * string whatever its error code; the no-argument constructor uses UNKNOWN_ERROR.
 */
package com.elretor.zombie.library.operation.exceptions;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;

public class MetadataRetrievalFailedException extends ViewerException {

	private static final long serialVersionUID = 1L;

	public MetadataRetrievalFailedException(ViewerExceptionCode viewerExceptionCode) {
		super(viewerExceptionCode, "");
	}

	public MetadataRetrievalFailedException() {
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}

	@Override
	public String getUserFacingErrorMessage() {
		return MainApplication.getResourceString(R.string.error_download_failed);
	}
}
