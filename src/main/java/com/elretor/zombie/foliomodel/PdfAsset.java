package com.elretor.zombie.foliomodel;

import android.net.Uri;

public class PdfAsset extends Asset {
	/**
	 * Constructs PdfAsset from the given uri, page index and size.
	 */
	public PdfAsset(Uri uri, int pageIndex, Dimension size) {
		super(uri, size);
		this.pageIndex = pageIndex;
	}
	
	public int pageIndex;
	
	{
		// Runs before the constructor body, which always overwrites it.
		pageIndex = 0;
	}
}
