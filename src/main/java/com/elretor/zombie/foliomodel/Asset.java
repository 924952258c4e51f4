package com.elretor.zombie.foliomodel;

import android.net.Uri;

public abstract class Asset {
	/**
	 * URI of asset
	 */
	public Uri uri;
	/**
	 * Dimension of asset, may be null if it is unknown.
	 */
	public Dimension size;

	/**
	 * Creates a new Asset for the specified URI. The URI must not be null.
	 */
	public Asset(Uri uri, Dimension size) {
		// This check runs only with assertions enabled; otherwise a null uri gets through.
		assert (uri != null);
		this.uri = uri;
		this.size = size;
	}
}
