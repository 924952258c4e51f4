/*
 * ViewerException that stands for several failed downloads at once and picks one error code to
 * represent them. getDominantCauseError() classifies each throwable through
 * getErrorCodeFromThrowable() and chooses the code by counting. The constructor stores that code
 * with the full list, and getUserFacingErrorMessage() turns the code into a resource string.
 */
package com.elretor.zombie.library.operation.exceptions;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SectionDownloadException extends ViewerException {

	private static final long serialVersionUID = 1L;

	private final List<Throwable> _throwables;

	public SectionDownloadException(String message, List<Throwable> throwables) {
		super(getDominantCauseError(throwables), message,
				throwables.size() == 1
						? throwables.iterator().next()
						: null);

		_throwables = throwables;
	}

	@Override
	public void printStackTrace(PrintStream errorStream) {
		super.printStackTrace(errorStream);

		// With a single throwable it is already the cause and printed by super, so the list is
		// printed only when there are several.
		if (_throwables.size() > 1) {
			for (Throwable t : _throwables) {
				errorStream.append("\tSuppressed: ");
				t.printStackTrace(errorStream);
			}
		}
	}

	@Override
	public void printStackTrace(PrintWriter errorWriter) {
		super.printStackTrace(errorWriter);

		if (_throwables.size() > 1) {
			for (Throwable t : _throwables) {
				errorWriter.append("\tSuppressed: ");
				t.printStackTrace(errorWriter);
			}
		}
	}

	@Override
	public String getUserFacingErrorMessage() {
		// SD_FILESYSTEM_ERROR shows the external-storage text, and FULFILLMENT_ERROR shares the
		// generic download-failed text with every unlisted code.
		switch (this.getErrorCode()) {
		case NETWORK_UNAVAILABLE:
			return MainApplication
					.getResourceString(R.string.error_network_unavailable);
		case INVALID_MD5:
			return MainApplication
					.getResourceString(R.string.error_invalid_md5);
		case SD_FILESYSTEM_ERROR:
			return MainApplication
					.getResourceString(R.string.error_external_storage);
		case NO_FREE_DISK_SPACE:
			return MainApplication
					.getResourceString(R.string.error_not_enough_space);
		case FULFILLMENT_ERROR:
			return MainApplication
					.getResourceString(R.string.error_download_failed);
		case ENTITLEMENT_ERROR:
			return MainApplication
					.getResourceString(R.string.error_entitlement_failed);
		default:
			return MainApplication
					.getResourceString(R.string.error_download_failed);
		}
	}

	/**
	 * A DistributionException always maps to FULFILLMENT_ERROR whatever its own code; a
	 * PartDownloadException keeps network and MD5 codes and folds three filesystem-related codes
	 * into SD_FILESYSTEM_ERROR; anything else is UNKNOWN_ERROR.
	 */
	private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable throwable) {
		if (throwable instanceof DistributionException) {
			return ViewerExceptionCode.FULFILLMENT_ERROR;
		} else if (throwable instanceof PartDownloadException) {
			PartDownloadException pde = (PartDownloadException) throwable;

			switch (pde.getErrorCode()) {
			case NETWORK_UNAVAILABLE:
				return ViewerExceptionCode.NETWORK_UNAVAILABLE;
			case INVALID_MD5:
				return ViewerExceptionCode.INVALID_MD5;
			case SD_FILESYSTEM_ERROR:
			case INTERNAL_FILESYSTEM_EXCEPTION:
			case EXTRACTION_EXCEPTION:
				return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
			default:
				return ViewerExceptionCode.UNKNOWN_ERROR;
			}
		}

		return ViewerExceptionCode.UNKNOWN_ERROR;
	}

	public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables) {
		ViewerExceptionCode code;

		// A null or empty list gives UNKNOWN_ERROR, and a single throwable is mapped directly, so
		// only that path can yield INVALID_MD5.
		if (throwables == null || throwables.size() == 0) {
			code = ViewerExceptionCode.UNKNOWN_ERROR;
		} else if (throwables.size() == 1) {
			code = getErrorCodeFromThrowable(throwables.get(0));
		} else {

			// halfCount is floor(n/2) and thirdCount is ceil(n/3); n = 5 gives 2 and 2, n = 3
			// gives 1 and 1.
			int errorCount = throwables.size();
			int halfCount = (int) Math.floor((double) errorCount / 2d);
			int thirdCount = (int) Math.ceil((double) errorCount / 3d);
			int networkUnavailable = 0;
			int fulfillmentError = 0;
			int unknownError = 0;

			Collection<ViewerExceptionCode> errorCodes = new ArrayList<ViewerExceptionCode>();

			for (Throwable throwable : throwables) {
				// One SD filesystem failure wins outright, ending the scan before any counting.
				if (getErrorCodeFromThrowable(throwable) == ViewerExceptionCode.SD_FILESYSTEM_ERROR) {
					return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
				} else {
					errorCodes.add(getErrorCodeFromThrowable(throwable));
				}
			}

			for (ViewerExceptionCode errorCode : errorCodes) {
				switch (errorCode) {
				case NETWORK_UNAVAILABLE:
					networkUnavailable++;
					break;
				case FULFILLMENT_ERROR:
					fulfillmentError++;
					break;
				case UNKNOWN_ERROR:
					unknownError++;
					break;
				default:
					unknownError++;
				}
			}

			// A code wins only with a strict majority, checked as network, unknown, then
			// fulfillment; INVALID_MD5 counts as unknown. Otherwise, if network and fulfillment
			// each reach a third, NETWORK_UNAVAILABLE wins: with 5 errors as 2 network, 2
			// fulfillment and 1 unknown, no count exceeds 2 but both reach 2.
			if (networkUnavailable > halfCount) {
				code = ViewerExceptionCode.NETWORK_UNAVAILABLE;
			} else if (unknownError > halfCount) {
				code = ViewerExceptionCode.UNKNOWN_ERROR;
			} else if (fulfillmentError > halfCount) {
				code = ViewerExceptionCode.FULFILLMENT_ERROR;
			} else if (networkUnavailable >= thirdCount && fulfillmentError >= thirdCount) {
				code = ViewerExceptionCode.NETWORK_UNAVAILABLE;
			} else {
				code = ViewerExceptionCode.UNKNOWN_ERROR;
			}
		}

		return code;
	}
}
