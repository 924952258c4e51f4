package com.elretor.zombie.pdf;

import android.graphics.Rect;

import com.elretor.zombie.image.RefCountedPdfBitmap;

/**
 * As discussed in PdfPageBitmapRequest, Bundle is a container of request(s).
 * PdfPageBitmapOrderForm helps converting a Bundle into individual PdfPageBitmapRequest
 * 
 * On the result side: ---------- Bundle is a container of Page(s) Page is mapped to a PDF file
 * 
 * On GL side: ----------- MediaManager will convert a Bundle into FolioPageJobPackage[] and send them to MediaQueue. Each MediaQueue
 * will consume a job and set it up as a download job to PersistentCache.
 * 
 * PersistentCache consumes the index-as-the-key. Hence, it has to find the right Bundle to map to. If it fails to find a bundle
 * that contains the match, it has to find the Page to process its own readFile and getMediaType.
 * 
 * If PersistentCache succeeds, MediaQueue will convert the bitmap to texture.
 *
 */
public class PdfPageBitmapResponse {
	public int status;
	public int pageNum;
	public RefCountedPdfBitmap refPdfBitmap;
	public Rect cropBox;

	/**
	 * A status and pageNum of -1 mean no result has been filled in yet.
	 */
	public PdfPageBitmapResponse() {
		status = -1;
		pageNum = -1;
		refPdfBitmap = null;
		cropBox = null;
	}
}
