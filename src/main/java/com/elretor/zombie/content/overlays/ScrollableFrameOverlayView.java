/*
 * Shows a frame overlay as a viewport onto child overlays that sit in an unscaled content space
 * and scroll on the axes the overlay allows. Children are created on the first onInView, onNear or
 * onFar call. After that, every lifecycle call to the frame is passed on to each child, and the
 * frame's ready state follows the children. The scroll position is kept in unscaled units and
 * converted to pixels with the current scaling factor wherever it is used: scrolling, scroll
 * ranges, measuring and layout. Scroll gestures run in two steps: canScroll asks how much the
 * frame can take without moving it, and doScroll then applies that amount. Children keep their
 * data in a map on the frame, so it outlives their views.
 */
package com.elretor.zombie.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.analytics.overlays.ITrackableOverlay;
import com.elretor.zombie.analytics.overlays.OverlayStartTracker;
import com.elretor.zombie.analytics.overlays.OverlayTracker;
import com.elretor.zombie.content.ContentReadyHandler;
import com.elretor.zombie.content.IContent;
import com.elretor.zombie.content.IScalableContent;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.content.overlays.binding.IBindableOverlayView;
import com.elretor.zombie.content.overlays.binding.OverlayBindingActionService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.IOverlayBinding;
import com.elretor.zombie.foliomodel.MatchOverlayBinding;
import com.elretor.zombie.foliomodel.OnEventOverlayBinding;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.foliomodel.ScrollableFrameOverlay;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.folioview.gesture.HasOnDoubleTapListener;
import com.elretor.zombie.folioview.gesture.HasOnGestureListener;
import com.elretor.zombie.folioview.gesture.OnGestureListener;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * View of a scrollable frame overlay: a viewport of the frame's bounds onto its child overlays,
 * which lie at their bounds within the scrollable bounds and scroll on the axes the overlay allows.
 * The frame keeps its children's data itself, so they keep their state while it lives.
 */
