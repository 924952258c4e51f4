/*
 * Ties a web overlay view's loading to lifecycle, focus and auto-start events, on top of the
 * overlay delegate it extends. Content is loaded only when auto-start is enabled: at once on near
 * or in view when the delay is zero, otherwise when onAutoStart fires. Leaving the viewport,
 * passing far or losing focus posts an unload, and each load or unload goes through one
 * lock-guarded post that first drops any request still pending.
 */
package com.elretor.zombie.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.elretor.zombie.content.overlays.OverlayLifecycleDelegate;
import com.elretor.zombie.content.overlays.web.WebOverlayView;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate
{
    private final Object _loadContentLock = new Object();
    private final WebOverlayView _webOverlayView;
    private final boolean _shouldAutoStart;
    private final int _autoStartDelay;

    private Runnable _loadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _webOverlayView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _webOverlayView.unloadContent();
        }
    };

    WebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart, int autoStartDelay,
                                Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
    {
        super(webOverlayView, shouldAutoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
        _webOverlayView = webOverlayView;
        _autoStartDelay = autoStartDelay;
        _shouldAutoStart = shouldAutoStart;
    }

    @Override
    public void onAutoStart()
    {
        super.onAutoStart();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");
        if (_shouldAutoStart) {
            // The start is recorded with the view's tracker before the load is posted; with
            // auto-start off nothing happens here.
            _webOverlayView.getTracker().trackStart(true);
            loadContent();
        }
    }

    @Override
    protected boolean canAutoStart()
    {
        // Needs the overlay in view and focused, with no blocker other than the overlay view
        // itself; a set holding only the view still passes, but any other blocker stops
        // auto-start.
        return ((_state == LifecycleState.IN_VIEW)
                && (_isFocused)
                && ((_visibilityBlockers.isEmpty()) || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView))));
    }

    @Override
    public void onInView()
    {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        // With auto-start and zero delay the content loads now; otherwise the overlay is only
        // marked fully ready, and a delayed auto-start loads later through onAutoStart.
        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        } else {
            setReadyState(ReadyState.FULL);
        }
    }

    @Override
    public void onNear(int order, WindowLocation location)
    {
        // Read before the super call, which can rewrite _state; a previous state above NEAR can
        // only be IN_VIEW, so moving from in view to near hides the soft keyboard and clears the
        // view's focus.
        LifecycleState prevState = _state;
        super.onNear(order, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
        if (prevState.ordinal() > LifecycleState.NEAR.ordinal()) {
            InputMethodManager imm = ((InputMethodManager) _webOverlayView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
            _webOverlayView.clearFocus();
        }
        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        }
    }

    @Override
    public void onOutside()
    {
        LifecycleState prevState = _state;
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
        // Only a move down from FAR, NEAR or IN_VIEW posts an unload; repeating onOutside or
        // arriving from EXIT_FAR skips it, while auto-start is reset in every case.
        if (prevState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            unloadContent();
        }
        resetAutoStart();
    }

    @Override
    public void onExitFar()
    {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        unloadContent();
        resetAutoStart();
    }

    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
        // Content stays loaded and is flagged to reload only at FAR or closer with zero-delay
        // auto-start; with a delay of, say, 500, even an in-view overlay unloads on losing focus.
        if ((_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) && (_shouldAutoStart) && (_autoStartDelay == 0)) {
            _webOverlayView.forceNextReload();
        } else {
            unloadContent();
        }
    }

    private void loadContent()
    {
        postExclusively(_loadRunnable);
    }

    private void unloadContent()
    {
        postExclusively(_unloadRunnable);
    }

    private void postExclusively(Runnable runnable)
    {
        synchronized (_loadContentLock) {
            removeSupercededCallbacks();
            _webOverlayView.post(runnable);
        }
    }

    private void removeSupercededCallbacks()
    {
        _webOverlayView.removeCallbacks(_unloadRunnable);
        _webOverlayView.removeCallbacks(_loadRunnable);
    }
}
