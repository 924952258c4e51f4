package com.elretor.zombie.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Hosts the folio's scroll view, centred. Reports its size once it is known, since the folio
 * layout depends on it.
 */
public class FolioView extends FrameLayout {

    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    private OnSizeChangedListener _onSizeChangedListener = null;

    public FolioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    /**
     * The listener adds and lays out views, which must not happen inside this layout pass, so it
     * runs from a post.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped. Each real change posts its own call with the size captured at
        // that moment, so the listener may run several times.
        if (w > 0 && h > 0 && _onSizeChangedListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    _onSizeChangedListener.onSizeChanged(w, h);
                }
            });
        }
    }
}
