package com.elretor.zombie.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.jsapi.LibraryApiMediator;
import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.utils.UriUtils;
import com.elretor.zombie.web.DpsWebChromeClient;
import com.elretor.zombie.web.WebViewUtils;

import javax.inject.Inject;

/**
 * Custom view for displaying the library. This class load the html
 * content for the library view. It also provide some support
 * for the bridging of native calls going into the web page.
 */
public class HtmlLibraryView extends WebView {
  @Inject
  WebViewUtils _webViewUtils;

  @Inject
  ExternalIntentHandler _externalIntentHandler;

  @SuppressLint("NewApi")
  public HtmlLibraryView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    // Needs the fields set by the inject call above.
    _webViewUtils.applyViewerConfig(this);

    // We need to be able to load files from the asset directory using JS
    if (Build.VERSION.SDK_INT >= 16) {
      // File pages may read other file URLs but no other origins.
      getSettings().setAllowUniversalAccessFromFileURLs(false);
      getSettings().setAllowFileAccessFromFileURLs(true);
    }

    // Turn on zooming
    this.getSettings().setLoadWithOverviewMode(true);
    // A wide viewport with overview mode fits the page to the screen and makes pinch zoom
    // possible.
    this.getSettings().setUseWideViewPort(true);
    this.getSettings().setSupportZoom(true);
    this.getSettings().setBuiltInZoomControls(true);
    // Built-in zoom stays on for pinch gestures while the on-screen zoom buttons are hidden.
    this.getSettings().setDisplayZoomControls(false);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onFinishInflate() {
    // The bridge name must match what library/index.html calls.
    addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
    loadUrl("file:///android_asset/library/index.html");

    setOnLongClickListener(new OnLongClickListener() {
      public boolean onLongClick(View v) {
        return true;
      }
    });

    setLongClickable(false);

    setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        boolean handled = false;
        Uri requestedUri = Uri.parse(url);

        if (!UriUtils.isFileUri(requestedUri)) {
          if (_externalIntentHandler.handleUri(requestedUri) || UriUtils.isHttpUri(requestedUri)) {
            // The external handler knew how to deal with this URI, or it is a web address
            // that must not load beside the native bridge, so lets make the webview ignore it
            handled = true;
          }
        }

        if(handled) {
          DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
        } else {
          DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
        }


        // Returning true stops the WebView from loading the URL.
        return handled;
      }
    });

    DpsWebChromeClient dpsWebChromeClient = new DpsWebChromeClient();
    // JavaScript alerts are turned on for the library page; the banner view keeps the client
    // default.
    dpsWebChromeClient.setJsAlertsEnabled(true);
    setWebChromeClient(dpsWebChromeClient);
  }
}
