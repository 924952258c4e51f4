/*
 * Metadata retrieval failure for a manifest that inherits the empty detail message and the
 * download-failed user message; the no-argument form uses UNKNOWN_ERROR.
 */
package com.elretor.zombie.library.operation.exceptions;

import com.elretor.zombie.ViewerExceptionCode;

public class ManifestRetrievalFailedException extends
       MetadataRetrievalFailedException {

	private static final long serialVersionUID = 1L;

	public ManifestRetrievalFailedException(
			ViewerExceptionCode viewerExceptionCode) {
		super(viewerExceptionCode);
	}

	public ManifestRetrievalFailedException() {
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}
}
