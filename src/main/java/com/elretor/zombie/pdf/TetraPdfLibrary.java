/*
 * Adapts the native Reader engine to the PdfLibrary contract. The constructor loads the shared
 * library from the app's data directory and, only if that succeeds, initializes the engine and
 * creates a viewer. newPdfDocument hands out one reference-counted document per file path, and
 * releaseResources clears base state, the viewer cache and the bitmap pool.
 */
package com.elretor.zombie.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

public class TetraPdfLibrary extends PdfLibrary {
	/**
	 * Static, so every instance shares it. It stays null when native init fails, which turns
	 * postToWorkerThread and trimCache into no-ops.
	 */
	private static ARViewer _arViewer = null;

	public TetraPdfLibrary(Context appContext) {
		super(appContext);

		String libraryPath = appContext.getApplicationInfo().dataDir
				+ "/lib/libAdobeReader.so";
		_initialized = JNIInitializer.ensureInit(libraryPath);

		if (_initialized) {
			ARApp.init(_appContext);

			_arViewer = new ARViewer(_appContext, this);
		} else {
			DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
		}
	}

	@Override
	public synchronized PdfDocument newPdfDocument(String filePath) {
		if (filePath == null || filePath.isEmpty())
			throw new IllegalArgumentException("PDF filePath argument is invalid.");

		// A failed native load yields null rather than an exception; the argument check above
		// still throws first.
		if (!_initialized)
			return null;

		ARApp.getBitmapPool().onNewPDFDocument();

		// A path already in the map returns the cached document. Every call, new or cached, adds
		// one reference, so three calls for one path give one object whose count has grown by
		// three.
		PdfDocument pdfDoc = _pdfDocMap.get(filePath);
		if (pdfDoc == null) {
			DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
			pdfDoc = new TetraPdfDocument(this, filePath);
			_pdfDocMap.put(filePath, pdfDoc);
		}

		pdfDoc.AddRef();

		return pdfDoc;
	}

	@Override
	public void postToWorkerThread(Runnable r) {
		if (_arViewer != null) {
			_arViewer.postToWorkerThread(r);
		}
	}

	@Override
	public synchronized void releaseResources() {
		super.releaseResources();
		trimCache(null);
		ARApp.getBitmapPool().releaseResource();
	}

	public synchronized void trimCache(ARDocViewManager docViewManager) {
		if (_arViewer != null) {
			_arViewer.trimCache(docViewManager);
		}
	}

}
