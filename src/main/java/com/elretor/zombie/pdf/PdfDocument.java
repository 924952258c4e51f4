package com.elretor.zombie.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.elretor.zombie.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base for reference-counted PDF documents; _renderPending allows only one page render at a time.
 */
public abstract class PdfDocument {
	protected int _refCount = 0;
	protected final PdfLibrary _pdfLibrary;
	protected final String _filePath;
	protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
	protected AtomicBoolean _renderPending = new AtomicBoolean(false);

	// holds a value telling if the pdf has been opened successfully
	protected volatile boolean _opened = false;	
	
	
	public PdfDocument(PdfLibrary pdfLibrary, String pdfFilePath) {
		_pdfLibrary = pdfLibrary;
		_filePath = pdfFilePath;
	}
	
	public synchronized void AddRef()
	{
		_refCount++;
	}

	/**
	 * Returns the count after decrementing; releasing past zero throws rather than going negative.
	 */
	public synchronized int Release()
	{
		if (_refCount <= 0)
		{
			throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
		}
		
		_refCount--;
		return _refCount;
	}

	/**
	 * Null and duplicate sinks are ignored, so each sink is notified at most once.
	 */
	public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
		if (sink != null && !_sinkList.contains(sink)) {
			_sinkList.add(sink);
		}
	}
	
	public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
		if (sink != null && _sinkList.contains(sink)) {
			_sinkList.remove(sink);
		}
	}

	// allow derived class to call open
	public boolean open() {
		return true;
	}
	
	// return opened status
	public boolean isOpened() {
		return _opened;
	}

	// close the document
	public synchronized void close() {
		_renderPending.set(false);
		_opened = false;
	}
	
	// allow derived class to asynchronously get page bitmap
	public abstract void getPageBitmapAsync(PdfPageBitmapRequest pageBitmapRequest);

	// allow derived class to synchronously get page bitmap
	public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pageBitmapRequest);
	
	// allow derived class to cancel a pending get page bitmap request
	public abstract void cancelGetPageBitmap();

	// returns the pdf file path
	public String getFilePath() {
		return _filePath;
	}

	// called by derived class to notify when bitmap request is completed
	public void onPageBitmapReady(int request, int pageId, Bitmap bmp, Rect rect) {
		// Clears the pending flag first, so a sink may start the next render from inside its
		// callback.
		_renderPending.set(false);
		List<IPdfDocumentAdviseSink> sinkList;
		synchronized (this) {
			// copy the list to avoid iteration over the original list
			// while the original list is being modified
			sinkList = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
		}
		// let all listeners know about the bitmap ready
		for (IPdfDocumentAdviseSink sink : sinkList)
			sink.onPageBitmapReady(request, pageId, bmp, rect);
	}
}
