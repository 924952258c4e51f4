package com.elretor.zombie.pdf;

import android.content.Context;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PdfLibrary manages the pdf documents, pdf rendering, and all the library
 * interfaces
 */
public abstract class PdfLibrary {
	/**
	 * Static state is shared by every library instance; building a new library replaces the
	 * document map.
	 */
	protected static boolean _initialized = false;

	protected static Context _appContext = null;
	protected static PdfDocument _currentPdf = null;
	// using a map of files seems to be easier for repeated page access to
	// avoid reopening
	protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

	public PdfLibrary(Context appContext) {
		if (appContext != null) {
			_appContext = appContext;

			// initialize Pdf document map
			_pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
		} else {
			throw new NullPointerException("context was null");
		}
	}

	/**
	 * Closes the document and removes it from the map only when its last reference is released;
	 * null is ignored.
	 */
	public synchronized void releasePdfDocument(PdfDocument pdfDoc){
		if (!_initialized || pdfDoc == null)
			return;
		
		if (pdfDoc.Release() == 0) 
		{
			DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDoc.getFilePath());
			
			// ensure it is closed
			pdfDoc.close();

			// remove it from our list
			_pdfDocMap.remove(pdfDoc.getFilePath());
		}
	}
	
	/**
	 * Holds one extra reference on the most recently rendered document; the previous holder's
	 * reference is released first, which may close it.
	 */
	public synchronized void onGetPageBitmap(PdfDocument pdfDoc)
	{
		DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath());
		
		// release the previous pdf doc
		releasePdfDocument(_currentPdf);
		
		// update with the current pdf that the client is working on
		_currentPdf = pdfDoc;
		_currentPdf.AddRef();
	}
	
	/**
	 * The current document is released first; anything still left in the map had unbalanced
	 * references and is force-closed.
	 */
	public synchronized void releaseResources(){

		if (_initialized) {
			// release the current pdf doc
			releasePdfDocument(_currentPdf);
			_currentPdf = null;
			
			// close all pdf docs and return to the pools
			if (!_pdfDocMap.isEmpty()) {
				// this should never happen as the client should always
				// release the pdf document after use;
				// log a warning here for possible bugs
				DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());
				
				// close all remaining document
				Iterator<Map.Entry<String, PdfDocument>> iter = _pdfDocMap.entrySet().iterator();
				while(iter.hasNext())
				{
					PdfDocument pdfDoc = iter.next().getValue();
					pdfDoc.close();
				}
				_pdfDocMap.clear();
			}
		}

	}

	public abstract PdfDocument newPdfDocument(String pdfFilePath);
	
	/**
	 * Post a runnable to the worker thread. All long running, blocking and
	 * thread unsafe operations must be done on the worker thread.
	 */
	public abstract void postToWorkerThread(Runnable runnable);
	
	public PdfDocument getCurrentPdf()
	{
		return _currentPdf;	
	}
}
