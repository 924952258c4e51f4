/*
 * Decides whether a DpsAbstractWebView consumes touch gestures, based on its visibility and
 * interaction state. A down event restarts overlay tracking and reports whether the gesture is
 * wanted. A confirmed single tap on a hidden view tries to load its content and records an
 * analytics click for web overlays with an http URI. Scroll requests pass through unchanged.
 */
package com.elretor.zombie.webview;

import android.view.MotionEvent;
import android.view.View;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.analytics.UrlDestination;
import com.elretor.zombie.content.overlays.web.WebOverlayView;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.WebviewOverlay;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.folioview.gesture.OnGestureListener;
import com.elretor.zombie.utils.UriUtils;

import javax.inject.Inject;

/**
 * DpsWebViewGestureListener listens and consumes gestures within the WebView.
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    @Inject
    TrackerService _trackerService;

    private final DpsAbstractWebView _dpsWebView;

    /**
     * Stores the view before injecting, so the view is available even though injection happens
     * inside the constructor.
     */
    DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        super();
        _dpsWebView = dpsWebView;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The initial value is overwritten on both branches below.
        boolean retval = true;
        // For web overlays, restart tracking on onDown events
        if (_dpsWebView instanceof WebOverlayView) {
            ((WebOverlayView) _dpsWebView).getTracker().trackStart(false);
        }

        // A hidden view still claims the down event, so later tap callbacks arrive and can reveal
        // it. A visible view claims it only if user interaction is enabled.
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            retval = true;
        }
        else
            retval = _dpsWebView.isUserInteractionEnabled();

        return retval;
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean retval ;
        // Hidden view: the tap is always consumed. A click is tracked only when loadContent
        // returns true, the view is a WebOverlayView, and its URI is http.
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            // If we are hidden, the single tap should show us, and nothing should pass through.
            if(_dpsWebView.loadContent() && _dpsWebView instanceof WebOverlayView) {
                WebviewOverlay overlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();
                 // For example, an overlay whose URI is a file URI is loaded without any tracking
                 // call.
                 if(UriUtils.isHttpUri(overlay.uri)) {
                    _trackerService.trackURLClicks(overlay.uri.toString(), UrlDestination.IN_WEB_VIEWER, overlay.id, OverlayType.WEBVIEW);
                }
            }
            // Returning true keeps the tap from reaching anything beneath the hidden view.
            retval = true;
        }
        else
            retval = false;

        return retval;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D amount) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", amount.x, amount.y);
        // The requested amount is returned as is, so the full scroll is allowed in both axes.
        return amount;
    }

}
