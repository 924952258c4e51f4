/*
 * Stacks up to three content children in the same bounds: an optional background, a required
 * foreground and an optional viewport on top. The foreground fades in once it becomes ready. A
 * custom lifecycle delegate forwards every lifecycle event to each present child before its own
 * handling. It derives this view's ready state from the foreground, falling back to PARTIAL while
 * only the background has content. Blockers placed on this view are applied to the foreground, and
 * a removal the foreground accepts starts the crossfade. Crossfade work runs only on the UI
 * thread. Requests from other threads are posted, or deferred until attach if the view has no
 * handler yet; _needsCrossfadeOnAttach records that case and also serves as the lock.
 */
package com.elretor.zombie.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.content.delegates.ContentLifecycleDelegate;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.UiUtils;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CrossfadeView extends ViewGroup implements IContent, IScalableContent,
        OnImmediateScreenChangeListener {

    /**
     * Set by the application graph inside the constructor; used to test for the UI thread and to
     * post to it.
     */
    @Inject
    ThreadUtils _threadUtils;

    protected final ContentLifecycleDelegate _lifecycleDelegate;
    protected final IContent _foregroundView;
    protected final IContent _backgroundView;
    protected final IContent _viewportView;
    /**
     * Fade-in length passed to AlphaAnimation.setDuration, in milliseconds; zero or less makes the
     * foreground appear with no animation.
     */
    private final int _crossfadeDuration;
    private final Signal.Handler<IContent> _foregroundReadyHandler;
    private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;
    /**
     * Assigned only when a background view exists; stays null otherwise.
     */
    private Signal.Handler<IContent> _backgroundReadyHandler = null;
    /**
     * True when a crossfade was requested off the UI thread while getHandler() was null;
     * onAttachedToWindow consumes it. Checks and writes happen under this object's monitor.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
    /**
     * True from the moment a crossfade is requested until the animation ends or is cancelled.
     * While it is true, the foreground turning VISIBLE does not block the background, so the
     * background stays under the fading foreground.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);
    /**
     * Last accepted viewport scale; setScalingFactor skips a repeat of the same value unless
     * isFullSize is set.
     */
    private float _viewportViewScale = 1.0f;
    /**
     * Scratch rects reused by both scaling methods under the lock on this instance, avoiding an
     * allocation per call.
     */
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);
    /**
     * Single reusable runnable that postCrossfadeToForegroundView hands to ThreadUtils for the
     * off-thread case.
     */
    private final Runnable _crossfadeRunnable = new Runnable() {
        @Override
        public void run() {
            crossfadeToForegroundView();
        }
    };

    public CrossfadeView(Context context, LoadPriority.ContentType contentType, IContent backgroundView, IContent foregroundView, IContent viewportView, SignalFactory signalFactory, int crossfadeDuration) {
        super(context);
        MainApplication app = (MainApplication) context.getApplicationContext();
        // Injection runs first, so _threadUtils is set before any handler registered below can
        // fire.
        app.getApplicationGraph().inject(this);

        // Only the foreground is required. A viewport must be scalable because the scaling methods
        // cast it to IScalableContent.
        if (foregroundView == null) {
            throw new IllegalArgumentException("Foreground view was null");
        } else if (viewportView != null && !(viewportView instanceof IScalableContent)) {
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");
        }

        _backgroundView = backgroundView;
        _foregroundView = foregroundView;
        _viewportView = viewportView;
        _crossfadeDuration = crossfadeDuration;

        // Each overridden callback reaches background, then foreground, then viewport, and only
        // then this view's own base handling.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onInView();
                }
                _foregroundView.getLifecycleDelegate().onInView();

                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onInView();
                }
                super.onInView();
            }

            @Override
            public void onNear(int screenMemoryEstimate, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onNear(screenMemoryEstimate, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onNear(screenMemoryEstimate, windowLocation);

                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onNear(screenMemoryEstimate, windowLocation);
                }
                super.onNear(screenMemoryEstimate, windowLocation);
            }

            @Override
            public void onFar(int screenMemoryEstimate, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onFar(screenMemoryEstimate, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onFar(screenMemoryEstimate, windowLocation);

                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onFar(screenMemoryEstimate, windowLocation);
                }
                // Recomputed after the children have moved to far, so this view's state follows
                // whatever the children now report.
                updateReadyState();
                super.onFar(screenMemoryEstimate, windowLocation);
            }

            @Override
            public void onOutside() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onOutside();
                }
                _foregroundView.getLifecycleDelegate().onOutside();

                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onOutside();
                }
                // Leaving range forces NONE directly instead of deriving it from the children.
                setReadyState(ReadyState.NONE);
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onExitFar();
                }
                _foregroundView.getLifecycleDelegate().onExitFar();

                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onExitFar();
                }
                setReadyState(ReadyState.NONE);
                super.onExitFar();
            }

            // The blocker also goes to the viewport, but only the foreground's result is returned
            // to the caller.
            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().addVisibilityBlocker(blocker);
                }
                return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(blocker);
            }

            @Override
            public boolean removeVisibilityBlocker(Object blocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
                }
                boolean removed = _foregroundView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
                // The foreground accepted the removal, so it is now being revealed; fade it in.
                if (removed) {
                    postCrossfadeToForegroundView();
                }
                return removed;
            }
        };

        // When the foreground is not FULL, any running fade is cancelled and the foreground is
        // blocked through this view's delegate, keyed by this view. When it reaches FULL, the same
        // key is removed, and the overridden removeVisibilityBlocker then starts the crossfade.
        _foregroundReadyHandler = new Signal.Handler<IContent>() {
            @Override
            public void onDispatch(IContent iContent) {
                if (iContent.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                    postCancelCrossfadeToForegroundView();
                    _lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
                } else {
                    _lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
                }
                updateReadyState();
            }
        };
        _foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);

        if (_backgroundView != null) {
            // Added first, so it is drawn beneath the foreground and viewport, since children draw
            // in index order.
            addView(_backgroundView.getView(), LayoutParams.MATCH_PARENT);

            _backgroundReadyHandler = new Signal.Handler<IContent>() {
                @Override
                public void onDispatch(IContent iContent) {
                    updateReadyState();
                }
            };
            _backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);

            // When the foreground turns VISIBLE with no fade in progress, the background is
            // blocked at once; during a fade, the animation end adds that block instead. When the
            // foreground turns INVISIBLE, the background is unblocked so it shows again. Other
            // values are ignored.
            _foregroundChangingVisibilityHandler = new Signal.Handler<Integer>() {
                @Override
                public void onDispatch(Integer changingVisibility) {
                    switch (changingVisibility) {
                        case View.VISIBLE:
                            if (!_crossfadeToForegroundInitiated.get()) {
                                _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                            }
                            break;
                        case View.INVISIBLE:
                            _backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
                            break;
                    }
                }
            };
            _foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
        } else {
            _foregroundChangingVisibilityHandler = null;
        }
        // Viewport added last so it sits above the foreground.
        addView(_foregroundView.getView(), LayoutParams.MATCH_PARENT);
        if (_viewportView != null) {
            addView(_viewportView.getView(), LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter() {
        // Forwards only while the foreground is not yet FULL, that is, while the background may
        // still be what the user sees.
        if (_backgroundView instanceof OnImmediateScreenChangeListener
                && _foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
            ((OnImmediateScreenChangeListener) _backgroundView).onImmediateScreenEnter();
        }
    }

    @Override
    public void onImmediateScreenExit() {
        // noop
    }

    /**
     * Maps the foreground state straight through. Only when the foreground is NONE does the
     * background count. For example, foreground NONE with background PARTIAL gives PARTIAL;
     * foreground NONE with no background gives NONE.
     */
    private void updateReadyState() {
        switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
            case FULL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                break;
            case PARTIAL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                break;
            case NONE:
                if (_backgroundView != null
                        && _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                } else {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
                break;
        }
    }

    private void postCrossfadeToForegroundView() {
        // The flag is set before any branch, because crossfadeToForegroundView does nothing unless
        // it is still true when it runs.
        _crossfadeToForegroundInitiated.set(true);
        if (_threadUtils.isMainThread()) {
            crossfadeToForegroundView();
        } else {
            // The same lock is held in onAttachedToWindow, so a request made while detached is
            // either recorded before attach reads the flag or posted after a handler exists.
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(true);
                } else {
                    _threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
                }
            }
        }
    }

    private void crossfadeToForegroundView() {
        // Only acts if the flag is still true, so a cancel between posting and running turns a
        // posted run into a no-op.
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }
        if (_crossfadeToForegroundInitiated.get()) {
            if (_crossfadeDuration > 0) {
                // Alpha 0 to 1 with fillAfter, so the foreground stays fully opaque after the fade
                // instead of snapping back.
                AlphaAnimation animation = new AlphaAnimation(0, 1);
                animation.setDuration(_crossfadeDuration);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // noop
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // noop
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Once the foreground is fully opaque, the background is blocked with this
                        // view as key, and the in-progress flag is cleared.
                        if (_backgroundView != null) {
                            _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                        }
                        _crossfadeToForegroundInitiated.set(false);
                    }
                });
                // setAnimation runs the animation from its start time, so stamping it with the
                // current animation clock makes the fade begin at the next draw.
                animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                _foregroundView.getView().setAnimation(animation);
            } else {
                // No fade: clear the flag so the visibility handler may block the background right
                // away.
                _crossfadeToForegroundInitiated.set(false);
            }
        }
    }

    private void postCancelCrossfadeToForegroundView() {
        if (_threadUtils.isMainThread()) {
            cancelCrossfadeToForegroundView();
        } else {
            // Off the UI thread while detached, a crossfade deferred to attach is dropped;
            // otherwise the cancel is posted with View.post.
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(false);
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            cancelCrossfadeToForegroundView();
                        }
                    });
                }
            }
        }
    }

    private void cancelCrossfadeToForegroundView() {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }
        // getAndSet clears the flag and tells whether a fade was marked. The animation is cleared
        // only in that case, which stops an in-progress fade.
        if (_crossfadeToForegroundInitiated.getAndSet(false)) {
            _foregroundView.getView().clearAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (_needsCrossfadeOnAttach) {
            // Attach callbacks arrive on the UI thread, so a deferred request now runs directly
            // through postCrossfadeToForegroundView.
            if (_needsCrossfadeOnAttach.getAndSet(false) && _crossfadeDuration >= 0) {
                postCrossfadeToForegroundView();
            }
        }
    }

    @Override
    public void setScalingFactor(float scalingFactor, float viewportScalingFactor, Rect rectForContainerView, boolean isFullSize) {
        // Holds this instance's lock, as setViewportWhenScaled does, so the scratch rects and
        // _viewportViewScale are not changed concurrently. Non-positive scales are ignored.
        // Calling twice with 0.5 and isFullSize false does work only on the first call.
        synchronized (this) {
            if (isFullSize || viewportScalingFactor != _viewportViewScale) {
                if (viewportScalingFactor > 0) {
                    _viewportViewScale = viewportScalingFactor;
                    if (_backgroundView != null) {
                        ((IScalableContent) _backgroundView).setScalingFactor(scalingFactor, viewportScalingFactor, null, isFullSize);
                    }
                    ((IScalableContent) _foregroundView).setScalingFactor(scalingFactor, viewportScalingFactor, null, isFullSize);
                    if (_viewportView != null) {
                        // This view's bounds in parent coordinates, together with the container's
                        // rect, go to UiUtils; the viewport then receives _viewportRect.
                        // Background and foreground get null instead.
                        _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                        UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, rectForContainerView, _viewportRect);
                        ((IScalableContent) _viewportView).setScalingFactor(scalingFactor, viewportScalingFactor, _viewportRect, isFullSize);
                    }
                    // Children have been rescaled, so ask for a new measure and layout pass.
                    requestLayout();
                }
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect rectForContainerView, boolean isFullSize) {
        synchronized (this) {
            // Only the viewport child takes a viewport rect here, computed the same way as in
            // setScalingFactor.
            if (_viewportView != null) {
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, rectForContainerView, _viewportRect);
                ((IScalableContent) _viewportView).setViewportWhenScaled(_viewportRect, isFullSize);
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int type) {
        // Reports false and changes no layer type.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Sums the estimates of the children present. Foreground 4, background 2 and viewport 1
        // give 7; with no background and no viewport, the result is just the foreground's 4.
        int memoryUsed = _foregroundView.getMemoryEstimate(state);
        if (_backgroundView != null) {
            memoryUsed += _backgroundView.getMemoryEstimate(state);
        }
        if (_viewportView != null) {
            memoryUsed += _viewportView.getMemoryEstimate(state);
        }
        return memoryUsed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode, then caps every child at them with AT_MOST.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every child that is not GONE is laid out over the full bounds regardless of its measured
        // size, so the children overlap exactly.
        final int width = getWidth();
        final int height = getHeight();

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            child.layout(0, 0, width, height);
        }
    }
}
