package com.elretor.zombie.library.operation.exceptions;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException {

	private static final long serialVersionUID = 1L;
	
	public FolioDownloadException(ViewerExceptionCode viewerExceptionCode,
			String errorMessage) {
		super(viewerExceptionCode, errorMessage);
	}

	@Override
	public String getUserFacingErrorMessage() {
		String message = null;
		// Only the listed codes map to a string. Any other code returns null, so callers must
		// handle a null message.
		switch (this.getErrorCode()) {
		case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
			message = MainApplication
					.getResourceString(2131296312);
			break;
		case SD_FILESYSTEM_ERROR:
			message = MainApplication
					.getResourceString(2131296320);
			break;
		case ENTITLEMENT_VERIFICATION_FAILED:
			message = MainApplication
					.getResourceString(2131296314);
			break;
		case EXTERNAL_STORAGE_ERROR:
			message = MainApplication
					.getResourceString(2131296313);
			break;
		case APP_VERSION_NOT_SUPPORTED:
			message = MainApplication
					.getResourceString(2131296316);
			break;
		case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
			message = MainApplication
					.getResourceString(2131296318);
			break;
		// This uses the same resource id as MetadataRetrievalFailedException and the
		// SectionDownloadException fallback.
		case DOWNLOAD_VERIFICATION_FAILED:
			message = MainApplication
					.getResourceString(2131296317);
			break;
		default:
			// No specific message for other codes; null is returned.
			break;
		}
		
		return message;
	}
}
