/*
 * Runs each touch event through a scale detector and, unless a two-finger scale is in progress,
 * through Android's base gesture detector, with both reporting to one listener. Callers read two
 * flags it keeps: whether a touch sequence is being handled, and whether scaling occurred. The
 * scaling flag stays set until 100 ms after ACTION_UP or until the next ACTION_DOWN.
 */
package com.elretor.zombie.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewGestureDetector extends GestureDetector {

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; the setter can also overwrite
     * it.
     */
    private boolean _dpsHandlingPointer = false;
    private boolean _isScaling = false;
    private FolioViewScaleGestureDetector _scaleGestureDetector;
    private FolioViewGestureListener _gestureListener;
    // Shared so that a reset posted on ACTION_UP can be cancelled on the next ACTION_DOWN.
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private Runnable _resetIsScaling = new Runnable() {
        @Override
        public void run() {
            _isScaling = false;
        }
    };

    @Inject
    public FolioViewGestureDetector(Context context, FolioViewGestureListener listener) {
        super(context, listener);
        if (listener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }

        // With long press off, holding a finger still never reaches the listener's onLongPress.
        setIsLongpressEnabled(false);

        _gestureListener = listener;
        _scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean retVal = false;
        _scaleGestureDetector.onTouchEvent(ev);
        // With two pointers during an active scale, the base detector is skipped and scaling is
        // recorded; with three pointers, or with no scale in progress, the event passes through.
        if (!(_scaleGestureDetector.isInProgress() && ev.getPointerCount() == 2)) {
            retVal |= super.onTouchEvent(ev);
        } else
            _isScaling = true;

        final int action = ev.getActionMasked();

        final Handler handler = _handler;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                _dpsHandlingPointer = true;
                _isScaling = false;
                handler.removeCallbacks(_resetIsScaling);
                break;
            case MotionEvent.ACTION_CANCEL:
                _dpsHandlingPointer = false;
                break;
            case MotionEvent.ACTION_UP:
                retVal |= _gestureListener.onUp(ev);
                _dpsHandlingPointer = false;
                // Keeps isScaling true for 100 ms after lift-off, so a check made right after the
                // up event still reports the pinch; the next ACTION_DOWN cancels this post.
                handler.postDelayed(_resetIsScaling, 100);
            default:
                break;
        }

        return retVal;
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean dpsHandlingPointer) {
        this._dpsHandlingPointer = dpsHandlingPointer;
    }

    public boolean isScaling() {
        return _isScaling;
    }

}
