package com.elretor.zombie.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset {
	/**
	 * Constructs RasterAsset from the given uri and size.
	 */
	public RasterAsset(Uri uri, Dimension size) {
		// Asset requires a non-null uri; size may be null.
		super(uri, size);
	}
}
