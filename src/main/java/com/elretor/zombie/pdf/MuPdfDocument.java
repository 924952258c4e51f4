/*
 * Renders PDF pages into pooled bitmaps through MuPDFCore. The constructor opens the file and sets
 * _opened from whether page counting succeeded. getPageBitmapSync then draws one requested region
 * at a time, and the inherited _renderPending flag makes an overlapping call fail at once. Each
 * render makes this the library's current document, which adds a reference. close marks the
 * document closed right away but destroys the native core on the library's worker thread.
 */
package com.elretor.zombie.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.image.BitmapPool;
import com.elretor.zombie.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument
{

    private int _numPages = 0;
    private MuPDFCore _muPdfCore = null;
    private final BitmapPool _bitmapPool;

    /**
     * Never throws on a bad file: any exception while opening or counting pages leaves _opened
     * false. A file with zero pages stays marked opened and is only logged as invalid.
     */
    public MuPdfDocument(MuPdfLibrary pdfLibrary, BitmapPool bitmapPool, String pdfFilePath)
    {
        super(pdfLibrary, pdfFilePath);
        _bitmapPool = bitmapPool;
        // starting opening the file
        try
        {
            _muPdfCore = new MuPDFCore(null, pdfFilePath);

            // The call to countPages() is just to test if the file is valid.
            _numPages = _muPdfCore.countPages();
            _opened = true;

        }
        catch (Exception e)
        {
            _opened = false;
        }

        if (!_opened || _numPages == 0)
        {
            // TODO: handle pdf file open failure
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + pdfFilePath);
        }
    }

    @Override
    public synchronized void close()
    {
        super.close();
        // Native teardown is queued behind tasks already posted to the worker thread; _opened is
        // already false, so later sync renders return null.
        this._pdfLibrary.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                closeInternal();
            }
        });
    }

    /**
     * Runs on the worker thread; nulling the core turns a second call into a no-op.
     */
    private void closeInternal()
    {
        if (this._muPdfCore != null)
        {
            this._muPdfCore.onDestroy();
            this._muPdfCore = null;
        }
    }

    @Override
    public void getPageBitmapAsync(PdfPageBitmapRequest pageBitmapRequest)
    {

    }

    /**
     * Returns a bitmap the caller must release, or null if the document is not open, the pool
     * gives no bitmap, or the thread was interrupted while drawing. A call made while another is
     * still running throws UnsupportedOperationException and leaves the flag set for that other
     * call.
     */
    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pageBitmapRequest)
    {
        RefCountedBitmap ret = null;
        if (this._opened)
        {
            if (!this._renderPending.compareAndSet(false, true))
            {
                throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");

            }

            // Makes this the library's current document, which adds a reference to it and releases
            // the previous current one.
            this._pdfLibrary.onGetPageBitmap(this);
            // The bitmap only has to hold srcRect, not the whole scaled page.
            Dimension bitmapSize = new Dimension(pageBitmapRequest.srcRect.width(), pageBitmapRequest.srcRect.height());
            try
            {
                // get the bitmap from the pool
                ret = this._bitmapPool.getBitmap(bitmapSize, Bitmap.Config.ARGB_8888, false);

                if (ret != null)
                {
                    // get the required bitmap size
                    int pageWidth =
                            (int) Math.round(pageBitmapRequest.declaredSize.width * pageBitmapRequest.zoomLevel);
                    int pageHeight =
                            (int) Math.round(pageBitmapRequest.declaredSize.height * pageBitmapRequest.zoomLevel);
                    Bitmap bitmap = ret.getBitmap();

                    // get the page
                    this._muPdfCore.drawPage(bitmap, pageBitmapRequest.pageNum, pageWidth, pageHeight,
                            pageBitmapRequest.srcRect.left, pageBitmapRequest.srcRect.top,
                            pageBitmapRequest.srcRect.width(), pageBitmapRequest.srcRect.height(),
                            pageBitmapRequest.isOverlay);

                    // check if it is interrupted
                    if (Thread.interrupted())
                    {
                        ret.release();
                        ret = null;
                    }
                }
            }
            catch (OutOfMemoryError e)
            {
                throw e;
            }
            finally
            {
                // Cleared on every exit, including an OutOfMemoryError, so the next request is not
                // refused.
                this._renderPending.set(false);
            }
        }

        return ret;
    }

    /**
     * Only clears the flag; a draw already running on another thread keeps going.
     */
    @Override
    public void cancelGetPageBitmap()
    {
        this._renderPending.set(false);
    }

}
