/*
 * Keeps a scroll offset and a zoom over one inner ContentView, and drives both from the gesture
 * callbacks it hands to the central listener. A drag moves the offset through canScroll and
 * doScroll and marks it for settling. Up, cancel, a snapping fling, the end of a pinch and a
 * double tap call settle, which clamps the offset and, with snapping at or below the default zoom,
 * rounds it onto a chunk, animating through the shared OverScroller and the _animation runnable.
 * Every scale change goes through applyScale, which rescales the children, lays the content out
 * again and moves the offset so the focus point stays put.
 */
package com.elretor.zombie.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.content.IScalableContent;
import com.elretor.zombie.folioview.gesture.HasOnDoubleTapListener;
import com.elretor.zombie.folioview.gesture.HasOnGestureListener;
import com.elretor.zombie.folioview.gesture.OnGestureListener;
import com.elretor.zombie.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Scrolls and scales one content view in two dimensions. The content is measured in unscaled
 * units: children are placed from their RelativeLayout.LayoutParams margins and sizes times the
 * current scale, and the scrollable extent is chunk size times chunk count. The scale is the one
 * handed down through IScalableContent times this view's own zoom, which pinches and double taps
 * change within the scaling limits. With snapping, a drag settles on the nearest chunk and a fling
 * moves one chunk on, which pages the folio article by article. Gestures come from the central
 * FolioViewGestureListener.
 */
