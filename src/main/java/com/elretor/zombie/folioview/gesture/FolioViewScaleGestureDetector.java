package com.elretor.zombie.folioview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Pinch detector of the folio view, reporting to the central gesture listener. Double taps are
 * handled by the tap listeners, so the one-finger quick scale (double tap and drag) is off.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector {

    public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener listener) {
        // Pinch callbacks go to the central listener, which passes them to the view chosen at
        // scale begin.
        super(context, listener);
        setQuickScaleEnabled(false);
    }
}
