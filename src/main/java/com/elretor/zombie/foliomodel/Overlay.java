package com.elretor.zombie.foliomodel;

import android.graphics.Rect;

/**
 * Base class for Overlays, through which content can be displayed in a folio or
 * tile.
 */
public abstract class Overlay {
	protected Overlay(String id) {
		// The id is stored unchecked and may be null. Both bounds and the content description stay
		// null until assigned.
		this.id = id;
	}

	/**
	 * Id of this overlay. If this is in a ScrollableFrameOverlay, the id has
	 * to be unique in it as the Overlay's parent overlay.
	 */
	public String id;
	/**
	 * Attribute used for automation by assistive technologies.
	 */
	public String contentDescriptionForAutomation;
	/**
	 * Bounds for overlay in portrait orientation. These are to be relative to
	 * the containing section of the publication.
	 */
	public Rect portraitBounds;
	/**
	 * Bounds for overlay in landscape orientation. These are to be relative to
	 * the containing section of the publication.
	 */
	public Rect landscapeBounds;
}
