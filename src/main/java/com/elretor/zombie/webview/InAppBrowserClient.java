/*
 * Keeps every link inside the same WebView: each navigation request is loaded into the view again,
 * and true is returned.
 */
package com.elretor.zombie.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InAppBrowserClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and then returning true leaves exactly one load of it in this view.
        view.loadUrl(url);
        return true;
    }
}
