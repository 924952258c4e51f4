package com.elretor.zombie.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay {
	public ImagePanOverlay(String id) {
		super(id);
	}

	public Asset portraitAsset; // Asset used in portrait-oriented devices
	public Asset landscapeAsset; // Asset used in landscape-oriented devices
	/**
	 * Both viewports and both assets stay null until assigned; only anchorPoint has a default.
	 */
	public Rect portraitInitialViewport;
	public Rect landscapeInitialViewport;
	public PointF anchorPoint;

	{
		anchorPoint = new PointF(0.5f, 0.5f);
	}
}
