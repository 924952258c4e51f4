// Stand-in for the Reader ("Tetra") PDF engine's ARViewer: owns the engine's worker thread, where
// documents are opened, rendered and closed.
package com.adobe.reader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.elretor.zombie.pdf.TetraPdfLibrary;

public class ARViewer {
    private final Handler _worker;

    public ARViewer(Context context, TetraPdfLibrary library) {
        final HandlerThread thread = new HandlerThread("ARViewer worker");
        thread.start();
        _worker = new Handler(thread.getLooper());
    }

    public void postToWorkerThread(Runnable runnable) {
        _worker.post(runnable);
    }

    /**
     * Drops cached pages of the view (all views when null). Pages are not cached by this stand-in.
     */
    public void trimCache(ARDocViewManager docViewManager) {
    }
}
