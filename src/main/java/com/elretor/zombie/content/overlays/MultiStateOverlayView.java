/*
 * Hosts one StateView per state of a multi-state overlay, each sized to the overlay bounds at the
 * origin, and tracks which one is current; every other state carries a visibility blocker keyed by
 * this view. State changes come from actions run on the UI thread, from swipes and flings, and
 * from a slideshow task that sleeps on the executor and posts each step back. All of them go
 * through showState, which stores the state id, tells the old and new states, announces the
 * "state" property, and either switches at once or cross-fades with a SlideshowAnimator. Lifecycle
 * callbacks are forwarded to every state view, and readiness follows a ContentReadyHandler over
 * all states.
 */
package com.elretor.zombie.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.analytics.overlays.ITrackableOverlay;
import com.elretor.zombie.analytics.overlays.OverlayStartTracker;
import com.elretor.zombie.analytics.overlays.OverlayTracker;
import com.elretor.zombie.content.ContentReadyHandler;
import com.elretor.zombie.content.IContent;
import com.elretor.zombie.content.IScalableContent;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.content.overlays.binding.IBindableOverlayView;
import com.elretor.zombie.content.overlays.binding.IOverlayActionTarget;
import com.elretor.zombie.content.overlays.binding.OverlayBindingActionService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.ChangeStateOverlayAction;
import com.elretor.zombie.foliomodel.IOverlayBinding;
import com.elretor.zombie.foliomodel.MatchOverlayBinding;
import com.elretor.zombie.foliomodel.MultiStateOverlay;
import com.elretor.zombie.foliomodel.NextStateOverlayAction;
import com.elretor.zombie.foliomodel.OnEventOverlayBinding;
import com.elretor.zombie.foliomodel.OverlayAction;
import com.elretor.zombie.foliomodel.PauseOverlayAction;
import com.elretor.zombie.foliomodel.PlaySlideshowOverlayAction;
import com.elretor.zombie.foliomodel.ResetOverlayAction;
import com.elretor.zombie.foliomodel.StopOverlayAction;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.folioview.gesture.HasOnDoubleTapListener;
import com.elretor.zombie.folioview.gesture.HasOnGestureListener;
import com.elretor.zombie.folioview.gesture.OnGestureListener;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ActivityLifecycleService;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

/**
 * View of a multi-state overlay (slideshows and containers): one StateView per state, all laid
 * over each other, of which only the current one is visible. States change through actions,
 * swipes and slideshows, cross-faded by a SlideshowAnimator; every change is announced as the
 * "state" property and kept in the overlay data store.
 */
