/*
 * Extends the shared content lifecycle with optional auto-start for overlays and with registration
 * in the overlay binding service. When an overlay is in view, focused and has no visibility
 * blockers, autoStart creates a DelayedStarter, which calls onAutoStart at once or after the
 * configured delay; subclasses override onAutoStart. Moving near or far, a FolioActivity pause or
 * a manual start cancels a pending start, while unfocusing always discards the starter so the next
 * focus can start again. Registration happens on each in-view, near and far transition, and
 * onExitFar unregisters and detaches the pause handler.
 */
package com.elretor.zombie.content.overlays;

import android.app.Activity;

import com.elretor.zombie.content.LoadPriority;
import com.elretor.zombie.content.delegates.ContentLifecycleDelegate;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.content.overlays.binding.OverlayBindingActionService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.folioview.FolioActivity;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

/**
 * IContentLifecycle implementation for overlays.  Adds the ability for overlays to autostart
 * if requested.
 */
public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {

    /**
     * _starter is non-null while a start is pending and also after one has run, until
     * resetAutoStart clears it. autoStart creates no new starter while it is set.
     */
    private boolean _autoStart;
    private int _autoStartDelay;
    private Executor _executor;
    private DelayedStarter _starter;
    private final ActivityLifecycleService _activityLifecycleService;
    private final Signal.Handler<Activity> _activityPausedHandler;
    private OverlayBindingActionService _bindingService;

    public OverlayLifecycleDelegate(IOverlayView content, boolean autoStart, int autoStartDelay,
            Executor executor, ActivityLifecycleService activityLifecycleService,
            SignalFactory signalFactory) {
        // No binding service here, so registration and unregistration are skipped.
        this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService,
                                    SignalFactory signalFactory) {
        // No auto-start, executor or pause handler; only binding registration is active.
        this(content, bindingService, false, 0, null, null, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService,
                                    boolean autoStart, int autoStartDelay, Executor executor,
                                    ActivityLifecycleService activityLifecycleService,
                                    SignalFactory signalFactory) {
        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
        _bindingService = bindingService;
        _autoStart = autoStart;
        _autoStartDelay = autoStartDelay;
        // A positive autoStartDelay needs a non-null executor, because the delayed branch of
        // autoStart runs the starter on it without a null check.
        _executor = executor;

        if (activityLifecycleService != null) {
            _activityLifecycleService = activityLifecycleService;
            // Cancel auto start on activity pause. We'll resume when returning to the overlay.
            _activityPausedHandler = new Signal.Handler<Activity>() {
                @Override
                public void onDispatch(Activity activity) {
                    if (activity instanceof FolioActivity) {
                        cancelAutoStart();
                    }
                }
            };
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        } else {
            _activityLifecycleService = null;
            _activityPausedHandler = null;
        }
    }

    @Override
    public void onInView() {
        // Registration happens before the base class handles the transition, and auto-start is
        // tried only after it, so canAutoStart sees the state the base class leaves.
        registerWithBindingService();
        super.onInView();
        autoStart();
    }

    public void onAutoStart() {
        // no-op by default
    }

    public void manuallyStart() {
        // Outside IN_VIEW this only logs. In view it cancels any pending auto-start so that start
        // does not also fire, and it never calls onAutoStart itself.
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW",
                    _content.getClass().getSimpleName(), _state);
        } else {
            cancelAutoStart();
        }
    }

    @Override
    public void onNear(int distanceFromWindow, WindowLocation windowLocation) {
        registerWithBindingService();
        super.onNear(distanceFromWindow, windowLocation);
        cancelAutoStart();
    }

    @Override
    public void onFar(int distanceFromWindow, WindowLocation windowLocation) {
        registerWithBindingService();
        super.onFar(distanceFromWindow, windowLocation);
        cancelAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        cancelAutoStart();
        unregisterWithBindingService();

        // Removes the pause handler registered in the constructor, after which activity pauses no
        // longer reach this delegate.
        if (_activityLifecycleService != null) {
            _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        }
    }

    @Override
    public void onFocus() {
        super.onFocus();
        autoStart();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        // Unlike cancelAutoStart, this always drops the starter, even one that already ran, so the
        // next onFocus can auto-start again.
        resetAutoStart();
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean result = super.removeVisibilityBlocker(blocker);
        autoStart();
        return result;
    }

    protected boolean canAutoStart() {
        // All three must hold. removeVisibilityBlocker retries autoStart, so removing the last
        // blocker can start the overlay.
        return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
    }

    private void autoStart() {
        if (_autoStart && _starter == null && canAutoStart()) {
            // A delay of zero or less runs the starter at once: on the executor if one was given,
            // or otherwise synchronously on the calling thread inside this call.
            if (_autoStartDelay <= 0) {
                // start immediately, on the executor if there is one, otherwise on the current thread
                _starter = new DelayedStarter(0);
                if (_executor != null) {
                    _executor.execute(_starter);
                } else {
                    _starter.run();
                }
            } else {
                // start delayed on the background thread (generally)
                _starter = new DelayedStarter(_autoStartDelay);
                _executor.execute(_starter);
            }
        }
    }

    protected void resetAutoStart() {
        if (_starter != null) {
            _starter.cancel();
            _starter = null;
        }
    }

    private void cancelAutoStart() {
        // cancel returns false once onAutoStart has run, and the starter is then kept. For
        // example, after an auto-start followed by onNear, a later onInView with focus does not
        // start again until onUnfocus resets it.
        if (_starter != null && _starter.cancel()) {
            _starter = null;
        }
    }

    private void registerWithBindingService() {
        if (_bindingService != null) {
            Article article = ((IOverlayView)_content).getArticle();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService() {
        if (_bindingService != null) {
            Article article = ((IOverlayView)_content).getArticle();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.unregisterOverlay(article, overlay);
        }
    }

    // INTERNAL

    private class DelayedStarter implements Runnable {
        private int _delay;
        private boolean _canceled = false;
        private boolean _hasStarted = false;

        public DelayedStarter(int delay) {
            _delay = delay;
        }

        @Override
        public synchronized void run() {
            // wait releases this object's monitor, so cancel can enter during the delay, set the
            // flag and end the wait early. An interrupt likewise ends the wait and falls through
            // to the checks below.
            if (_delay > 0) {
                try {
                    wait(_delay);
                } catch (InterruptedException e) {
                    // no-op
                }
            }

            // Rechecks state and focus after the delay because either may have changed while
            // waiting.
            if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
                _hasStarted = true;
                onAutoStart();
            }
        }

        /**
         * Because this is synchronized, it either runs before the check in run, which then skips
         * the start, or waits until run has finished. It returns true only if onAutoStart has not
         * been called.
         */
        public synchronized boolean cancel() {
            _canceled = true;
            notifyAll();
            return !_hasStarted;
        }
    }

}
