/*
 * Gives the app one entry point to a PDF engine: getPdfLibrary returns the MuPdfLibrary or the
 * TetraPdfLibrary instance, depending on PdfUtils.enableMuPDF. Each instance sits in its own
 * holder class, so it is built only when first reached, and an engine that is never chosen is
 * never created. The constructor also builds a task scheduler over the injected
 * BackgroundExecutor.
 */
package com.elretor.zombie.pdf;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.utils.PdfUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager
{
    @Inject
    BackgroundExecutor _backgroundExecutor;

    PrioritizedTaskScheduler<Integer> _taskScheduler;

    /**
     * Default Constructor
     */
    @Inject
    public PdfManager(BackgroundExecutor backgroundExecutor)
    {
        // Field injection runs only after this constructor, so the executor comes in here.
        this._backgroundExecutor = backgroundExecutor;
        this._taskScheduler = new PrioritizedTaskScheduler<Integer>(this._backgroundExecutor, 1);
    };

    public PdfLibrary getPdfLibrary()
    {
        // The flag is read on every call; JVM class initialization builds each holder's instance
        // once, thread-safely, on first access.
        return PdfUtils.enableMuPDF ? MuPdfLibraryHolder.muPdfLibraryInstance : TetraPdfLibraryHolder.tetraPdfLibraryInstance;
    }

    private static class MuPdfLibraryHolder
    {
        /**
         * Creating this starts the worker thread and blocks until that thread is ready.
         */
        public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
    }

    private static class TetraPdfLibraryHolder
    {
        public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
    }
}
