/*
 * Renders one page of a PDF asset into a ref-counted bitmap on a background thread, using either a
 * synchronous MuPDF path or an asynchronous Tetra path, chosen by PdfUtils.enableMuPDF. Setters
 * record scaling factors, viewport, declared and window sizes, justification and scaling behavior.
 * render() packs these into a PdfPageBitmapRequest, with the source rectangle taken from
 * calculateSrcRect, and turns the response status into either a bitmap or an exception. One
 * PdfDocument is created lazily on the first request and reused until unload() releases it; the
 * Tetra path also calls unload() after a timeout or out-of-memory status. Non-viewport-scalable
 * renderers reject viewports and clamp their anchor scaling factor.
 */
package com.elretor.zombie.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.HorizontalJustification;
import com.elretor.zombie.foliomodel.PdfAsset;
import com.elretor.zombie.foliomodel.ScalingBehavior;
import com.elretor.zombie.foliomodel.VerticalJustification;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.image.RefCountedPdfBitmap;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.pdf.PdfDocument;
import com.elretor.zombie.pdf.PdfManager;
import com.elretor.zombie.pdf.PdfPageBitmapRequest;
import com.elretor.zombie.pdf.PdfPageBitmapResponse;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.PdfUtils;
import com.elretor.zombie.utils.concurrent.PrioritizedTaskScheduler;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * A renderer to render {@link PdfAsset} into a Bitmap.
 */
public class PdfAssetRenderer extends AbstractRenderer {

    private final PdfAsset _asset;
	private PdfManager _pdfManager;
	
	/**
	 * Only setScalingBehavior sets this to true. It switches calculateSrcRect to the overlay
	 * clipping path and is passed along in each request.
	 */
	private boolean _isOverlay;
	private boolean _isViewportScalable;
    /**
     * Used as the request's zoom and stamped on the result. For non-scalable renderers it always
     * equals _anchorScalingFactor, from construction and after every setScalingFactor call.
     */
    private float _scalingFactor;
    private float _anchorScalingFactor;
    /**
     * Holds the viewport used by the last render. It stays empty until the first render, so the
     * first call never trips the same-viewport check.
     */
    private Rect _prevViewportRect;
    private Rect _viewportRect;
	private Dimension _contentDeclaredSize;
	private Dimension _windowSize;
	private HorizontalJustification _horizontalJustification;
	private VerticalJustification _verticalJustification;
	private ScalingBehavior _scalingBehavior;
	/**
	 * Upper bound on the anchor scaling factor for non-scalable renderers, computed once from the
	 * asset.
	 */
	private final float _maxAnchorScalingFactor;
    /**
     * Sink of the Tetra request in progress. It is cleared after each request and passed to
     * detachSink again by unload().
     */
    private PdfDocumentAdviseSink _sink;

    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
	final FileUtils _fileUtils;

