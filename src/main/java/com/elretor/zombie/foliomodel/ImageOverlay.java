package com.elretor.zombie.foliomodel;

public class ImageOverlay extends Overlay {
	public ImageOverlay(String id) {
		super(id);
	}

	public Asset landscapeAsset; // Asset used in landscape-oriented devices
	public Asset portraitAsset; // Asset used in portrait-oriented devices
	public Asset landscapePdfThumbnail;
	public Asset portraitPdfThumbnail;
	/**
	 * Argb value defining background color
	 * of overlay.
	 */
	public int backgroundColor;
	public ScalingBehavior scalingBehavior;
	public VerticalJustification verticalJustification;
	public HorizontalJustification horizontalJustification;

	{
		// In ARGB, 0 is fully transparent. By default there is no scaling, and content is centered
		// on both axes.
		backgroundColor = 0;
		scalingBehavior = ScalingBehavior.NONE;
		verticalJustification = VerticalJustification.CENTER;
		horizontalJustification = HorizontalJustification.CENTER;
	}

	/**
	 * Argb value defining background color
	 * of pdf.
	 */
	public int pdfBackgroundColor;

	{
		// Opaque white in ARGB, unlike the transparent overlay background.
		pdfBackgroundColor = 0xFFFFFFFF;
	}
}
