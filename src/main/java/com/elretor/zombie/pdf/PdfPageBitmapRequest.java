package com.elretor.zombie.pdf;

import android.graphics.Rect;

import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.HorizontalJustification;
import com.elretor.zombie.foliomodel.ScalingBehavior;
import com.elretor.zombie.foliomodel.VerticalJustification;

/**
 * Customer of a PDF library should request PdfPageBitmap using this class. >>
 * * Bundle is a container of sectionHistory, anchorHistory, viewport, and pages
 * * Page is a reference to a PDF file. * * ------- PdfPageBitmapRequest class converts a Bundle into a set of individual
 * zoom level, anchor, etc. It also tries to decide the best overlay/background bitmap[e] representing a Page. It then calls
 * PdfDocument-of-the-Page, rendering the bitmap.
 *
 */

public class PdfPageBitmapRequest {
	public String filePath;
	public int pageNum;
	/**
	 * Scales the declared page size, e.g. 1.0 renders at the declared size and 2.0 at twice its
	 * width and height.
	 */
	public double zoomLevel; // zoom level for target pdf page rendering
	public double anchorZoomLevel;
	public Rect srcRect;
	public Dimension declaredSize;
	public Dimension windowSize;
	public Rect viewportRect;
	public boolean isOverlay;
	public ScalingBehavior scalingBehavior;
	public HorizontalJustification horizontalJustification;
	public VerticalJustification verticalJustification;

	/**
	 * pageNum of -1 means no page has been chosen; srcRect and declaredSize must be set before a
	 * MuPDF render, which reads both.
	 */
	public PdfPageBitmapRequest() {
		filePath = null;
		pageNum = -1;
		zoomLevel = 1.0;
		anchorZoomLevel = 1.0;
		srcRect = null;
		declaredSize = null;
		windowSize = null;
		viewportRect = null;
		isOverlay = false;
		scalingBehavior = null;
		horizontalJustification = HorizontalJustification.LEFT;
		verticalJustification = VerticalJustification.TOP;
	}
}