public class ScrollView2D extends FrameLayout implements IScalableContent, HasOnGestureListener,
        HasOnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    /** How a fling behaves at an edge: stops there, or runs past it and springs back. */
    public enum OverscrollType {
        NONE, ELASTIC
    }

    /** The axes on which the scroll position settles on whole chunks. */
    public enum SnappingType {
        NONE, HORIZONTAL_ONLY, VERTICAL_ONLY, BOTH
    }

    /** An edge of the viewport, for finding the chunk under it. */
    public enum ViewportRegion {
        LEFT, RIGHT, TOP, BOTTOM
    }

    public interface ScrollListener {
        void onScrollChanged(View scrolledView, int l, int t, int oldl, int oldt);
    }

    /** Gets the first chance at taps; returning true consumes them. */
    public interface ScrollView2DGestureListener {
        boolean onSingleTapConfirmed(MotionEvent event);

        boolean onDoubleTap(MotionEvent event);
    }

    private static final float DEFAULT_MAXIMUM_ZOOM = 3f;
    private static final int SNAP_DURATION_MS = 250;

    @Inject
    ScrollerFactory _scrollerFactory;

    /**
     * Shared by snaps (animateTo) and free flings; isFinished tells onDown and finishAnimation
     * whether an animation is still running.
     */
    private final OverScroller _scroller;
    private final ContentView _content;
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    private ScrollView2DGestureListener _gestureListener = null;

    private OverscrollType _horizontalOverscrollType = OverscrollType.ELASTIC;
    private SnappingType _snappingType = SnappingType.NONE;
    /**
     * Chunk sizes are in unscaled pixels. A size of zero makes contentWidth or contentHeight fall
     * back to the children's extent, and snap then returns the position unchanged on that axis.
     * The counts are floats, so the last chunk may be partial.
     */
    private int _chunkWidth = 0;
    private float _chunksX = 1f;
    private int _chunkHeight = 0;
    private float _chunksY = 1f;

    private boolean _scrollingEnabled = true;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;

    /** Scales handed down through IScalableContent; the view's own zoom multiplies the second. */
    private float _anchorScale = 1f;
    private float _baseScale = 1f;
    private float _zoom = 1f;
    /**
     * zoomTo keeps _zoom within the minimum and maximum. _defaultZoom is also the threshold above
     * which snapping is off, so zoomed content scrolls freely.
     */
    private float _minZoom = 1f;
    private float _maxZoom = DEFAULT_MAXIMUM_ZOOM;
    private float _defaultZoom = 1f;

    /**
     * Set by a drag or by catching a running animation, and cleared by settle; _flung keeps onUp
     * from settling again after a fling has already taken over.
     */
    private boolean _needsSettle = false;
    private boolean _flung = false;
    private final int[] _location = new int[2];

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection has to come first, because _scrollerFactory is null until then.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _scroller = _scrollerFactory.createOverScroller(context);
        _content = new ContentView(context);
        // Calls FrameLayout's addView directly, so the content is the only direct child; the
        // override below routes every other child into it.
        super.addView(_content, -1, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    // === Configuration ========================================================

    public void addScrollListener(ScrollListener listener) {
        _scrollListeners.add(listener);
    }

    public void setGestureListener(ScrollView2DGestureListener listener) {
        _gestureListener = listener;
    }

    public void setHorizontalOverscrollType(OverscrollType type) {
        _horizontalOverscrollType = type;
    }

    public void setScrollingEnabled(boolean enabled) {
        _scrollingEnabled = enabled;
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    /**
     * Sets the scrollable extent: chunksX chunks of chunkWidth across and chunksY of chunkHeight
     * down, in unscaled units, and on which axes the position snaps to chunks.
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float chunksX,
            int chunkHeight, float chunksY) {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _chunksX = chunksX;
        _chunkHeight = chunkHeight;
        _chunksY = chunksY;
        // Chunk sizes and counts feed ContentView's measure, so a new layout pass is requested.
        _content.requestLayout();
    }

    /**
     * Zoom limits relative to the scale handed down; with applyNow the zoom goes to the default.
     */
    public void setScalingLimits(float minimum, float maximum, float defaultZoom, boolean applyNow) {
        _minZoom = minimum;
        _maxZoom = maximum;
        _defaultZoom = defaultZoom;
        if (applyNow) {
            // A focus of (0, 0) keeps the content's top-left corner fixed while the offset scales
            // by the ratio of the old and new scales.
            zoomTo(defaultZoom, 0, 0, true);
        }
    }

    public void setScaleToDefault() {
        zoomTo(_defaultZoom, 0, 0, true);
    }

    public View getContentView() {
        return _content;
    }

    // === Positions ===========================================================

    /**
     * Scrolls to an unscaled position; the current scale is applied here.
     */
    public void scrollToScaledPosition(int x, int y) {
        float scale = getScale();
        // Example: at base scale 2 and zoom 1.5, x = 100 becomes offset 300, which is then clamped
        // to the maximum.
        scrollTo(clampX(Math.round(x * scale)), clampY(Math.round(y * scale)));
    }

    /**
     * The index of the chunk under the given edge of the viewport.
     */
    public int getChunkIndex(ViewportRegion region) {
        boolean horizontal = region == ViewportRegion.LEFT || region == ViewportRegion.RIGHT;
        float chunk = (horizontal ? _chunkWidth : _chunkHeight) * getScale();
        float count = horizontal ? _chunksX : _chunksY;
        if (chunk <= 0) {
            return 0;
        }
        int position;
        switch (region) {
            case LEFT: position = getScrollX(); break;
            // The -1 keeps an exactly aligned page from counting the next one. Example: chunk 1000
            // at scale 1, view width 1000, scroll x 1500: LEFT gives 1 and RIGHT gives floor(2499
            // / 1000) = 2.
            case RIGHT: position = getScrollX() + viewWidth() - 1; break;
            case TOP: position = getScrollY(); break;
            default: position = getScrollY() + viewHeight() - 1; break;
        }
        // With 2.5 chunks the last index is ceil(2.5) - 1 = 2; any position past it is clamped to
        // that index.
        int last = Math.max(0, (int) Math.ceil(count) - 1);
        return Math.max(0, Math.min(last, (int) Math.floor(position / chunk)));
    }

    /**
     * Ends a running fling or snap at its final position.
     */
    public void finishAnimation() {
        if (!_scroller.isFinished()) {
            // Aborting moves the scroller to its final values, so the offset is set to them, and
            // the removed frame callback can no longer move it.
            _scroller.abortAnimation();
            removeCallbacks(_animation);
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            onSettled();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (ScrollListener listener : _scrollListeners) {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    private float getScale() {
        return _baseScale * _zoom;
    }

    private int viewWidth() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Before the first layout the width is 0, so a fixed layout-params width is used instead;
        // MATCH_PARENT or WRAP_CONTENT are negative and count as 0.
        return getWidth() > 0 || lp == null ? getWidth() : Math.max(0, lp.width);
    }

    private int viewHeight() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        return getHeight() > 0 || lp == null ? getHeight() : Math.max(0, lp.height);
    }

    private int contentWidth() {
        // Example: chunk width 768, 3 chunks and scale 1.5 give 3456 pixels.
        return _chunkWidth > 0 ? Math.round(_chunkWidth * _chunksX * getScale()) : _content.extent(true);
    }

    private int contentHeight() {
        return _chunkHeight > 0 ? Math.round(_chunkHeight * _chunksY * getScale()) : _content.extent(false);
    }

    private int maxScrollX() {
        // Never negative, so content smaller than the view stays at offset 0.
        return Math.max(0, contentWidth() - viewWidth());
    }

    private int maxScrollY() {
        return Math.max(0, contentHeight() - viewHeight());
    }

    private int clampX(int x) {
        return Math.max(0, Math.min(maxScrollX(), x));
    }

    private int clampY(int y) {
        return Math.max(0, Math.min(maxScrollY(), y));
    }

    // === Settling ============================================================

    private final Runnable _animation = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset returns false once the animation is over, which ends the frame
            // loop and reports the rest position.
            if (_scroller.computeScrollOffset()) {
                scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
                postOnAnimation(this);
            } else {
                onSettled();
            }
        }
    };

    private void animateTo(int x, int y) {
        _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), SNAP_DURATION_MS);
        // Removing before posting keeps a single frame loop running when a new snap starts in the
        // middle of an animation.
        removeCallbacks(_animation);
        postOnAnimation(_animation);
    }

    /**
     * Moves back inside the content and, when snapping at the default zoom, onto a chunk: the
     * nearest one, or for a direction of 1 / -1 the next / this one.
     */
    private void settle(int directionX, int directionY) {
        _needsSettle = false;
        // Snapping only applies at or below the default zoom, so a zoomed-in page can rest between
        // chunk boundaries.
        boolean snaps = _snappingType != SnappingType.NONE && _zoom <= _defaultZoom;
        int x = clampX(getScrollX());
        int y = clampY(getScrollY());
        if (snaps && _snappingType != SnappingType.VERTICAL_ONLY) {
            // The snapped position is clamped, so with a partial last chunk the end of the content
            // takes precedence over the chunk boundary.
            x = clampX(snap(getScrollX(), _chunkWidth * getScale(), directionX));
        }
        if (snaps && _snappingType != SnappingType.HORIZONTAL_ONLY) {
            y = clampY(snap(getScrollY(), _chunkHeight * getScale(), directionY));
        }
        // When nothing has to move, no animation is started, but onSettled still runs.
        if (x != getScrollX() || y != getScrollY()) {
            animateTo(x, y);
        } else {
            onSettled();
        }
    }

    private static int snap(int position, float chunk, int direction) {
        if (chunk <= 0) {
            return position;
        }
        // Example with chunk 1000 and position 1400: direction 0 rounds to index 1 (1000);
        // direction 1 gives floor 1 + 1 = 2 (2000); direction -1 gives 1 (1000), the chunk the
        // position is in.
        int index = direction == 0 ? Math.round(position / chunk)
                : (int) Math.floor(position / chunk) + (direction > 0 ? 1 : 0);
        return Math.round(index * chunk);
    }

    /**
     * At rest: zoomed content learns which part of it is visible, so it can render that part
     * sharply.
     */
    private void onSettled() {
        // At the anchor scale no viewport is sent to the children.
        if (getScale() != _anchorScale) {
            forwardViewport(false);
        }
    }

    private void forwardViewport(boolean force) {
        for (int i = 0; i < _content.getChildCount(); i++) {
            View child = _content.getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(childViewport(child), force);
            }
        }
    }

    /** The visible part of the viewport in the child's own coordinates. */
    private Rect childViewport(View child) {
        // childLeft and childTop are already scaled, so the rectangle is in scaled pixels relative
        // to the child's top-left corner.
        int left = getScrollX() - _content.childLeft(child);
        int top = getScrollY() - _content.childTop(child);
        return new Rect(left, top, left + viewWidth(), top + viewHeight());
    }

    // === Scaling =============================================================

    @Override
    public void setScalingFactor(float baseScalingFactor, float scalingFactor, Rect window, boolean forceSizeUpdate) {
        // The old scale is read before the fields change, so applyScale can keep the offset
        // proportional.
        float old = getScale();
        _anchorScale = baseScalingFactor;
        _baseScale = scalingFactor;
        applyScale(old, 0, 0, forceSizeUpdate);
    }

    @Override
    public void setViewportWhenScaled(Rect viewportRectRelativeToWindow, boolean forceSizeUpdate) {
        forwardViewport(forceSizeUpdate);
    }

    /**
     * Zooms keeping the content under (focusX, focusY), in view coordinates, in place.
     */
    private void zoomTo(float zoom, float focusX, float focusY, boolean ended) {
        float old = getScale();
        // Example: zoom 5 with limits 1 to 3 becomes 3.
        _zoom = Math.max(_minZoom, Math.min(_maxZoom, zoom));
        applyScale(old, focusX, focusY, ended);
    }

    private void applyScale(float oldScale, float focusX, float focusY, boolean ended) {
        float scale = getScale();
        for (int i = 0; i < _content.getChildCount(); i++) {
            View child = _content.getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(_anchorScale, scale, childViewport(child), ended);
            }
        }
        _content.requestLayout();
        // The oldScale > 0 guard avoids dividing by zero. Example: scroll x 100, focus x 200,
        // scale 1 going to 2: (100 + 200) * 2 - 200 = 400, so content point 300, now at 600, stays
        // under the focus.
        if (oldScale > 0 && oldScale != scale) {
            float ratio = scale / oldScale;
            scrollTo(clampX(Math.round((getScrollX() + focusX) * ratio - focusX)),
                    clampY(Math.round((getScrollY() + focusY) * ratio - focusY)));
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (!_scalingEnabled) {
            return false;
        }
        // A running snap or fling is ended first, so the pinch starts from an offset that is not
        // moving.
        finishAnimation();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The central listener's events are in screen coordinates, so the detector's focus is made
        // relative to this view.
        getLocationOnScreen(_location);
        // forceSizeUpdate is false during the pinch; only the final zoomTo in onScaleEnd passes
        // true.
        zoomTo(_zoom * detector.getScaleFactor(), detector.getFocusX() - _location[0],
                detector.getFocusY() - _location[1], false);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Applies the current zoom again with forceSizeUpdate true, without moving the offset
        // because the scale is unchanged, then settles onto the bounds and a chunk.
        zoomTo(_zoom, 0, 0, true);
        settle(0, 0);
    }

    // === Gestures ============================================================

    @Override
    public OnGestureListener getOnGestureListener() {
        return _listener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _listener;
    }

    private final OnGestureListener.SimpleOnGestureListener _listener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Reset on each down, so only a fling within this gesture stops the settle on up.
            _flung = false;
            if (!_scroller.isFinished()) {
                // Catching a moving view stops it where it is; the up settles it again.
                _scroller.forceFinished(true);
                removeCallbacks(_animation);
                _needsSettle = true;
            }
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            if (!_scrollingEnabled) {
                return null;
            }
            // Returning null when the clamped position does not move lets the central listener
            // offer the whole delta to outer listeners, for example so the folio pages past an
            // article's edge.
            int x = clampX(getScrollX() + delta.x);
            int y = clampY(getScrollY() + delta.y);
            if (x == getScrollX() && y == getScrollY()) {
                return null;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta = new Vector2D(delta);
            // Example: at scroll x 900 with a maximum of 1000, a delta of 250 consumes 100 and
            // leaves 150 for outer listeners.
            descriptor.consumed = new Vector2D(x - getScrollX(), y - getScrollY());
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D pointerCurrent, Vector2D pointerOrigin, ScrollDescriptor descriptor) {
            // canScroll has already clamped the consumed amount, so this can never scroll past the
            // content.
            scrollBy(descriptor.consumed.x, descriptor.consumed.y);
            _needsSettle = true;
            return descriptor.consumed;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!_scrollingEnabled) {
                return false;
            }
            _flung = true;
            if (_snappingType != SnappingType.NONE && _zoom <= _defaultZoom) {
                // Paging goes one chunk on along the fling's main axis.
                boolean horizontal = Math.abs(velocityX) > Math.abs(velocityY);
                // A leftward swipe has negative velocity and moves to the next chunk. Example:
                // velocityX -2000 and velocityY 300 give directions (1, 0).
                settle(horizontal ? (velocityX < 0 ? 1 : -1) : 0, horizontal ? 0 : (velocityY < 0 ? 1 : -1));
            } else {
                _needsSettle = false;
                int maxX = maxScrollX();
                // Elastic overscroll lets the fling run an eighth of the view width past a
                // horizontal edge, but only when there is horizontal room to scroll.
                int overX = _horizontalOverscrollType == OverscrollType.ELASTIC && maxX > 0 ? viewWidth() / 8 : 0;
                // Velocities are negated because a finger moving right scrolls the content towards
                // smaller offsets.
                _scroller.fling(getScrollX(), getScrollY(), -Math.round(velocityX), -Math.round(velocityY),
                        0, maxX, 0, maxScrollY(), overX, 0);
                removeCallbacks(_animation);
                postOnAnimation(_animation);
            }
            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            if (!_flung && _needsSettle) {
                settle(0, 0);
            }
            // Returns false, so the up never counts as taken by this view.
            return false;
        }

        @Override
        public void onCancel() {
            if (_needsSettle) {
                settle(0, 0);
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps go only to the ScrollView2DGestureListener; without one they stay unconsumed,
            // and the central listener can then toggle the HUD.
            return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
                return true;
            }
            if (!_doubletapEnabled || !_scalingEnabled) {
                return false;
            }
            // Toggles between the default zoom and the maximum around the tap.
            getLocationOnScreen(_location);
            // Above the default zoom a double tap goes back to the default; at or below it, it
            // zooms to the maximum around the tap.
            zoomTo(_zoom > _defaultZoom ? _defaultZoom : _maxZoom, e.getX() - _location[0], e.getY() - _location[1], true);
            settle(0, 0);
            return true;
        }
    };

    // === Layout ==============================================================

    /**
     * Children go into the content view, which is scaled and scrolled.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child == _content) {
            super.addView(child, index, params);
            return;
        }
        _content.addView(child, index, params);
        // A new child gets the current scale and its viewport at once, with forceSizeUpdate set to
        // true.
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(_anchorScale, getScale(), childViewport(child), true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        // The content is measured without constraints, because its own onMeasure sizes it from the
        // chunks or the children's extent, which may be larger than this view.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        _content.measure(unspecified, unspecified);
    }

    /** A position set before the size was known is brought back inside the content. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scrollTo(clampX(getScrollX()), clampY(getScrollY()));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The content always sits at (0, 0); scrolling is done by this view's scroll offset, not
        // by moving the content.
        _content.layout(0, 0, _content.getMeasuredWidth(), _content.getMeasuredHeight());
    }

    /**
     * Lays children out from their unscaled margins and sizes times the scale; a child without a
     * fixed size fills the content.
     */
    private class ContentView extends ViewGroup {
        ContentView(Context context) {
            super(context);
        }

        int childLeft(View child) {
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Only MarginLayoutParams give a position; any other params put the child at the
            // origin.
            return lp instanceof MarginLayoutParams ? Math.round(((MarginLayoutParams) lp).leftMargin * getScale()) : 0;
        }

        int childTop(View child) {
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            return lp instanceof MarginLayoutParams ? Math.round(((MarginLayoutParams) lp).topMargin * getScale()) : 0;
        }

        private int childSize(View child, boolean horizontal) {
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int size = horizontal ? lp.width : lp.height;
            // MATCH_PARENT and WRAP_CONTENT are negative, so such a child takes the full content
            // size.
            if (size < 0) {
                return horizontal ? contentWidth() : contentHeight();
            }
            return Math.round(size * getScale());
        }

        /** The extent of the fixed-size children, for content without chunk dimensions. */
        int extent(boolean horizontal) {
            // The view size is the lower bound, so content without chunks is never smaller than
            // the viewport.
            int extent = horizontal ? viewWidth() : viewHeight();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                // Children that fill the content are skipped: their size comes from contentWidth
                // or contentHeight, which would call this method again.
                if ((horizontal ? lp.width : lp.height) >= 0) {
                    extent = Math.max(extent, (horizontal ? childLeft(child) : childTop(child)) + childSize(child, horizontal));
                }
            }
            return extent;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(childSize(child, true), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childSize(child, false), MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(contentWidth(), contentHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // GONE children are measured but not laid out.
                if (child.getVisibility() != GONE) {
                    int left = childLeft(child);
                    int top = childTop(child);
                    child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                }
            }
        }
    }
}
