/*
 * Exposes methods that page JavaScript can call on the WebView. openInNewWindow routes a URI by
 * scheme: navto and goto go to the NavigationController on the UI thread, file and http go to
 * NavigationController.handleUri, and anything else is offered to the ExternalIntentHandler with
 * analytics tagged by the overlay id. Touch events and scroll queries from the page are forwarded
 * unchanged to the JavascriptEventHandler passed to the constructor. The three service fields are
 * injected when the object is constructed.
 */
package com.elretor.zombie.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.folioview.controller.NavigationController;
import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.utils.UriUtils;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * JavaScript interface exposed to the HTML loaded inside the WebView.
 */
public class DpsWebViewJavascriptInterface {

    @Inject
    NavigationController _navigationController;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    ThreadUtils _threadUtils;

    private JavascriptEventHandler _handler;
    private String _webOverlayId;

    /**
     * Injection runs before the null check, so a null handler still goes through the graph before
     * the exception is thrown. overlayId is not checked and is passed on to analytics as given.
     */
    public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String overlayId) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if(handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        _handler = handler;
        this._webOverlayId = overlayId;
    }

    /**
     * JavaScript handler for opening a URI in a new window, including "goto" and "navto" links.
     */
    @JavascriptInterface
    public void openInNewWindow(final String theUri) {
        // A null or empty string is ignored without logging.
        if(!Strings.isNullOrEmpty(theUri)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", theUri);
            // Order of checks: navto, goto, file or http, then everything else, such as a mailto
            // link, which falls through to the external intent handler.
            final Uri uri = Uri.parse(theUri);
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                // JavascriptInterface methods run on a thread other than the UI thread, so
                // navigation for navto and goto is posted to the UI thread.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        _navigationController.handleNavToUri(uri);
                    }
                });
            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        _navigationController.handleGoToUri(uri);
                    }
                });
            } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                // delegate to NavigationController
                _navigationController.handleUri(uri, true);
            } else {
                // Handle generic browsables
                boolean canHandleUri = _externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW);
                // false means no activity took the URI; this is only logged, and nothing is
                // reported back to the page.
                if (!canHandleUri) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", theUri);
                }
            }
        }
    }

    /**
     * jsEvent is the JavaScript handler for touch events; it forwards them to the event handler.
     * @param theEventString the event type.
     * @param xPosition the x coordinate of the event
     * @param yPosition the y coordinate of the event
     */
    @JavascriptInterface
    public void jsEvent(String theEventString, int xPosition, int yPosition, int overflowHeight, int elementHeight, boolean overflowScroll) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", theEventString, xPosition, yPosition, overflowScroll);
        // All six values are passed through unchanged; the method itself does no filtering.
        _handler.onJSEvent(theEventString, xPosition, yPosition, overflowHeight, elementHeight, overflowScroll);
    }

    /**
     * Synchronous bridge call: the boolean from the handler's canScroll is returned directly to
     * the calling script.
     */
    @JavascriptInterface
    public boolean api15CanScroll(int offsetVert, int maxVertOffset, int amountDown, int lastY) {
        return _handler.canScroll(offsetVert, maxVertOffset, amountDown, lastY);
    }
}