    /**
     * Receives the asynchronous page callback and hands its results, through the shared signal
     * object, to the thread waiting in getPageBitmapViaTetra.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
        public int      _status;
        public int      _pageNum;
        public Bitmap   _bitmap;
        public Rect     _cropBox;
        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            this._status = -1; // -1: no response yet
            this._pageNum = -1;
            this._bitmap = null;
            this._cropBox = null;
            this._responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
            this._status = status;
            this._pageNum = pageNum;
            this._cropBox = cropBox;
            this._bitmap = bitmap;

            // The fields are written before notifying, so the woken thread sees the result when it
            // re-checks _status under the same monitor.
            synchronized (_responseReadySignal) {
                _responseReadySignal.notify();
            }
        }
    };

    /**
     * Created lazily by whichever page request comes first and reused by later renders until
     * unload() releases it and sets it back to null.
     */
    private PdfDocument  _pdfDoc = null;
    /**
     * Starts an asynchronous page render, then blocks the calling thread until one of three things
     * happens: the sink reports a status, the thread is interrupted, or 15 seconds pass since the
     * request.
     */
    private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest request) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }
        final Object responseReadySignal = new Object();
        // A fresh sink and signal for each request keep _status at -1 until this request's
        // callback arrives.
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        _pdfDoc.attachSink(_sink);

        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        long startTime = System.currentTimeMillis();

        _pdfDoc.getPageBitmapAsync(request);

        synchronized (responseReadySignal) {
            // The loop re-checks _status while holding the lock. A callback that arrived before
            // waiting began is not missed, and a wake-up with no status yet waits again.
            while (_sink._status == -1) {
                try {
                    responseReadySignal.wait(15000L);
                } catch (final InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
                            request.filePath, request.pageNum, System.currentTimeMillis()-startTime);
                    _pdfDoc.cancelGetPageBitmap();
                    // Interruption cancels the pending render and leaves status 6, which render()
                    // turns into a CancellationException.
                    _sink._status = 6; // canceled
                    break;
                }

                long elapsedTime = System.currentTimeMillis() - startTime;
                // The limit counts from the request, not from each wait. For example, a spurious
                // wake at 8000 ms waits again, and the next timed wake near 23000 ms sets status
                // 5.
                if (elapsedTime >= 15000L) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                            request.filePath, request.pageNum, elapsedTime);
                    _sink._status = 5; // timed out
                }
                // On timeout or out of memory, close and reset the pdf instance.
                if (_sink._status == 5 ||
                        _sink._status == 7) {
                    // unload() sets _pdfDoc to null, so the next request builds a new document and
                    // the null check below skips detaching.
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
        }
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }
        PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        response.status = _sink._status;
        // Only status 0 is examined further. A callback for a different page becomes status 1,
        // which render() reports as an IllegalStateException.
        if (response.status == 0) {
            // Check the bitmap.
            if (request.pageNum == _sink._pageNum) {
                response.pageNum = _sink._pageNum;
                if (_sink._bitmap != null) {
                    try {
                        // The sink's bitmap is copied into a ref-counted bitmap. If the copy runs
                        // out of memory, status 7 makes render() throw OutOfMemoryError.
                        response.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        response.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError e) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        response.refPdfBitmap = null;
                        response.status = 7;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        request.filePath, request.pageNum, System.currentTimeMillis()-startTime);
                response.status = 1;
            }
        }
        // Cleared once the request is done, since unload() passes whatever sink is current to
        // detachSink.
        _sink = null;
        return response;
    }
    
    /**
     * Renders the page synchronously on the calling thread, using the same lazily created document
     * as the Tetra path. No crop box comes back, so the response's cropBox is null.
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest request) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }
        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        RefCountedBitmap refMuPdfBitmap = null;
        PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        try {
            refMuPdfBitmap = _pdfDoc.getPageBitmapSync(request);
            if (refMuPdfBitmap != null) {
                response.status = 0;
                // The response keeps the PDF form from toPdf(). The finally block then releases
                // this method's reference to the bitmap from getPageBitmapSync, on the
                // out-of-memory path as well.
                response.refPdfBitmap = refMuPdfBitmap.toPdf();
                response.cropBox = null;
            } else {
                // No bitmap: reported as canceled.
                response.refPdfBitmap = null;
                response.status = 6;
            }
        } catch (OutOfMemoryError e) {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            response.refPdfBitmap = null;
            response.status = 7;
        } finally {
            if (refMuPdfBitmap != null) {
                refMuPdfBitmap.release();
            }
        }

        return response;
    }

	/**
	 * @param article The article this asset belongs to.
	 * @param asset The asset to render.
	 * @param scheduler The scheduler to handle the rendering request.
	 * @param pdfManager The PdfManager to manage the asset.
     * @param isViewportScalable If this renderer can adjust its scaling factor based on the viewport size to render only the desired portion of the asset.
     * @param folioViewUtils The asset loader utility instance which provides helper methods common to all loaders.
	 */
	public PdfAssetRenderer(
            Article article,
            PdfAsset asset,
			PrioritizedTaskScheduler<LoadPriority> scheduler,
			PdfManager pdfManager,
	        boolean isViewportScalable,
	        FolioViewUtils folioViewUtils,
	        ThreadUtils threadUtils,
	        BitmapFactory bitmapFactory, FileUtils fileUtils) {
	    
	    super(scheduler);
        
	    _isOverlay = false;
	    _isViewportScalable = false;
	    _scalingFactor = 1.0f; // By default, rendering at the default size.
	    _anchorScalingFactor = 1.0f;
	    _prevViewportRect = new Rect();
	    _viewportRect = new Rect();
	    _contentDeclaredSize = null;
	    _windowSize = null;
	    _horizontalJustification = HorizontalJustification.LEFT;
	    _verticalJustification = VerticalJustification.TOP;
        _scalingBehavior = null;
        _sink = null;
        _pdfDoc = null;
        
	    // Defaults are set first, then article and folio are checked. The requested scalability is
	    // stored only if the check passes; otherwise the constructor throws.
	    if (article == null || article.getFolio() == null) {
	        throw new IllegalArgumentException("Article/Folio is NULL.");
	    }
        else _isViewportScalable = isViewportScalable;
	    
	    _asset = asset;
		_pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
		_fileUtils = fileUtils;
		// setScalingFactor clamps non-scalable renderers to this value.
		_maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(_asset);
	}
	
    @Override
	public RefCountedBitmap render() throws InterruptedException, ExecutionException {
        // PDF rendering blocks (the Tetra path can wait up to 15 seconds), so it is refused on the
        // main thread.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }
        
        // Non-scalable renderers must not render a different viewport than before.
        if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect) && !_isViewportScalable) {
            throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
        }
        // Recorded before the request is built, so the next render compares against this viewport.
        _prevViewportRect.set(_viewportRect);
        
        // Construct a PdfPageBitmapRequest from the PdfAsset.
        String pdfFilePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        // pageIndex is 1-based while the request takes a 0-based page. For example, pageIndex 3
        // gives 2, and 0 or below clamps to page 0.
        int pageNum = _asset.pageIndex-1;
        if (pageNum<0) {
            pageNum = 0;
        }
        PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        request.filePath            = pdfFilePath;
        request.pageNum             = pageNum;
        request.zoomLevel           = _scalingFactor;
        request.anchorZoomLevel     = _anchorScalingFactor;
        request.scalingBehavior     = _scalingBehavior;
        // Derived from the current scaling factor and viewport. The same rectangle is stamped on
        // the result as its viewport.
        request.srcRect             = calculateSrcRect();
        request.declaredSize        = _contentDeclaredSize;
        request.viewportRect        = _viewportRect;
        request.windowSize          = _windowSize;
        request.horizontalJustification = _horizontalJustification;
        request.verticalJustification   = _verticalJustification;
        request.isOverlay               = _isOverlay;
        
        
        PdfPageBitmapResponse response;
        if (PdfUtils.enableMuPDF) {
            response = getPageBitmapViaMuPDF(request);
        }
        else {
            response = getPageBitmapViaTetra(request);
        }

        RefCountedPdfBitmap ret = null;
        if (response != null) {
            // Status 7 becomes OutOfMemoryError; 5 (timed out) and 6 (canceled) become
            // CancellationException. Any other non-zero status, or a missing bitmap, becomes
            // IllegalStateException. Only status 0 with a bitmap reaches the return.
            if (response.status == 7) {
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            }
            else if (response.status == 6 || response.status == 5) {
                throw new CancellationException("getPageBitmap is canceled.");
            }
            else if (response.status != 0 ||
                    response.refPdfBitmap == null) {
                throw new IllegalStateException("getPageBitmap failed");
            }

            if (response.refPdfBitmap != null) {
                // Set the viewport, scaling factor and cropBox in the RefCountedPdf.
                response.refPdfBitmap.setViewport(request.srcRect);
                response.refPdfBitmap.setScalingFactor(_scalingFactor);
                response.refPdfBitmap.setCropBox(response.cropBox);
                ret = response.refPdfBitmap;
            }
        }

        return ret;
    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }
    
    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float scalingFactor) {
        // Non-scalable renderers use the clamped anchor for both factors. With a maximum of 2.0,
        // anchor 3.0 and scaling 5.0 both become 2.0. Scalable renderers keep both values
        // unclamped.
        if (!_isViewportScalable) {
            // Non-viewport-scalable renderers render at the anchor scaling factor,
            // clamped to the maximum allowed for this asset.
            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
            _scalingFactor = _anchorScalingFactor;
        } else {
            _anchorScalingFactor = anchorScalingFactor;
            _scalingFactor = scalingFactor;
        }
    }
    
    @Override
    public void setViewport(Rect viewportRect) {
        // Non-viewport scalable renderers shouldn't get the viewport.
        if (!_isViewportScalable) {
            throw new IllegalStateException("Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
        }

        // A null or empty rectangle is ignored, and the previous viewport is kept.
        if (viewportRect != null && !viewportRect.isEmpty()) {
            _viewportRect.set(viewportRect);
        }
    }

    /**
     * Get the viewport that is currently associate with this PdfAssetRenderer.
     * @return The current viewport associated with this PdfAssetRenderer.
     */
    @Override
    public Rect getViewport() {
        // Returns the live field rather than a copy, so changes made by the caller alter the next
        // request.
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension size) {
        _contentDeclaredSize = size;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        // Any call, even with a null behavior, marks the renderer as an overlay for good, since
        // nothing sets _isOverlay back to false.
        _isOverlay = true;
        _scalingBehavior = scalingBehavior;
    }

    @Override
    public void setWindowSize(Dimension windowSize) {
        _windowSize = windowSize;
    }
    
    @Override
    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        _horizontalJustification = horizontalJustification;
    }
    
    @Override
    public void setVerticalJustification(VerticalJustification verticalJustification) {
        _verticalJustification = verticalJustification;
    }
    
    @Override
    public void unload() {
        // Releasing the document through the library and nulling the field makes the next request
        // open a new document.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
			_pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }
    
    /**
     * Calculate the intersection of viewportRect with the original pdf bounds scaled at scalingFactor. This is used to decide if we crop out a section of the original pdf.
     * @return The intersection of viewportRect with the scaled pdf bounds scaled at scalingFactor.
     */
    private Rect calculateSrcRect()
    {
        // Starts from the full page scaled by _scalingFactor. For example, a 600x800 asset at 1.5
        // gives (0, 0, 900, 1200).
        int pdfWidth = Math.round(_asset.size.width*_scalingFactor);
        int pdfHeight = Math.round(_asset.size.height*_scalingFactor);
        Rect srcRect = new Rect(0, 0, pdfWidth, pdfHeight);
        
        // Overlays delegate to PdfUtils, which uses the window size, justification and scaling
        // behavior instead of the plain intersection.
        if (_isOverlay) {
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(_windowSize, _asset.size, _viewportRect, _scalingBehavior, _scalingFactor, _verticalJustification, _horizontalJustification);
        }
        else {
            if (_viewportRect != null && !_viewportRect.isEmpty()) {
                // Continuing the example, viewport (0, 300, 900, 900) yields (0, 300, 900, 900).
                // Rect.intersect leaves srcRect unchanged when the two don't overlap.
                srcRect.intersect(_viewportRect);
            }
        }

        DpsLog.v(DpsLogCategory.PDF, "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
                srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
                _windowSize != null ? _windowSize.width : 0, _windowSize != null ? _windowSize.height : 0,
                _viewportRect != null ? _viewportRect.left : 0, _viewportRect != null ? _viewportRect.top : 0,
                _viewportRect != null ? _viewportRect.right : 0, _viewportRect != null ? _viewportRect.bottom : 0);
        return srcRect;
    }

    @Override
    public String toString() {
    	return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
