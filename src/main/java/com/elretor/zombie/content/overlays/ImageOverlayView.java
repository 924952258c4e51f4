/*
 * Draws an image overlay's asset inside the overlay's bounds. With asset scaling it defers to
 * AssetView; otherwise it does its own layout. In its own path the constructor fixes overlay and
 * asset dimensions and configures the renderer. onSizeChanged keeps the screen rectangle and
 * renderer window in step with the view. onDraw swaps in the newest posted bitmap, lets
 * updateRects compute the overlay and bitmap rectangles, paints the overlay background around the
 * content, then draws the bitmap or a fallback color. Bitmap, viewport and scaling fields are
 * shared with the AssetView base, which fills them.
 */
package com.elretor.zombie.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.elretor.zombie.content.AbstractRenderer;
import com.elretor.zombie.content.AssetView;
import com.elretor.zombie.content.LoadPriority;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Asset;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.ImageOverlay;
import com.elretor.zombie.foliomodel.PdfAsset;
import com.elretor.zombie.foliomodel.RasterAsset;
import com.elretor.zombie.foliomodel.ScalingBehavior;
import com.elretor.zombie.image.RefCountedPdfBitmap;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.PdfUtils;

/**
 * ImageOverlayView renders static content that is scaled differently than the native size of the underlying asset
 * highlights:
 *   ImageOverlay associated with this view 
 *   PdfAsset.crop
 *   HorizontalJustification / VerticalJustification
 *   ScalingBehavior
 */
public class ImageOverlayView extends AssetView implements IOverlayView {

    /**
     * Four margin rectangles and one paint, kept in a field and reset on each draw rather than
     * allocated per frame.
     */
    private class Background {
        public final Rect above = new Rect();
        public final Rect bottom = new Rect();
        public final Rect left = new Rect();
        public final Rect right = new Rect();
        
        public final Paint paint = new Paint();
    }
    private final Background _background = new Background();
    
    private final ImageOverlay _overlay;
    private final Article _article;
    
    /**
     * These five fields stay null when asset scaling is used; only the non-asset-scaling path
     * reads them.
     */
    private final Rect _cropBox;
    private final Rect _screenRect;
    private final Dimension _overlayDimensions;
    private final Dimension _assetDimensions;
    private final Rect _overlayRect;
    private final boolean _useAssetScaling;

    public ImageOverlayView(Context context, Article article, ImageOverlay overlay, Asset asset, Orientation orientation, AbstractRenderer renderer, LoadPriority.ContentType contentType, SignalFactory signalFactory, boolean useAssetScaling) {

        super(context, asset, renderer, contentType, signalFactory);

        if (null == article) {
            throw new IllegalArgumentException("Article is null");
        }

        if (null == overlay) {
            throw new IllegalArgumentException("Overlay is null");
        }

        _article = article;
        _overlay = overlay;
        _useAssetScaling = useAssetScaling;
        
        // With asset scaling the renderer is left untouched here, and the base class handles
        // sizing and drawing.
        if (_useAssetScaling) {
            _cropBox = null;
            _screenRect = null;
            _overlayDimensions = null;
            _assetDimensions = null;
            _overlayRect = null;
        } else {
            _screenRect = new Rect();
            _cropBox = new Rect();
            _overlayRect = new Rect();
            // Any orientation other than PORTRAIT takes the landscape bounds.
            if (orientation == Orientation.PORTRAIT) {
                _screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
                _overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height());
            } else {
                _screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
                _overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
            }

            // Raster assets take their dimensions from the overlay's orientation asset, which must
            // carry a size, instead of from the raster asset itself.
            if (_asset instanceof RasterAsset) {
                final Asset pdfAsset = (orientation == Orientation.PORTRAIT) ? overlay.portraitAsset : overlay.landscapeAsset;
                if (null == pdfAsset.size) {
                    throw new IllegalArgumentException("pdfAsset size is null");
                }
                _cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
                _assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);

            } else {
                _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
                _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
            }

