/*
 * Handles WebView navigation and page-load callbacks for the viewer. Link loads pass through
 * shouldOverrideUrlLoading, which blocks URIs that UriUtils judges unresolvable, sends navto and
 * goto links to the NavigationController, and lets the WebView load anything else. For every page
 * other than about:blank, bundled asset scripts are read as UTF-8 and injected into the page: one
 * when the load starts and three when it finishes. After the finishing pass, the owning
 * DpsAbstractWebView is notified.
 */
package com.elretor.zombie.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.folioview.controller.NavigationController;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

/**
 * The DpsWebViewClient is responsible for managing various callbacks from the WebView.
 * This currently handles
 * 1. injecting JavaScript
 * 2. keeping track of URLs that are handled by the webviewer.
 */
public class DpsWebViewClient extends WebViewClient  {

    @Inject
    NavigationController _navigationController;

    @Inject
    NetworkUtils _networkUtils;

    /**
     * Injects itself through the application graph, so both fields are set even when the client is
     * created with plain new.
     */
    public DpsWebViewClient() {
        ((MainApplication) MainApplication.getAppContext())
                .getApplicationGraph()
                .inject(this);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        // Starts as true, so every branch except the last one stops the WebView from loading the
        // URL itself.
        boolean retVal = true;
        Uri uri = Uri.parse(urlString);
        // Resolvability is checked before the scheme. A navto or goto link reaches the
        // NavigationController only if UriUtils accepts it, and the call then returns true.
        if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", urlString);
        } else if ("navto".equalsIgnoreCase(uri.getScheme())) {
            _navigationController.handleNavToUri(uri);
        } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
            _navigationController.handleGoToUri(uri);
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", urlString);
            // Only this branch returns false, which lets the WebView load the URL normally.
            retVal = false;
        }
        return retVal;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        // Logs the error before passing it on, so the base WebViewClient handling still runs.
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // about:blank gets no scripts. For any other page, the early bridge script is injected at
        // load start, before the page has finished.
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            // Inject javascript for this page ASAP
            injectJavascript(view, readFile(view, "webview/adobe_event_bridge_early.js"));
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);
        // The bridge's VALUE_FROM_JAVA__IS_API_15 placeholder becomes "true" below JELLY_BEAN (API
        // 16), so on API 15 the script sees true, and on API 19 it sees false.
        if (!url.equals("about:blank")) {
            // Inject Javascript into the HTML
            injectJavascript(view, readFile(view, "webview/adobe_event_bridge.js")
                            .replace("VALUE_FROM_JAVA__IS_API_15", Boolean.toString(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)));
            // Runs after the bridge script and before the new-windows script. The view must be a
            // DpsAbstractWebView for the onPageFinished cast that follows.
            injectJavascript(view, readFile(view, "webview/adobedps_walk_dom_elements.js"));
            injectJavascript(view, readFile(view, "webview/adobedps_new_windows.js"));
            ((DpsAbstractWebView) view).onPageFinished();
        }
    }

    /**
     * Below KitKat the script is loaded as a javascript: URL; from KitKat on it goes through
     * evaluateJavascript, with no callback for the result.
     */
    @SuppressLint("NewApi")
    private void injectJavascript(WebView view, String script) {
        // Inject Javascript into the HTML
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            view.loadUrl("javascript:" + script);
        } else {
            view.evaluateJavascript(script, null);
        }
    }

    /**
     * Reads an asset file as UTF-8 text. It logs and returns null if the asset cannot be opened or
     * read.
     */
    private String readFile(WebView webView, String file) {
        Closer closer = Closer.create();
        try {
            // Registering with the Closer lets the finally block close the stream on both the
            // success and failure paths.
            InputStream input = closer.register(webView.getContext().getAssets().open(file));
            InputStreamReader inputReader = new InputStreamReader(input, Charsets.UTF_8);
            return CharStreams.toString(inputReader);
        } catch (IOException ioe) {
            DpsLog.e(DpsLogCategory.WEBVIEW, ioe, "Cannot read %s", file);
        } finally {
            try {
                // Errors from closing are dropped, so a close failure never hides the text that
                // was already read.
                closer.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
        return null;
    }

}
