/*
 * ViewerException for folio download failures that turns its error code into a localized message
 * for the user.
 */
package com.elretor.zombie.library.operation.exceptions;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Takes no cause; only the code and message reach ViewerException.
	 */
	public FolioDownloadException(ViewerExceptionCode viewerExceptionCode,
			String errorMessage) {
		super(viewerExceptionCode, errorMessage);
	}

	@Override
	public String getUserFacingErrorMessage() {
		String message = null;
		// Seven codes map to resource strings, with DOWNLOAD_VERIFICATION_FAILED sharing the
		// generic download-failed text. Every other code leaves message null, so a caller that
		// displays it must handle null.
		switch (this.getErrorCode()) {
		case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
			message = MainApplication
					.getResourceString(R.string.error_not_enough_space);
			break;
		case SD_FILESYSTEM_ERROR:
			message = MainApplication
					.getResourceString(R.string.error_sd_filesystem);
			break;
		case ENTITLEMENT_VERIFICATION_FAILED:
			message = MainApplication
					.getResourceString(R.string.error_entitlement_failed);
			break;
		case EXTERNAL_STORAGE_ERROR:
			message = MainApplication
					.getResourceString(R.string.error_external_storage);
			break;
		case APP_VERSION_NOT_SUPPORTED:
			message = MainApplication
					.getResourceString(R.string.error_app_version_not_supported);
			break;
		case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
			message = MainApplication
					.getResourceString(R.string.error_folio_format_not_supported);
			break;
		case DOWNLOAD_VERIFICATION_FAILED:
			message = MainApplication
					.getResourceString(R.string.error_download_failed);
			break;
		default:
			// No specific message for other codes; null is returned.
			break;
		}
		
		return message;
	}
}
