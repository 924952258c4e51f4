/*
 * Overlay action that opens a URI, optionally after user confirmation or inside the app.
 */
package com.elretor.zombie.foliomodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction {
	public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp) {
		this.uri = uri;
		this.requestConfirmation = requestConfirmation;
		this.openInApp = openInApp;
	}

	/**
	 * URI to navigate to
	 */
	public Uri uri;
	public boolean requestConfirmation;
	public boolean openInApp;

	{
		// The initializer runs before the only constructor's body, which then overwrites all three
		// fields with its arguments.
		uri = null;
		requestConfirmation = false;
		openInApp = false;
	}
}
