package com.elretor.zombie.folioview.gesture;

/**
 * A view that takes part in the folio's central gesture handling: FolioViewGestureListener finds it
 * under the pointer and sends it down, scroll, fling and up events through this listener.
 */
public interface HasOnGestureListener {
    /**
     * May return null; the view then takes no part in the gesture.
     */
    OnGestureListener getOnGestureListener();
}
