package com.elretor.zombie.foliomodel;

import android.net.Uri;

/**
 * Overlay that navigates to a URI when clicked.
 * <p>
 * <b>Notes:</b><br>
 * Gestures: The click gesture will trigger the navigation.
 * </p>
 */
public class HyperlinkOverlay extends Overlay {
	/**
	 * The uri and both asset URIs stay null until assigned. Both navigation flags start false, so
	 * by default there is no confirmation and no in-app opening.
	 */
	public HyperlinkOverlay(String id) {
		super(id);
	}

	/**
	 * This is the navigation URI.
	 */
	public Uri uri;
	
	/**
	 * A brief description of the URI as text or HTML. This may be used, for
	 * example, in navigation confirmation dialogs.
	 */
	public String uriDescription;
	
	/**
	 * If true, the viewer shall request user confirmation before navigation.
	 * Default is false.
	 */
	public boolean requestNavigationConfirmation = false;
	
	/**
	 * If true, the viewer shall try opening the URI in app with a loose policy.
	 * Default is false.
	 */
	public boolean openInApplication = false;
	
	/**
	 * Optional Uris to assets for the button in up-state and
	 * down-state. If not set, the default button button shall be used.
	 * The possible union of overlay geometry and assets for this
	 * overlay shall fit into the union geometry of portrait
	 * and landscape overlay geometries. If assets are specified,
	 * they shall fit within the portrait and landscape geometries
	 * of the overlay button.
	 */
	public Uri upStateAssetUri;
	/**
	 * The same fitting rules documented on upStateAssetUri apply here.
	 */
	public Uri downStateAssetUri;
}
