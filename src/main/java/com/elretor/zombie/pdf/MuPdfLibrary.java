package com.elretor.zombie.pdf;

import android.content.Context;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary
{
	private static MuPdfWorkerThread _workerThread = null;

    @Inject
    static BitmapPool _bitmapPool;

	/**
	 * Blocks the constructing thread until the worker thread has its handler; otherwise early
	 * posts would be dropped with a logged error.
	 */
	public MuPdfLibrary(Context context)
	{
		super(context);
		// don't need to set up the Tetra PDF library
		_initialized = true;
		Object readySignal = new Object();
		// The worker thread is static, so each new library replaces the thread used by all
		// postToWorkerThread calls.
		_workerThread = new MuPdfWorkerThread(readySignal);
		_workerThread.start();

		// Block creating MuPdfLibrary until the worker thread is ready.
		// The worker thread is not necessarily the same thread as the thread
		// that creates the PdfLibrary, so we need its handler.
		synchronized (readySignal)
		{
			try
			{
				// The loop guards against spurious wakeups and against the notify coming before
				// wait starts.
				while (!_workerThread.isReady())
				{
					readySignal.wait();
				}
			}
			catch (InterruptedException ignore)
			{
			}
		}
	}

	@Override
	public synchronized MuPdfDocument newPdfDocument(String pdfFilePath)
	{
		MuPdfDocument newPdfDoc = null;

		// check if it is valid
		if (pdfFilePath != null && !pdfFilePath.isEmpty())
		{
			newPdfDoc = (MuPdfDocument) _pdfDocMap.get(pdfFilePath);
			if (newPdfDoc == null)
			{
				DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", pdfFilePath);

				newPdfDoc = new MuPdfDocument(this, _bitmapPool, pdfFilePath);

				// add it to our list of documents
				_pdfDocMap.put(pdfFilePath, newPdfDoc);
			}

			newPdfDoc.AddRef();
		}
		else
		{
			// Null or empty paths are rejected with an exception instead of returning null.
			throw new IllegalArgumentException("PDF filePath argument is invalid.");
		}

		return newPdfDoc;
	}

	/**
	 * Post a runnable to the worker thread. All long running, blocking and
	 * thread unsafe operations must be done on the worker thread.
	 */
	@Override
	public void postToWorkerThread(Runnable runnable)
	{
		_workerThread.post(runnable);
	}

}
