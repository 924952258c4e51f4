package com.elretor.zombie.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view that FolioViewGestureListener offers single and double taps to.
 */
public interface HasOnDoubleTapListener {
    /**
     * May return null; the view then takes no taps.
     */
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
