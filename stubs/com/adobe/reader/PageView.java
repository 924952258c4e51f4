// Stand-in for the Reader ("Tetra") PDF engine's PageView: opens the document and draws requested page
// patches on the engine's worker thread, answering through the document's onPageBitmapReady. Drawing is
// done by the same PDFBox-backed engine as the MuPDF stand-in.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.mupdf.MuPDFCore;
import com.elretor.zombie.pdf.PdfPageBitmapRequest;
import com.elretor.zombie.pdf.TetraPdfDocument;

import java.util.concurrent.atomic.AtomicInteger;

public class PageView {
    private static final int STATUS_OK = 0;
    private static final int STATUS_FAILED = 2;
    private static final int STATUS_OUT_OF_MEMORY = 7;

    private final TetraPdfDocument _document;
    /** Only used on the worker thread. */
    private MuPDFCore _core = null;
    /** Number of the latest request; a cancel moves it on, so older renders stay unanswered. */
    private final AtomicInteger _currentRequest = new AtomicInteger();

    public PageView(TetraPdfDocument document) {
        _document = document;
    }

    public void openDocument(final PdfPageBitmapRequest request) {
        final int requestNumber = _currentRequest.incrementAndGet();
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                if (_core == null) {
                    try {
                        _core = new MuPDFCore(null, _document.getFilePath());
                    } catch (Exception e) {
                        answer(requestNumber, STATUS_FAILED, request.pageNum, null, null);
                        return;
                    }
                    _document.onOpened();
                }
                render(requestNumber, request);
            }
        });
    }

    public void getPageBitmap(final PdfPageBitmapRequest request) {
        final int requestNumber = _currentRequest.incrementAndGet();
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                render(requestNumber, request);
            }
        });
    }

    public void cancelGetPageBitmap() {
        _currentRequest.incrementAndGet();
    }

    public void closeDocument() {
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                if (_core != null) {
                    _core.onDestroy();
                    _core = null;
                }
            }
        });
    }

    private void render(int requestNumber, PdfPageBitmapRequest request) {
        if (requestNumber != _currentRequest.get() || _core == null) {
            return;
        }
        final int pageWidth = (int) Math.round(request.declaredSize.width * request.zoomLevel);
        final int pageHeight = (int) Math.round(request.declaredSize.height * request.zoomLevel);
        try {
            final Bitmap bitmap = Bitmap.createBitmap(request.srcRect.width(), request.srcRect.height(), Bitmap.Config.ARGB_8888);
            _core.drawPage(bitmap, request.pageNum, pageWidth, pageHeight, request.srcRect.left, request.srcRect.top,
                    request.srcRect.width(), request.srcRect.height(), request.isOverlay);
            // the page's crop box at its own size, not zoomed: overlay placement (ImageOverlayView) scales it
            answer(requestNumber, STATUS_OK, request.pageNum, bitmap,
                    new Rect(0, 0, request.declaredSize.width, request.declaredSize.height));
        } catch (OutOfMemoryError e) {
            answer(requestNumber, STATUS_OUT_OF_MEMORY, request.pageNum, null, null);
        } catch (RuntimeException e) {
            answer(requestNumber, STATUS_FAILED, request.pageNum, null, null);
        }
    }

    private void answer(int requestNumber, int status, int pageNum, Bitmap bitmap, Rect cropBox) {
        if (requestNumber == _currentRequest.get()) {
            _document.onPageBitmapReady(status, pageNum, bitmap, cropBox);
        }
    }
}