public class ScrollableFrameOverlayView extends ViewGroup implements IBindableOverlayView, IScalableContent,
        ITrackableOverlay, HasOnGestureListener, HasOnDoubleTapListener, IOverlayDataStore {

    /**
     * Filled by the injection call in the constructor, so they are null until that call has run.
     */
    @Inject OverlayFactory _overlayFactory;
    @Inject OverlayBindingActionService _bindingService;
    @Inject ThreadUtils _threadUtils;

    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    private final Orientation _orientation;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    /**
     * Holds only the child overlays for which the factory returned a view and bounds exist for
     * this orientation; it is empty until buildChildren runs.
     */
    private final List<IOverlayView> _children = new ArrayList<>();
    /**
     * Keyed by the child's Overlay model object and filled by children through
     * storeDataForOverlay.
     */
    private final Map<Overlay, Object> _childData = new HashMap<>();
    private final GestureListener _gestureListener = new GestureListener();

    /**
     * Makes buildChildren run its body once, even though onInView, onNear and onFar all call it.
     */
    private boolean _childrenBuilt = false;
    /**
     * The last scaling values received, kept so that children built later start at the same scale
     * as the frame.
     */
    private float _anchorScalingFactor = 1.0f;
    private float _scalingFactor = 1.0f;
    /**
     * Stays null until setScalingFactor or setViewportWhenScaled supplies a viewport.
     */
    private Rect _childViewport = null;
    /**
     * Scroll position in unscaled units, kept within the scroll range.
     */
    private float _scrollX;
    private float _scrollY;

    ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay overlay, Orientation orientation,
                               SignalFactory signalFactory) {
        super(context);
        // Must come before the lifecycle delegate is created below, because the delegate is given
        // the injected _bindingService.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.SCROLLABLE_FRAME);
        _eventSignal = signalFactory.createSignal();
        _propertyChangeSignal = signalFactory.createSignal();

        if (overlay.contentDescriptionForAutomation != null)
            setContentDescription(overlay.contentDescriptionForAutomation);
        // Indicators appear only on an axis that can actually scroll.
        setHorizontalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowHorizontalScroll);
        setVerticalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowVerticalScroll);
        // The scroll starts at the top-left of the content; at this point the scaling factor is
        // still 1, so the pixel scroll equals the unscaled one.
        Rect scrollable = scrollableBounds();
        _scrollX = scrollable.left;
        _scrollY = scrollable.top;
        applyScroll();

        // Auto start, immediately on the lifecycle thread, sends ENTERVIEW once per pass in view
        // and in focus.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, true, 0, null, null, signalFactory) {
            @Override
            public void onInView() {
                // Read before super.onInView(), which updates the state, so the view is tracked
                // only on the transition into IN_VIEW and not on repeated calls.
                boolean entering = getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW;
                super.onInView();
                // Builds the children first, so the loop below has children to forward the call
                // to.
                buildChildren();
                for (IOverlayView child : _children)
                    child.getLifecycleDelegate().onInView();
                if (entering)
                    _tracker.trackView();
            }

            @Override
            public void onNear(int order, WindowLocation location) {
                super.onNear(order, location);
                buildChildren();
                for (IOverlayView child : _children)
                    child.getLifecycleDelegate().onNear(order, location);
            }

            @Override
            public void onFar(int order, WindowLocation location) {
                super.onFar(order, location);
                buildChildren();
                for (IOverlayView child : _children)
                    child.getLifecycleDelegate().onFar(order, location);
            }

            // Does not build children, so the frame can go outside without ever creating them.
            @Override
            public void onOutside() {
                super.onOutside();
                for (IOverlayView child : _children)
                    child.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (IOverlayView child : _children)
                    child.getLifecycleDelegate().onExitFar();
                // Stops tracking on exit; onUnfocus below does the same.
                _tracker.trackStop();
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IOverlayView child : _children)
                    child.getLifecycleDelegate().onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IOverlayView child : _children)
                    child.getLifecycleDelegate().onUnfocus();
                _tracker.trackStop();
            }

            // Overrides the default auto-start behaviour with a single ENTERVIEW event sent
            // through the event signal.
            @Override
            public void onAutoStart() {
                dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
            }
        };
    }

    /**
     * Builds the children for this orientation on the first lifecycle call, placed at their
     * bounds; the frame is ready once every child is partly ready.
     */
    private void buildChildren() {
        if (_childrenBuilt)
            return;
        _childrenBuilt = true;
        // Only the child list for the frame's fixed orientation is built; rotation is not handled
        // here.
        List<Overlay> childOverlays = _orientation == Orientation.PORTRAIT
                ? _overlay.portraitChildren : _overlay.landscapeChildren;
        for (Overlay childOverlay : childOverlays) {
            IOverlayView child = _overlayFactory.contentForOverlay(getContext(), _article, childOverlay, this, _orientation);
            Rect bounds = _orientation == Orientation.PORTRAIT ? childOverlay.portraitBounds : childOverlay.landscapeBounds;
            // A child with no view or no bounds for this orientation is left out entirely, so it
            // is never laid out, scaled or given lifecycle calls.
            if (child == null || bounds == null)
                continue;
            _children.add(child);
            // The layout params carry the child's unscaled bounds: size as width and height,
            // position as margins. onMeasure and onLayout scale them and never use RelativeLayout
            // rules.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
            params.leftMargin = bounds.left;
            params.topMargin = bounds.top;
            View childView = child.getView();
            // Applied as a forced rescale so the new child matches the frame's current scale even
            // if that scale is 1.
            if (childView instanceof IScalableContent)
                ((IScalableContent) childView).setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
            addView(childView, params);
            // Makes the frame's tracker the parent of the child's tracker.
            if (childView instanceof ITrackableOverlay)
                ((ITrackableOverlay) childView).getTracker().setParent(_tracker);
            // Focus may have come before the first lifecycle call that built the children.
            if (_lifecycleDelegate.isFocused())
                child.getLifecycleDelegate().onFocus();
        }
        // Receives a copy of the children list. Showing content raises the frame to FULL and
        // hiding it drops the frame to NONE.
        new ContentReadyHandler(this, new ArrayList<IContent>(_children), new ContentReadyHandler.ContentReadyListener() {
            @Override
            public void onShowContent(Object token) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            @Override
            public void onHideContent(Object token) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);
    }

    // SCROLLING

    private Rect frameBounds() {
        Rect bounds = _orientation == Orientation.PORTRAIT ? _overlay.portraitBounds : _overlay.landscapeBounds;
        // Missing bounds give an empty Rect, so the frame measures as 0×0 and the scroll range
        // collapses to the content's start.
        return bounds == null ? new Rect() : bounds;
    }

    /**
     * The content's extent; without scrollable bounds, the frame's own size.
     */
    private Rect scrollableBounds() {
        Rect bounds = _orientation == Orientation.PORTRAIT ? _overlay.portraitScrollableBounds : _overlay.landscapeScrollableBounds;
        // For example, a 300×200 frame without scrollable bounds gives Rect(0, 0, 300, 200), so
        // the scroll range is 0 on both axes.
        return bounds != null ? bounds : new Rect(0, 0, frameBounds().width(), frameBounds().height());
    }

    private static float clamp(float value, float min, float max) {
        // The upper bound is raised to min when max is below it, so content smaller than the frame
        // pins the value to min. For example, min 0 and max -100 give 0 for any value.
        return Math.max(min, Math.min(Math.max(min, max), value));
    }

    /**
     * Moves the content by a scroll amount in pixels (positive shows what lies right or below), as
     * far as the allowed axes and the scroll range let it; returns the amount taken.
     */
    private OnGestureListener.Vector2D scrollContentBy(int dx, int dy, boolean apply) {
        Rect scrollable = scrollableBounds();
        Rect frame = frameBounds();
        // dx is in pixels and is divided by the scale to get unscaled units. With scale 2,
        // _scrollX 10, dx 30, a 0..500 content and a 300-wide frame: 10 + 15 = 25, inside the
        // range 0..200.
        float x = _overlay.allowHorizontalScroll
                ? clamp(_scrollX + dx / _scalingFactor, scrollable.left, scrollable.right - frame.width()) : _scrollX;
        float y = _overlay.allowVerticalScroll
                ? clamp(_scrollY + dy / _scalingFactor, scrollable.top, scrollable.bottom - frame.height()) : _scrollY;
        // Measured against the current pixel scroll, so rounding is included. In the example above
        // this is round(50) - 20 = 30. Near the edge, _scrollX 195 and dx 30 clamp to 200, so only
        // 400 - 390 = 10 is taken.
        OnGestureListener.Vector2D taken = new OnGestureListener.Vector2D(
                Math.round(x * _scalingFactor) - getScrollX(), Math.round(y * _scalingFactor) - getScrollY());
        // With apply false the call only reports what could be taken, which canScroll uses as a
        // dry run.
        if (apply) {
            _scrollX = x;
            _scrollY = y;
            applyScroll();
        }
        return taken;
    }

    private void applyScroll() {
        // Converts the unscaled position to pixels and also wakes the scroll indicators, so they
        // show after each move and each rescale.
        scrollTo(Math.round(_scrollX * _scalingFactor), Math.round(_scrollY * _scalingFactor));
        awakenScrollBars();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // The range runs from 0 to the content's scaled right edge. For example, a right edge of
        // 500 at scale 2 gives 1000, and the view's width serves as the visible extent.
        return Math.round(scrollableBounds().right * _scalingFactor);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.round(scrollableBounds().bottom * _scalingFactor);
    }

    // GESTURES

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /**
     * Takes the part of a scroll the frame can follow and leaves the rest to the page; taps send
     * CLICK and DOUBLECLICK.
     */
    private class GestureListener extends OnGestureListener.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Shows interest in a gesture only while the frame is in view and at least one axis
            // may scroll.
            return _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW
                    && (_overlay.allowHorizontalScroll || _overlay.allowVerticalScroll);
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            // A dry run through scrollContentBy. When nothing can be taken, null is returned so
            // the whole scroll is left to the page.
            Vector2D taken = scrollContentBy(delta.x, delta.y, false);
            if (taken.x == 0 && taken.y == 0)
                return null;
            ScrollDescriptor descriptor = new ScrollDescriptor();
            // Copies the requested delta, while consumed holds the part this frame can follow.
            descriptor.delta = new Vector2D(delta);
            descriptor.consumed = taken;
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D pointerCurrent, Vector2D pointerOrigin, ScrollDescriptor descriptor) {
            _tracker.trackStart(false);
            // Applies only the consumed part recorded by canScroll and returns what was actually
            // moved after clamping.
            return scrollContentBy(descriptor.consumed.x, descriptor.consumed.y, true);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The tap is claimed only when the overlay has a CLICK binding; otherwise false is
            // returned and the tap goes elsewhere.
            return dispatchIfBound(OnEventOverlayBinding.Type.CLICK);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return dispatchIfBound(OnEventOverlayBinding.Type.DOUBLECLICK);
        }
    }

    // EVENTS AND BINDINGS

    private boolean dispatchIfBound(OnEventOverlayBinding.Type type) {
        // Stops at the first matching binding, so several bindings of the same type still send
        // only one event.
        for (IOverlayBinding binding : _overlay.bindings) {
            if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == type) {
                dispatchEvent(type);
                return true;
            }
        }
        return false;
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    /**
     * A frame has no attribute a match could set.
     */
    @Override
    public void handleMatch(MatchOverlayBinding match, boolean isEntering) {
        // Only logs; no state changes, whether entering or leaving.
        DpsLog.d(DpsLogCategory.OVERLAYS, "Scrollable frame %s ignores match on '%s'", _overlay.id, match.attributeToSet);
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        // Each child is registered with its own article and data, not with the frame's.
        for (IOverlayView child : _children)
            service.registerOverlay(child.getArticle(), child.getData(), child.getView());
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        for (IOverlayView child : _children)
            service.unregisterOverlay(child.getArticle(), child.getData());
    }

    // IOverlayDataStore, for the children

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        // A second store for the same overlay replaces the earlier value.
        _childData.put(overlay, data);
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        return _childData.get(overlay);
    }

    // IContent, IScalableContent, ITrackableOverlay

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public ScrollableFrameOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // The call is placed before the || so every child gets the new layer type even after one
        // has already reported a change; the result is true if any child changed.
        boolean changed = false;
        for (IOverlayView child : _children)
            changed = child.setLayerType(layerType) || changed;
        return changed;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // The frame adds nothing of its own, so the estimate is 0 before the children are built.
        int total = 0;
        for (IOverlayView child : _children)
            total += child.getMemoryEstimate(lifecycleState);
        return total;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect visualViewport, boolean isForcedRescaling) {
        // When the scale is unchanged and the call is not forced, even the viewport is left as it
        // was.
        if (isForcedRescaling || scalingFactor != _scalingFactor) {
            _anchorScalingFactor = anchorScalingFactor;
            _scalingFactor = scalingFactor;
            _childViewport = visualViewport;
            for (IOverlayView child : _children) {
                if (child.getView() instanceof IScalableContent)
                    ((IScalableContent) child.getView()).setScalingFactor(anchorScalingFactor, scalingFactor, visualViewport, isForcedRescaling);
            }
            // Maps the unchanged unscaled scroll to the new pixel scroll. For example, _scrollX 25
            // becomes 50 px at scale 2 and 38 px at scale 1.5 (37.5 rounded).
            applyScroll();
            // The measured sizes depend on the scale, so a new measure and layout pass is needed.
            requestLayout();
        }
    }

    @Override
    public void setViewportWhenScaled(Rect visualViewport, boolean isForcedRescaling) {
        // Stored so that children built later receive the same viewport.
        _childViewport = visualViewport;
        for (IOverlayView child : _children) {
            if (child.getView() instanceof IScalableContent)
                ((IScalableContent) child.getView()).setViewportWhenScaled(visualViewport, isForcedRescaling);
        }
    }

    /**
     * The frame takes its bounds, and each child its own, scaled.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored: every size comes from the unscaled bounds
        // multiplied by the current scale.
        for (IOverlayView child : _children) {
            ViewGroup.LayoutParams params = child.getView().getLayoutParams();
            child.getView().measure(
                    MeasureSpec.makeMeasureSpec(Math.round(params.width * _scalingFactor), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(params.height * _scalingFactor), MeasureSpec.EXACTLY));
        }
        Rect frame = frameBounds();
        // Scaled from the frame's bounds, so changing the scale resizes the frame itself.
        setMeasuredDimension(Math.round(frame.width() * _scalingFactor), Math.round(frame.height() * _scalingFactor));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed in content coordinates; the scroll set by scrollTo shifts them when
        // drawn. For example, margin 100 and width 50 at scale 1.5 place the child from 150 to
        // 225.
        for (IOverlayView child : _children) {
            View childView = child.getView();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) childView.getLayoutParams();
            childView.layout(Math.round(params.leftMargin * _scalingFactor),
                    Math.round(params.topMargin * _scalingFactor),
                    Math.round((params.leftMargin + params.width) * _scalingFactor),
                    Math.round((params.topMargin + params.height) * _scalingFactor));
        }
    }
}
