/*
 * Geometry helpers for placing a PDF page's crop box inside a window. calculateOverlayRect scales
 * the crop box according to the scaling behavior, caps it at the window size and justifies it to
 * give the destination rect. calculateOverlaySrcRectClippedToViewport uses that rect's top-left
 * corner as an offset to find which part of the scaled page lies within a viewport. The other
 * helpers scale a size and bound a scale factor by the maximum bitmap size.
 */
package com.elretor.zombie.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.HorizontalJustification;
import com.elretor.zombie.foliomodel.PdfAsset;
import com.elretor.zombie.foliomodel.ScalingBehavior;
import com.elretor.zombie.foliomodel.VerticalJustification;
import com.elretor.zombie.image.BitmapFactory;

public class PdfUtils {
	public static boolean engraveRenderedDuration = false;
	public static boolean enableMuPDF = true;

	public static Dimension calScaledSize(Dimension size, double scale) {
		// Each side rounds to the nearest pixel: 1024x768 at 0.5 gives 512x384, and a side of 101
		// at 0.5 rounds 50.5 up to 51.
		final int w = (int) Math.round(size.width * scale);
		final int h = (int) Math.round(size.height * scale);
		final Dimension result = new Dimension(w, h);
		return result;
	}

	/**
	 * @return Simple translated rect, not accounting for the extent to which the crop box may have been cut off.
	 */
	public static Rect calculateOverlayRect(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior, double scale, VerticalJustification verticalJustification,
			HorizontalJustification horizontalJustification) {
		// Both sizes must be non-empty before the crop box sides are used as divisors; otherwise
		// the method logs and returns null.
		if (windowSize == null || windowSize.isNull()) {
			DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
			return null;
		}

		if (cropBoxSize == null || cropBoxSize.isNull()) {
			DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
			return null;
		}

		double widthScale = (double) windowSize.width / cropBoxSize.width;
		final double heightScale = (double) windowSize.height / cropBoxSize.height;

		// widthScale ends up as the horizontal factor, scale as the vertical one
		if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
			// ISOMORPHIC fits the whole page while keeping its aspect ratio: a 1000x800 window and
			// a 500x500 crop box give factors 2.0 and 1.6, so both axes use 1.6 and the page
			// becomes 800x800.
			scale = Math.min(widthScale, heightScale);
			widthScale = scale;
		} else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC) {
			// ANISOMORPHIC stretches each axis separately to fill the window, and the caller's
			// scale is ignored.
			scale = heightScale;
		} else {
			// Any other behavior, including null, applies the caller's scale to both axes.
			widthScale = scale;
		}

		// Capping at the window size keeps the offsets computed below non-negative, even when a
		// caller-supplied scale is too large.
		final int scaledWidth = (int) Math.min(Math.round(widthScale * cropBoxSize.width), windowSize.width);
		final int scaledHeight = (int) Math.min(Math.round(scale * cropBoxSize.height), windowSize.height);

		int top = 0;
		if (verticalJustification == VerticalJustification.TOP) {
			top = 0;
		} else if (verticalJustification == VerticalJustification.BOTTOM) {
			top = windowSize.height - scaledHeight;
		} else {
			// Any other value, including null, centers the page; integer division rounds odd slack
			// down, so 1 pixel of slack gives a top of 0.
			top = (windowSize.height - scaledHeight) / 2;
		}

		int left = 0;
		if (horizontalJustification == HorizontalJustification.LEFT) {
			left = 0;
		} else if (horizontalJustification == HorizontalJustification.RIGHT) {
			left = windowSize.width - scaledWidth;
		} else {
			// As with the vertical case, any value other than LEFT or RIGHT centers the page.
			left = (windowSize.width - scaledWidth) / 2;
		}

		final Rect result = new Rect(left, top, left + scaledWidth, top + scaledHeight);
		return result;
	}

	public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize, Dimension cropBoxSize, Rect viewport, ScalingBehavior scalingBehavior, double scale,
			VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {
		// Unlike calculateOverlayRect, this always uses the caller's scale whatever the scaling
		// behavior, and it is not capped to the window.
		int scaledWidth = (int) Math.round(cropBoxSize.width * scale);
		int scaledHeight = (int) Math.round(cropBoxSize.height * scale);

		Rect result = new Rect(0, 0, scaledWidth, scaledHeight);

		// The offset is null when either size is null or empty, because
		// calculateOverlayRect then returns null; the rect is then left unshifted.
		Point canvasOffset = calculateOverlayOffset(windowSize, cropBoxSize, scalingBehavior, scale, verticalJustification, horizontalJustification);
		if (canvasOffset != null) {
			result.offset(canvasOffset.x, canvasOffset.y);
		}

		// Rect.intersect leaves result unchanged when there is no overlap.
		if (viewport != null && !viewport.isEmpty()) {
			result.intersect(viewport);
		}

		if (canvasOffset != null) {
			// Shifts the clipped rect back into page coordinates: with an offset of (100,0) and a
			// viewport starting at x=300, the left edge is clipped to 300, giving a source left of
			// 200.
			final int dstX = (result.left >= canvasOffset.x) ? (result.left - canvasOffset.x) : result.left;
			final int dstY = (result.top >= canvasOffset.y) ? (result.top - canvasOffset.y) : result.top;
			result.set(dstX, dstY, dstX + result.width(), dstY + result.height());
		}

		return result;
	}

	/**
	 * Scaling factor which will yield the largest possible bitmap which still fits inside MAX_BITMAP_SIZE (while preserving aspect ratio)
	 */
	public static float calculateMaxAnchorScalingFactor(PdfAsset asset) {
		// A null asset or an empty size falls back to 1.0 rather than dividing by zero.
		if (asset == null || asset.size.isNull()) {
			return 1.0f;
		}

		// take into a account a potentially non-square bounding box, for calculating the max scaling factor.
		final int longestDimension = Math.max(asset.size.width, asset.size.height);
		final float maxScalingFactor = (float) BitmapFactory.MAX_BITMAP_SIZE / longestDimension;
		return maxScalingFactor;
	}

	private static Point calculateOverlayOffset(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior, double scale, VerticalJustification verticalJustification,
			HorizontalJustification horizontalJustification) {
		final Rect overlayRect = calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior, scale, verticalJustification, horizontalJustification);
		if (overlayRect == null) {
			return null;
		}
		// Only the top-left corner is kept, and the method returns null whenever
		// calculateOverlayRect rejects its inputs.
		final Point offset = new Point(overlayRect.left, overlayRect.top);

		return offset;
	}
}
