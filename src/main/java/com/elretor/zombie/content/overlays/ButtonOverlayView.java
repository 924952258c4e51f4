/*
 * Shows a button overlay as an ImageButton whose normal and pressed images are rendered in the
 * background and swapped by a StateListDrawable. The constructor picks the up and down assets for
 * the orientation, builds a renderer for each and restores the saved pressed state. The lifecycle
 * delegate's near and in-view callbacks start rendering; when every needed bitmap has arrived, the
 * drawable is built on the UI thread, or on attach if the view has no handler yet. Far, outside
 * and exit-far callbacks cancel rendering and release the bitmaps, and exit-far also saves the
 * pressed state. Touches arrive through the exposed gesture listener, and a tap that no scroll,
 * scale, double tap or long press took over dispatches a CLICK event.
 */
package com.elretor.zombie.content.overlays;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.elretor.zombie.analytics.overlays.ITrackableOverlay;
import com.elretor.zombie.analytics.overlays.OverlayStartTracker;
import com.elretor.zombie.analytics.overlays.OverlayTracker;
import com.elretor.zombie.content.AbstractRenderer;
import com.elretor.zombie.content.IContent;
import com.elretor.zombie.content.RendererFactory;
import com.elretor.zombie.content.delegates.ContentLifecycleDelegate;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.content.overlays.binding.IBindableOverlayView;
import com.elretor.zombie.content.overlays.binding.OverlayBindingActionService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Asset;
import com.elretor.zombie.foliomodel.ButtonOverlay;
import com.elretor.zombie.foliomodel.IOverlayBinding;
import com.elretor.zombie.foliomodel.MatchOverlayBinding;
import com.elretor.zombie.foliomodel.OnEventOverlayBinding;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.folioview.gesture.HasOnDoubleTapListener;
import com.elretor.zombie.folioview.gesture.HasOnGestureListener;
import com.elretor.zombie.folioview.gesture.OnGestureListener;
import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.BitmapUtils;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay, IContent, IBindableOverlayView, HasOnDoubleTapListener, HasOnGestureListener {
    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;
    private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    /**
     * Pressed state captured in onDown; scroll, scale and double tap restore it, and tracking
     * starts and stops only for gestures that began unpressed.
     */
    private boolean _isPressedBeforeOnDown = false;
    /**
     * Becomes true once the gesture is consumed by a long press, scroll, scale, double tap or an
     * already dispatched click, so onUp sends at most one CLICK per gesture.
     */
    private boolean _gestureHandled;

    private final Article _article;
    private final ButtonOverlay _overlay;
    /**
     * Mirror of the last value passed to setPressed, read back in onWindowFocusChanged.
     */
    private boolean _pressed;
    private Orientation _orientation;
    /**
     * When true, lifting the finger leaves the pressed state alone so it keeps whatever
     * handleMatch last set.
     */
    private final boolean _hasMatchBinding;

    private final Asset _upStateAsset;
    private AbstractRenderer _upStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;

    private final Asset _downStateAsset;
    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;

    /**
     * Set when rendering finishes while the view has no handler; onAttachedToWindow consumes it
     * with compareAndSet so the drawable is built once.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);

    private ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Sum of the estimated bitmap sizes of both state assets, reported only while in view.
     */
    private final int _memoryEstimate;

    ButtonOverlayView(Article article, ButtonOverlay overlay, final IOverlayDataStore store, Context context, Orientation orientation, OverlayBindingActionService bindingService, RendererFactory rendererFactory, final SignalFactory signalFactory, ThreadUtils threadUtils, final BitmapUtils bitmapUtils)
    {
        super(context);

        _bindingService = bindingService;
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;

        _tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);

        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();

        _article = article;
        _overlay = overlay;
        _orientation = orientation;

        if (overlay.contentDescriptionForAutomation != null)
            setContentDescription(overlay.contentDescriptionForAutomation);

        // Stops at the first MatchOverlayBinding; a null bindings list counts as no match binding.
        boolean hasMatchBinding = false;
        if (_overlay.bindings != null)
        {
            Iterator<IOverlayBinding> iterator = _overlay.bindings.iterator();
            while (iterator.hasNext())
            {
                if (iterator.next() instanceof MatchOverlayBinding)
                {
                    hasMatchBinding = true;
                    break;
                }
            }
        }
        _hasMatchBinding = hasMatchBinding;

        // Transparent background, stretched image and zero padding make the state image fill the
        // overlay bounds exactly.
        setBackgroundColor(0);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);

        initializeGestureDetector();

        // Resolve our normal and down assets as well as their renderers.
        if (_orientation == Orientation.LANDSCAPE)
        {
            _upStateAsset = overlay.landscapeNormalAsset;
            _downStateAsset = overlay.landscapeDownAsset;
        }
        else
        {
            _upStateAsset = overlay.portraitNormalAsset;
            _downStateAsset = overlay.portraitDownAsset;
        }

        // A missing asset leaves its renderer null, so loadAssets skips it and allBitmapsAreLoaded
        // treats that state as already loaded.
        if (_upStateAsset != null)
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);

        if (_downStateAsset != null)
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);

        restoreFromDataStore(store);

        // Listen for when we need to render this overlay or if it's no
        // longer required.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onNear(int direction, WindowLocation location) {
                super.onNear(direction, location);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
                _tracker.trackView();
            }

            @Override
            public void onFar(int direction, WindowLocation location) {
                // Unloading sets the ready state to NONE before the delegate handles the move
                // away.
                unloadAssets();
                super.onFar(direction, location);
            }

            @Override
            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unloadAssets();
                // Saving the pressed state here lets a later view for the same overlay restore it
                // through restoreFromDataStore.
                storeIntoDataStore(store);
                super.onExitFar();
            }
        };

        restoreFromDataStore(store);

        // A missing asset adds 0, so a button with only a normal asset reports just that asset's
        // estimated size.
        _memoryEstimate = (_upStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height)) +
                (_downStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height));
    }

    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                // Recorded before setPressed(true) so a button already pressed, for example by a
                // match binding, can be put back after a scroll or double tap.
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;
                setPressed(true);
                if (!_isPressedBeforeOnDown)
                    _tracker.trackStart(false);
                // Returning true claims the gesture so the later callbacks arrive.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                // With a match binding the pressed look is owned by handleMatch, so only plain
                // buttons pop back up.
                if (!_hasMatchBinding)
                    setPressed(false);
                if (!_gestureHandled)
                {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }
                if (!_isPressedBeforeOnDown)
                    _tracker.trackStop();
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                if (!_hasMatchBinding)
                    setPressed(false);
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public ScrollDescriptor canScroll(Vector2D delta) {
                // A drag means this was not a tap: restore the earlier pressed state and block the
                // CLICK in onUp; returning null scrolls nothing.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }
        };
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /**
     * A pinch cancels the tap the same way a scroll does.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    private void loadAssets() {
        // With every bitmap present only the ready state is refreshed; otherwise each renderer
        // gets the delegate's current priority and starts rendering only if no future is pending,
        // so repeated near and in-view calls re-prioritise without duplicate renders.
        if (allBitmapsAreLoaded())
        {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }
        else
        {
            if (_upStateRenderer != null) {
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_upStateFuture == null) {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }
            if (_downStateRenderer != null) {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_downStateFuture == null) {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap result) {
                // A result arriving after the overlay has dropped to a state whose ordinal is
                // below NEAR is released at once, because unloadAssets has already run and would
                // never release it.
                if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    result.release();
                    return;
                }

                // Store the result.
                if (renderer == _downStateRenderer)
                    _downStateBitmap = result;
                else if (renderer == _upStateRenderer)
                    _upStateBitmap = result;

                if (allBitmapsAreLoaded()) {
                    // A view without a handler cannot post, so the drawable update waits for
                    // onAttachedToWindow.
                    if (getHandler() != null)
                        ButtonOverlayView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                updateDrawable();
                            }
                        });
                    else
                        _updateDrawableOnAttach.set(true);

                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Cancellation is the expected result of unloadAssets, so only other failures are
                // logged.
                if (!(t instanceof CancellationException))
                    DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (_updateDrawableOnAttach.compareAndSet(true, false))
            updateDrawable();
    }

    /**
     * Example: no down asset and an up bitmap present gives true; both assets present with only
     * the up bitmap gives false.
     */
    private boolean allBitmapsAreLoaded() {
        return (_downStateAsset == null || _downStateBitmap != null) &&
                (_upStateAsset == null || _upStateBitmap != null);
    }

    private void updateDrawable() {
        StateListDrawable newDrawable = new StateListDrawable();

        // The pressed entry goes in first because StateListDrawable uses the first matching entry
        // and the empty state set matches every state.
        if (_downStateBitmap != null)
            newDrawable.addState(new int[]{ android.R.attr.state_pressed }, new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        if (_upStateBitmap != null)
            newDrawable.addState(new int[]{}, new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));

        setImageDrawable(newDrawable);
        // Ready becomes FULL only once the drawable is actually set.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    /**
     * Returning false leaves touches to the gesture listener exposed through getOnGestureListener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    private void unloadAssets() {
        // The drawable is cleared first so the view no longer draws bitmaps that are released
        // below.
        setImageDrawable(null);

        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            // Nulling the futures lets the next loadAssets start rendering again.
            _downStateFuture = null;
        }
        if (_downStateRenderer != null)
            _downStateRenderer.cancel();
        if (_downStateBitmap != null)
        {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }

        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null)
            _upStateRenderer.cancel();
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        switch (lifecycleState) {
            case IN_VIEW:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    private void storeIntoDataStore(IOverlayDataStore store) {
        store.storeDataForOverlay(getData(), isPressed());
    }

    private void restoreFromDataStore(IOverlayDataStore store) {
        // Only Boolean data changes the pressed state; null or any other type is ignored.
        Object data = store.retrieveDataForOverlay(getData());
        if (data instanceof Boolean)
            setPressed((Boolean) data);
    }

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean matched) {
        // Only the "selected" attribute is handled, as the pressed state; other attributes are
        // ignored.
        if (binding.attributeToSet.equals("selected"))
            postSetPressed(matched);
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    private void dispatchEvent(OnEventOverlayBinding.Type eventType)
    {
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = eventType;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService)
    {
        // do nothing
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService)
    {
        // do nothing
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing window focus makes View clear the pressed state, so the value from before the
        // call is reapplied to keep a selected button selected.
        boolean originallyPressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        setPressed(originallyPressed);
    }

    @Override
    public void setPressed(boolean pressed)
    {
        super.setPressed(pressed);
        // Kept in step with every setPressed call so onWindowFocusChanged and the data store see
        // the intended state.
        _pressed = pressed;
    }

    private void postSetPressed(final boolean pressed)
    {
        // Match results may arrive off the main thread, where the view must not be touched, so
        // those calls are posted to the view's queue.
        if (_threadUtils.isMainThread())
            setPressed(pressed);
        else
            post(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressed);
                }
            });
    }
}