public class MultiStateOverlayView extends ViewGroup implements IBindableOverlayView, IOverlayActionTarget,
        IScalableContent, ITrackableOverlay, HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * Name of the property announced on each state change, matched by MatchOverlayBindings.
     */
    public static final String STATE_PROPERTY = "state";

    /**
     * Used where no action waits for the result: slideshow steps and swipes.
     */
    private static final ExecutionDelegate NO_DELEGATE = new ExecutionDelegate() {
        @Override
        public void done() {
        }

        @Override
        public void cancel() {
        }
    };

    @Inject BackgroundExecutor _executor;

    private final Article _article;
    private final MultiStateOverlay _overlay;
    /**
     * Keeps the current state's id per overlay; the constructor reads it back.
     */
    private final IOverlayDataStore _store;
    private final Orientation _orientation;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private final List<StateView> _stateViews = new ArrayList<>();
    private final GestureListener _gestureListener = new GestureListener();
    /**
     * Shared by every SlideshowAnimator this view creates.
     */
    private final Object _animationLock = new Object();

    /**
     * Changed on the UI thread only; read by a running slideshow.
     */
    private volatile StateView _current;
    /**
     * hiddenUntilTriggered: the current state stays blocked until the first state change.
     */
    private boolean _hidden;
    /**
     * Makes the first near, in-view or far callback announce the current state once; showState
     * announces every later change itself.
     */
    private boolean _stateAnnounced = false;
    /**
     * Applied to the overlay bounds in onMeasure.
     */
    private float _scalingFactor = 1.0f;

    private SlideshowAnimator _animator;
    private StateView _fadingOut;
    /**
     * _animator, _fadingOut and _transitionDelegate are set together in showState and cleared
     * together on completion or cancel.
     */
    private ExecutionDelegate _transitionDelegate;

    /**
     * The task's identity lets showSlide drop steps from a stopped slideshow; the future is what
     * stopSlideshow cancels.
     */
    private Runnable _slideshowTask;
    private FutureTask<Void> _slideshow;

    MultiStateOverlayView(Article article, MultiStateOverlay overlay, IOverlayDataStore store, Context context,
                          Orientation orientation, OverlayFactory overlayFactory,
                          ActivityLifecycleService activityLifecycleService,
                          PlaySlideshowTaskFactory slideshowTaskFactory, SignalFactory signalFactory,
                          ThreadUtils threadUtils, OverlayBindingActionService bindingService) {
        super(context);
        // Injection supplies _executor, which slideshows run on.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _store = store;
        _orientation = orientation;
        _slideshowTaskFactory = slideshowTaskFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.SLIDESHOW);
        _eventSignal = signalFactory.createSignal();
        _propertyChangeSignal = signalFactory.createSignal();

        if (overlay.contentDescriptionForAutomation != null)
            setContentDescription(overlay.contentDescriptionForAutomation);

        // The state kept from an earlier view of this overlay wins over the default state.
        Object stored = store.retrieveDataForOverlay(overlay);
        // Any stored value other than a String, including null, falls back to the default state's
        // id.
        String currentId = stored instanceof String ? (String) stored
                : (overlay.defaultState != null ? overlay.defaultState.id : null);
        for (MultiStateOverlay.State state : overlay.states.values()) {
            StateView stateView = overlayFactory.createStateView(context, article, state, store, orientation, _tracker);
            _stateViews.add(stateView);
            addView(stateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (state.id.equals(currentId))
                _current = stateView;
        }
        // When no state matches the id, the first state in overlay.states order becomes current.
        if (_current == null && !_stateViews.isEmpty())
            _current = _stateViews.get(0);
        // Hidden only when the overlay asks for it and no state was stored, so a state shown in an
        // earlier view stays revealed.
        _hidden = overlay.hiddenUntilTriggered && !(stored instanceof String);

        // Every state but the visible one is blocked under this view's token, the token
        // SlideshowAnimator removes on fade-in and adds on fade-out.
        for (StateView stateView : _stateViews) {
            // While hidden, the current state is blocked too.
            if (stateView != _current || _hidden)
                stateView.getLifecycleDelegate().addVisibilityBlocker(this);
        }

        // Auto start, immediately on the lifecycle thread, is how ENTERVIEW is sent once per pass
        // in view and in focus.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, true, 0, null,
                activityLifecycleService, signalFactory) {
            @Override
            public void onInView() {
                boolean entering = getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW;
                super.onInView();
                // Every state view gets each lifecycle callback, blocked or not, so they all
                // follow the overlay's lifecycle.
                for (StateView stateView : _stateViews)
                    stateView.getLifecycleDelegate().onInView();
                announceState();
                if (entering)
                    _tracker.trackView();
            }

            @Override
            public void onNear(int order, WindowLocation location) {
                super.onNear(order, location);
                for (StateView stateView : _stateViews)
                    stateView.getLifecycleDelegate().onNear(order, location);
                announceState();
            }

            @Override
            public void onFar(int order, WindowLocation location) {
                super.onFar(order, location);
                for (StateView stateView : _stateViews)
                    stateView.getLifecycleDelegate().onFar(order, location);
                announceState();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (StateView stateView : _stateViews)
                    stateView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                // The slideshow is stopped before the base handling and before the states hear of
                // the exit.
                stopSlideshow();
                super.onExitFar();
                for (StateView stateView : _stateViews)
                    stateView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                // The current state becomes active before the base focus handling runs.
                if (_current != null)
                    _current.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                super.onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stopSlideshow();
                // On losing focus no state stays active.
                for (StateView stateView : _stateViews)
                    stateView.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                _tracker.trackStop();
            }

            @Override
            public void onAutoStart() {
                // ENTERVIEW goes out through the event signal; the overlay's bindings decide which
                // action follows.
                dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
            }
        };

        // Ready when every state is fully ready.
        new ContentReadyHandler(this, new ArrayList<IContent>(_stateViews), new ContentReadyHandler.ContentReadyListener() {
            @Override
            public void onShowContent(Object token) {
                // FULL and NONE are passed on once all states together become, or stop being,
                // fully ready.
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            @Override
            public void onHideContent(Object token) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }, IContentLifecycle.ReadyState.FULL, threadUtils);
    }

    // IOverlayActionTarget

    /**
     * Called on a task thread; the action runs on the UI thread.
     */
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate,
                              final OnEventOverlayBinding.Type event) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A change counts as automatic only when an ENTERVIEW binding caused it.
                performAction(action, delegate, event == OnEventOverlayBinding.Type.ENTERVIEW);
            }
        });
    }

    private void performAction(OverlayAction action, ExecutionDelegate delegate, boolean isAutoStart) {
        DpsLog.d(DpsLogCategory.MSO, "MSO %s executes %s", _overlay.id, action.getClass().getSimpleName());
        // Any action stops a running slideshow; a new slideshow replaces it.
        stopSlideshow();
        StateView target = null;
        // Defaults to the overlay's cross-fade time; stop and reset use 0 instead.
        int duration = _overlay.stateTransitionDuration;
        if (action instanceof PlaySlideshowOverlayAction) {
            _tracker.trackStart(isAutoStart);
            // Returns without answering the delegate; the slideshow's future answers it when the
            // slideshow ends.
            startSlideshow((PlaySlideshowOverlayAction) action, delegate);
            return;
        } else if (action instanceof ChangeStateOverlayAction) {
            target = stateViewNamed(((ChangeStateOverlayAction) action).state);
        } else if (action instanceof NextStateOverlayAction) {
            // Wraps unless stopAtEnd is set. With 3 states, the last current, a forward step and
            // stopAtEnd, the target is null and nothing changes.
            NextStateOverlayAction next = (NextStateOverlayAction) action;
            // The first trigger of a hidden overlay reveals its current state.
            target = _hidden ? _current : neighbour(next.isForwardDirection ? 1 : -1, !next.stopAtEnd);
        } else if (action instanceof StopOverlayAction || action instanceof ResetOverlayAction) {
            // Stop and reset jump at once to the default state, or to the first state when there
            // is none.
            target = _overlay.defaultState != null ? stateViewNamed(_overlay.defaultState.id) : null;
            if (target == null && !_stateViews.isEmpty())
                target = _stateViews.get(0);
            duration = 0;
        } else if (!(action instanceof PauseOverlayAction)) {
            DpsLog.d(DpsLogCategory.MSO, "MSO %s ignores %s", _overlay.id, action.getClass().getSimpleName());
        }

        // With no target (unknown state, past an end, pause or an ignored action) the delegate is
        // answered as done, with no start tracked.
        if (target == null) {
            delegate.done();
        } else {
            _tracker.trackStart(isAutoStart);
            showState(target, duration, delegate);
        }
    }

    // STATES

    private StateView stateViewNamed(String id) {
        // Returns null for an unknown id, after a warning.
        for (StateView stateView : _stateViews) {
            if (stateView.getName().equals(id))
                return stateView;
        }
        DpsLog.w(DpsLogCategory.MSO, "MSO %s has no state '%s'", _overlay.id, id);
        return null;
    }

    /**
     * The state step places from the current one, wrapping round when allowed; null past an end.
     */
    private StateView neighbour(int step, boolean wrap) {
        int count = _stateViews.size();
        // With 4 states and the last current, a step of 1 gives 4: wrapping yields state 0,
        // otherwise null. With no states the result is always null.
        int index = _stateViews.indexOf(_current) + step;
        if (count == 0 || (!wrap && (index < 0 || index >= count)))
            return null;
        return _stateViews.get(((index % count) + count) % count);
    }

    /**
     * Makes next the current state, cross-fading for duration ms (at once when 0). The delegate
     * is done when the fade ends, or cancelled when another change cuts it short. UI thread only.
     */
    private void showState(final StateView next, int duration, ExecutionDelegate delegate) {
        // Any running fade is finished and its delegate cancelled before _current changes.
        cancelTransition();
        // While hidden, nothing fades out. The current state also differs from a null old, so the
        // first trigger reveals it even when it is the target.
        final StateView old = _hidden ? null : _current;
        _hidden = false;
        if (next == old) {
            delegate.done();
            return;
        }

        _current = next;
        // The new state is stored before any notification, so it is kept even if a listener
        // reacts.
        _store.storeDataForOverlay(_overlay, next.getName());
        if (old != null)
            old.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
        // Outside focus the new state is not activated here; onFocus activates it later.
        if (_lifecycleDelegate.isFocused())
            next.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
        dispatchPropertyChange(next.getName());

        if (duration <= 0) {
            // With no fade, the new state is unblocked and the old one blocked immediately.
            next.getLifecycleDelegate().removeVisibilityBlocker(this);
            endTransition(old);
            delegate.done();
            return;
        }

        _fadingOut = old;
        _transitionDelegate = delegate;
        _animator = new SlideshowAnimator(this, next, old, duration, _signalFactory, _animationLock);
        _animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>() {
            @Override
            public void onDispatch(StateView fadedIn) {
                // The delegate is taken before the fields are cleared and answered last, so it
                // runs against a settled view.
                ExecutionDelegate finished = _transitionDelegate;
                _animator = null;
                _transitionDelegate = null;
                _fadingOut = null;
                endTransition(old);
                finished.done();
            }
        });
        _animator.start();
    }

    private void endTransition(StateView old) {
        if (old != null) {
            // The old state is blocked, deactivated and reset, so it starts afresh the next time
            // it is shown.
            old.getLifecycleDelegate().addVisibilityBlocker(this);
            old.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
            old.resetToInitialState();
        }
    }

    /**
     * Ends a running cross-fade at its final look, without its complete handler.
     */
    private void cancelTransition() {
        if (_animator != null) {
            SlideshowAnimator animator = _animator;
            ExecutionDelegate delegate = _transitionDelegate;
            StateView old = _fadingOut;
            _animator = null;
            _transitionDelegate = null;
            _fadingOut = null;
            animator.cancel();
            // _current is the state that was fading in; it is reset to its initial look.
            _current.resetToInitialState();
            endTransition(old);
            delegate.cancel();
        }
    }

    private void announceState() {
        if (!_stateAnnounced && !_hidden && _current != null) {
            _stateAnnounced = true;
            dispatchPropertyChange(_current.getName());
        }
    }

    // SLIDESHOW

    private void startSlideshow(PlaySlideshowOverlayAction action, final ExecutionDelegate delegate) {
        final Runnable task = _slideshowTaskFactory.createTask(this, action);
        // The delegate hears once how the slideshow ended: done when it ran out, cancelled when
        // stopped.
        _slideshowTask = task;
        _slideshow = new FutureTask<Void>(task, null) {
            // done runs on whichever thread ends the future: the executor thread after the last
            // step, or the caller of stopSlideshow when cancelled.
            @Override
            protected void done() {
                if (isCancelled())
                    delegate.cancel();
                else
                    delegate.done();
            }
        };
        _executor.execute(_slideshow);
    }

    private void stopSlideshow() {
        if (_slideshow != null) {
            // cancel(true) interrupts the task thread, waking its sleep with InterruptedException.
            // Clearing _slideshowTask makes showSlide drop steps already posted.
            _slideshow.cancel(true);
            _slideshow = null;
            _slideshowTask = null;
        }
    }

    /**
     * A slideshow step, from the slideshow's thread; dropped when that slideshow was stopped.
     */
    private void showSlide(final Runnable task, final int index, final int duration) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Steps from a task that is no longer current are ignored.
                if (_slideshowTask == task)
                    showState(_stateViews.get(index), duration, NO_DELEGATE);
            }
        });
    }

    /**
     * Creates the task that plays a slideshow on a background thread; it returns when the
     * slideshow has run out and stops when interrupted.
     */
    public static class PlaySlideshowTaskFactory {

        public Runnable createTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action) {
            return new PlaySlideshowTask(view, action);
        }
    }

    /**
     * Plays through the states from the current one, delayInMs apart: loopCount passes (none or
     * less: endless), each to the last state (the first when reversed), then wrapping round
     * unless the last pass stops at the end; toggle turns back at each end instead of wrapping.
     */
    private static class PlaySlideshowTask implements Runnable {
        private final MultiStateOverlayView _view;
        private final PlaySlideshowOverlayAction _action;

        PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action) {
            _view = view;
            _action = action;
        }

        @Override
        public void run() {
            int count = _view._stateViews.size();
            // With fewer than two states the task returns at once, and the future reports done.
            if (count < 2)
                return;
            // Starts from the current state, or from state 0 when the current one is not in the
            // list.
            int index = Math.max(0, _view._stateViews.indexOf(_view._current));
            int step = _action.reverseDirection ? -1 : 1;
            int passes = _action.loopCount;
            try {
                // Example: 3 states from index 0, loopCount 2, stopAtEnd: pass 1 shows 1, 2, then
                // wraps to 0; pass 2 shows 1, 2 and stops. Each step waits delayInMs first.
                for (int pass = 1; passes <= 0 || pass <= passes; pass++) {
                    // The end is recomputed on each pass because toggle flips the direction.
                    int end = step > 0 ? count - 1 : 0;
                    while (index != end) {
                        index += step;
                        showAfterDelay(index);
                    }
                    if (_action.toggle) {
                        // Toggle turns back without a wrap step, so the next pass walks toward the
                        // other end.
                        step = -step;
                    } else if (pass != passes || !_action.stopAtEnd) {
                        index = step > 0 ? 0 : count - 1;
                        showAfterDelay(index);
                    }
                }
            } catch (InterruptedException e) {
                DpsLog.d(DpsLogCategory.MSO, "Slideshow of %s stopped", _view._overlay.id);
            }
        }

        private void showAfterDelay(int index) throws InterruptedException {
            // The delay comes before each step, so the first change arrives delayInMs after the
            // start.
            Thread.sleep(_action.delayInMs);
            // The action's own transition time wins when positive; otherwise the overlay's is
            // used.
            int duration = _action.stateTransitionDurationInMs > 0 ? _action.stateTransitionDurationInMs
                    : _view._overlay.stateTransitionDuration;
            _view.showSlide(this, index, duration);
        }
    }

    // EVENTS AND BINDINGS

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = type;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    private void dispatchPropertyChange(String stateId) {
        IBindableOverlayView.PropertyChange change = new IBindableOverlayView.PropertyChange();
        change.name = STATE_PROPERTY;
        change.value = stateId;
        change.view = this;
        _propertyChangeSignal.dispatch(change);
    }

    private boolean hasBinding(OnEventOverlayBinding.Type type) {
        // Scans the overlay's bindings for an on-event binding of the given type.
        for (IOverlayBinding binding : _overlay.bindings) {
            if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == type)
                return true;
        }
        return false;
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
     * A multi-state overlay has no attribute a match could set.
     */
    @Override
    public void handleMatch(MatchOverlayBinding match, boolean isEntering) {
        DpsLog.d(DpsLogCategory.MSO, "MSO %s ignores match on '%s'", _overlay.id, match.attributeToSet);
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        for (StateView stateView : _stateViews)
            stateView.registerChildrenForBinding(service);
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        for (StateView stateView : _stateViews)
            stateView.unregisterChildrenForBinding(service);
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
     * Swipes along the swipe axis move to the next (scrolling forward) or previous state once a
     * quarter of the view is crossed or on a fling; taps send CLICK and DOUBLECLICK. Deltas are
     * scroll amounts: positive when the content would move left or up.
     */
    private class GestureListener extends OnGestureListener.SimpleOnGestureListener {
        /**
         * Distance scrolled along the swipe axis in this gesture; _swiped allows only one state
         * change per gesture.
         */
        private int _swipeDistance;
        private boolean _swiped;

        private boolean isHorizontal() {
            return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                    || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
        }

        private int stepFor(int scrollAmount) {
            boolean reverse = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                    || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
            // A positive amount steps forward unless the behavior is reversed: HORIZONTAL_REVERSE
            // with a positive amount gives -1.
            return (scrollAmount > 0) != reverse ? 1 : -1;
        }

        private void swipe(int scrollAmount) {
            StateView target = neighbour(stepFor(scrollAmount), _overlay.circularViewEnabled);
            // Marked as swiped even at an end with no target, so the rest of the gesture stays
            // consumed without a second change.
            _swiped = true;
            if (target != null) {
                stopSlideshow();
                _tracker.trackStart(false);
                showState(target, _overlay.stateTransitionDuration, NO_DELEGATE);
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            _swipeDistance = 0;
            _swiped = false;
            // The gesture is claimed only while in view.
            return _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            // A hidden overlay takes no swipes until an action reveals it.
            if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.NONE || _hidden)
                return null;
            int along = isHorizontal() ? delta.x : delta.y;
            int across = isHorizontal() ? delta.y : delta.x;
            // Leave the scroll to the page when it runs across the axis, or past an end state.
            if (along == 0 || Math.abs(across) > Math.abs(along)
                    || (!_swiped && neighbour(stepFor(along), _overlay.circularViewEnabled) == null))
                return null;
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta = new Vector2D(delta);
            descriptor.consumed = isHorizontal() ? new Vector2D(delta.x, 0) : new Vector2D(0, delta.y);
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D pointerCurrent, Vector2D pointerOrigin, ScrollDescriptor descriptor) {
            _swipeDistance += isHorizontal() ? descriptor.consumed.x : descriptor.consumed.y;
            // Changes state once a quarter of the view is crossed: 100 px for a 400 px wide view.
            // The max keeps the threshold at least 1 px.
            int threshold = Math.max(1, (isHorizontal() ? getWidth() : getHeight()) / 4);
            if (!_swiped && Math.abs(_swipeDistance) >= threshold)
                swipe(_swipeDistance);
            return descriptor.consumed;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.NONE || _hidden || _swiped)
                return false;
            // A fling to the left scrolls forward.
            int scrollAmount = -Math.round(isHorizontal() ? velocityX : velocityY);
            if (scrollAmount == 0)
                return false;
            swipe(scrollAmount);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps are claimed only when a CLICK binding exists, leaving others to the page;
            // double taps work the same way.
            if (!hasBinding(OnEventOverlayBinding.Type.CLICK))
                return false;
            dispatchEvent(OnEventOverlayBinding.Type.CLICK);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!hasBinding(OnEventOverlayBinding.Type.DOUBLECLICK))
                return false;
            dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
            return true;
        }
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
    public MultiStateOverlay getData() {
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
        boolean changed = false;
        // setLayerType is called before the ||, so every state view gets the call even after one
        // reports a change.
        for (StateView stateView : _stateViews)
            changed = stateView.setLayerType(layerType) || changed;
        return changed;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        int total = 0;
        for (StateView stateView : _stateViews)
            total += stateView.getMemoryEstimate(lifecycleState);
        return total;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect visualViewport, boolean isForcedRescaling) {
        _scalingFactor = scalingFactor;
        for (StateView stateView : _stateViews)
            stateView.setScalingFactor(anchorScalingFactor, scalingFactor, visualViewport, isForcedRescaling);
        // Layout is requested so onMeasure applies the new factor.
        requestLayout();
    }

    @Override
    public void setViewportWhenScaled(Rect visualViewport, boolean isForcedRescaling) {
        for (StateView stateView : _stateViews)
            stateView.setViewportWhenScaled(visualViewport, isForcedRescaling);
    }

    /**
     * Sized like its states: the overlay's bounds for the orientation, scaled.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect bounds = _orientation == Orientation.PORTRAIT ? _overlay.portraitBounds : _overlay.landscapeBounds;
        // Bounds of 200x100 at factor 1.5 give 300x150; without bounds the view measures 0x0.
        int width = bounds == null ? 0 : Math.round(bounds.width() * _scalingFactor);
        int height = bounds == null ? 0 : Math.round(bounds.height() * _scalingFactor);
        for (StateView stateView : _stateViews)
            stateView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (StateView stateView : _stateViews)
            stateView.layout(0, 0, r - l, b - t);
    }
}
