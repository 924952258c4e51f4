/*
 * Wraps a PageView that does the rendering and reports results through the inherited
 * onPageBitmapReady. Rendering is asynchronous only. The first request opens the document through
 * the PageView, and onOpened must be called when opening completes so that later requests go
 * straight to page rendering. The inherited _renderPending flag allows one outstanding request at
 * a time.
 */
package com.elretor.zombie.pdf;

import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.elretor.zombie.image.RefCountedBitmap;

public class TetraPdfDocument extends PdfDocument {

	private final PageView _pageView = new PageView(this);

	public TetraPdfDocument(TetraPdfLibrary pdfLibrary, String pdfFilePath) {
		super(pdfLibrary, pdfFilePath);
		// need to call onOpened to indicate completion
	}

	@Override
	public synchronized void close() {
		super.close();
		_pageView.closeDocument();
	}

	/**
	 * Throws IllegalStateException if there is no library, and casts it, so the library must be a
	 * TetraPdfLibrary.
	 */
	public void postToWorkerThread(Runnable runnable) {
		if (this._pdfLibrary == null) {
			throw new IllegalStateException("_pdfLibrary is null");
		}
		((TetraPdfLibrary) this._pdfLibrary).postToWorkerThread(runnable);
	}

	/**
	 * A second request before the first finishes throws; the flag is cleared by onPageBitmapReady,
	 * cancelGetPageBitmap or close.
	 */
	@Override
	public synchronized void getPageBitmapAsync(PdfPageBitmapRequest pageBitmapRequest) {
		if (!this._renderPending.compareAndSet(false, true)) {
			throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
		}

		this._pdfLibrary.onGetPageBitmap(this);
		// Until onOpened runs, every request goes to openDocument, which is given the request
		// itself.
		if (!this._opened) {
			_pageView.openDocument(pageBitmapRequest);
		} else {
			_pageView.getPageBitmap(pageBitmapRequest);
		}
	}

	@Override
	public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pageBitmapRequest) {
		// not supported in Tetra PdfDocument
		return null;
	}

	/**
	 * getAndSet lets only the call that clears a pending flag cancel the PageView render, so a
	 * cancel with nothing pending does nothing.
	 */
	@Override
	public void cancelGetPageBitmap() {
		// make sure client is not waiting in onPageBitmapReady
		if (this._renderPending.getAndSet(false)) {
			// only cancel the render if there is a pending request
			this._pageView.cancelGetPageBitmap();
		}
	}

	public void trimCache(final ARDocViewManager docViewManager) {
		if (this._pdfLibrary != null) {
			((TetraPdfLibrary) this._pdfLibrary).trimCache(docViewManager);
		}
	}

	public void onOpened() {
		this._opened = true;
	}

	public PageView getPageView() {
		return this._pageView;
	}
}
