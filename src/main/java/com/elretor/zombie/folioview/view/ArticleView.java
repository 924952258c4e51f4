/*
 * Keeps the last scaling values it received and passes every scaling call on to its children that
 * take scaling, so content added later starts at the folio's current scale rather than at the
 * defaults.
 */
package com.elretor.zombie.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elretor.zombie.content.IScalableContent;

/**
 * One article's slot in the folio: holds its placeholder or its content, sized to the slot, and
 * hands the folio's scaling on to it.
 */
public class ArticleView extends FrameLayout implements IScalableContent {

    /**
     * These start as unscaled with no window until the folio sends its first scaling; a child
     * added before then gets these values.
     */
    private float _anchorScale = 1f;
    private float _scale = 1f;
    private Rect _window = null;

    public ArticleView(Context context) {
        super(context);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // A new child is forced to its full size at once, because the forceSizeUpdate flag of
        // earlier calls is not stored.
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(_anchorScale, _scale, _window, true);
        }
    }

    @Override
    public void setScalingFactor(float baseScalingFactor, float scalingFactor, Rect window, boolean forceSizeUpdate) {
        _anchorScale = baseScalingFactor;
        _scale = scalingFactor;
        _window = window;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(baseScalingFactor, scalingFactor, window, forceSizeUpdate);
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewportRectRelativeToWindow, boolean forceSizeUpdate) {
        // Only the window changes here; _anchorScale and _scale keep their values for children
        // added later.
        _window = viewportRectRelativeToWindow;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(viewportRectRelativeToWindow, forceSizeUpdate);
            }
        }
    }
}