            if(_overlay.scalingBehavior != ScalingBehavior.NONE) {
                // The smaller ratio makes the asset fit inside the overlay; e.g. overlay 800x600
                // and asset 400x400 gives min(2.0, 1.5) = 1.5. With NONE the adjuster keeps the
                // value it already had.
                _scalingFactorAdjuster = Math.min((float)_overlayDimensions.width/_assetDimensions.width,
                                                  (float)_overlayDimensions.height/_assetDimensions.height);
            }

            // The renderer learns how to scale, the declared content size, the window size and the
            // alignment before any draw.
            _renderer.setScalingBehavior(_overlay.scalingBehavior);
            _renderer.setContentDeclaredSize(_assetDimensions);
            _renderer.setWindowSize(_overlayDimensions);
            _renderer.setHorizontalJustification(_overlay.horizontalJustification);
            _renderer.setVerticalJustification(_overlay.verticalJustification);
        }
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (_useAssetScaling) {
            super.onSizeChanged(w, h, oldw, oldh);
        } else {
            // The view size replaces the overlay bounds set in the constructor as the screen
            // rectangle; the base class is not called in this path.
            _screenRect.set(0, 0, w, h);
            _renderer.setWindowSize(new Dimension(w, h));
            DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true, _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
        }
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        if (_useAssetScaling) {
            super.onDraw(canvas);
        } else {
            // The newest posted bitmap replaces the one on screen, and the old one is released
            // first so its reference is not kept.
            if (_postedBitmap != null) {
                if (_canvasBitmap != null) {
                    _canvasBitmap.release();
                    _canvasBitmap = null;
                }
                _canvasBitmap = _postedBitmap;
                _postedBitmap = null;
            }

            if (_renderer.isViewportScalable()) {
                // Nothing is drawn unless the bitmap has a non-empty viewport, matches the current
                // scaling factor, and that factor differs from the anchor factor.
                if (_canvasBitmap == null || _canvasBitmap.getViewport() == null || _canvasBitmap.getViewport().isEmpty() ||
                        _scalingFactor == _anchorScalingFactor ||
                        _canvasBitmap.getScalingFactor() != _scalingFactor) {
                    // No bitmap yet, or scaling is identical to original scaling, or scale is out of date,
                    // so only a transparent color is drawn
                    canvas.drawColor(Color.TRANSPARENT);
                } else {
                    updateRects(_canvasBitmap.getViewport());
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                }
            } else {
                // With no bitmap yet, the current viewport still positions the rectangles so the
                // background and placeholder land in place.
                updateRects((_canvasBitmap == null) ? _currentViewport : _canvasBitmap.getViewport());
                paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

                if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                } else {
                    // The clip limits pdfBackgroundColor to the bitmap area; it stays in effect
                    // for the rest of this draw.
                    canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
                    canvas.drawColor(_overlay.pdfBackgroundColor);
                }
            }
        }
    }

    /**
     * Performs painting of the background color of the ImageOverlay.  We use 4 rectangles, one for
     * each overscan region so that we don't stamp over the already-rendered images that backs the overlay.
     */
    private void paintBackgroundColor(Canvas canvas, final Rect overlayRect, final int backgroundColor) {
        // the above and bottom rectangles occupy the full width of the canvas, the left and right
        // rectangles only occupy the height of the overlay -- so that we don't paint over
        // the corners twice.
        _background.above.set(0, 0,
                canvas.getWidth(), overlayRect.top);
        // Example: canvas 1000x800 and overlay (100,50,900,750) give above (0,0,1000,50), bottom
        // (0,750,1000,800), left (0,50,100,750) and right (900,50,1000,750).
        _background.bottom.set(0, overlayRect.bottom,
                canvas.getWidth(), canvas.getHeight());
        _background.left.set(0, overlayRect.top,
                overlayRect.left, overlayRect.bottom);
        _background.right.set(overlayRect.right, overlayRect.top,
                canvas.getWidth(), overlayRect.bottom);
        
        _background.paint.setColor(backgroundColor);
        
        // An overlay touching a canvas edge leaves that rectangle empty, so it is skipped.
        if (!_background.above.isEmpty()) {
            canvas.drawRect(_background.above, _background.paint);
        }
        
        if (!_background.left.isEmpty()) {
            canvas.drawRect(_background.left, _background.paint);
        }
        
        if (!_background.right.isEmpty()) {
            canvas.drawRect(_background.right, _background.paint);
        }
        
        if (!_background.bottom.isEmpty()) {
            canvas.drawRect(_background.bottom, _background.paint);
        }
    }
    
    /**
     * Update the _canvasBitmapRect and _overlayRect rectangles during a minor layout change.
     */
    private void updateRects(final Rect bitmapViewport) {

        // For PDF-based overlays, the CanvasBitmap has its own crop box information that should
        // take priority over the VDS asset cropbox metadata.
        Rect bitmapCropBox = null;
        // Only a PDF bitmap that still holds a bitmap supplies a crop box.
        if (_canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null) {
            bitmapCropBox = ((RefCountedPdfBitmap)_canvasBitmap).getCropBox();
        }
        
        // An empty crop box from the bitmap leaves the asset-derived crop box in place.
        if (bitmapCropBox != null && !bitmapCropBox.isEmpty()) {
            _cropBox.set(bitmapCropBox);
        }
        
        // The overlay rectangle comes from the screen size, crop-box size, scaling behavior,
        // current scaling factor and justification.
        _overlayRect.set(PdfUtils.calculateOverlayRect(
                new Dimension(_screenRect.width(), _screenRect.height()),
                new Dimension(_cropBox.width(), _cropBox.height()),
                _overlay.scalingBehavior, _scalingFactor,
                _overlay.verticalJustification,
                _overlay.horizontalJustification));
        
        int overlayLeft = _overlayRect.left;
        int overlayTop = _overlayRect.top;
        
        if (null != bitmapViewport) {
            if (!bitmapViewport.isEmpty()) {
                // A non-empty viewport can only push the origin right or down; e.g. overlay left
                // 20 and viewport left 50 give 50.
                overlayLeft = Math.max(overlayLeft, bitmapViewport.left);
                overlayTop = Math.max(overlayTop, bitmapViewport.top);
            }
        }
        
        // For a scalable PDF with a bitmap, the draw rectangle takes the bitmap's pixel size;
        // otherwise it takes the overlay rectangle's size from that origin.
        if ((_asset instanceof PdfAsset) && _renderer.isViewportScalable() &&
                _canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
            // The size and position of the canvas bitmap are the size and position of the bitmap
            _canvasBitmapRect.set(overlayLeft,
                    overlayTop,
                    overlayLeft + _canvasBitmap.getBitmap().getWidth(),
                    overlayTop + _canvasBitmap.getBitmap().getHeight());
        } else {
            _canvasBitmapRect.set(overlayLeft,
                    overlayTop,
                    overlayLeft + _overlayRect.width(),
                    overlayTop + _overlayRect.height());   
        }
        
        // Example: left 2 snaps to screen left 0, and right 1022 snaps to screen right 1024;
        // differences of 3 or more are kept.
        if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC &&
                _overlayDimensions.equals(_assetDimensions) &&
                Math.abs(_assetDimensions.width - _cropBox.width()) < 3 &&
                Math.abs(_assetDimensions.height - _cropBox.height()) < 3) {
            // If we're isomorphic, the overlay and asset sizes are the same and the _assetDimensions
            // are close to the crop box size, the content is snapped so that it fills the frame of
            // the overlay (within a tolerance of 3 px).
            _canvasBitmapRect.left = (Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3) ? _screenRect.left : _canvasBitmapRect.left;
            _canvasBitmapRect.top = (Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3) ? _screenRect.top : _canvasBitmapRect.top;
            _canvasBitmapRect.right = (Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3) ? _screenRect.right : _canvasBitmapRect.right;
            _canvasBitmapRect.bottom = (Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3) ? _screenRect.bottom : _canvasBitmapRect.bottom;
            
            // The overlay rectangle follows the snapped bitmap rectangle, so the background
            // painting leaves no gap.
            _overlayRect.set(_canvasBitmapRect);
        }
    }

    @Override
    public ImageOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
