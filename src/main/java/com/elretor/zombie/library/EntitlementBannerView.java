/*
 * Web view that shows a banner page from the app assets and exposes a native bridge to its script.
 * The constructor first injects WebViewUtils through the application graph and applies the viewer
 * configuration. After inflation the bridge is registered before the page loads, and touch
 * handling drops move and scroll events so the banner stays still while taps still reach the page.
 */
package com.elretor.zombie.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.jsapi.LibraryApiMediator;
import com.elretor.zombie.web.DpsWebChromeClient;
import com.elretor.zombie.web.WebViewUtils;

import javax.inject.Inject;

public class EntitlementBannerView extends WebView {
  @Inject
  WebViewUtils _webViewUtils;
  
  public EntitlementBannerView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    // Injection has to come first; before inject(this) runs, _webViewUtils is still null.
    _webViewUtils.applyViewerConfig(this);
  }
  
  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onFinishInflate() {
    // Added before loadUrl because a JavaScript interface only becomes visible to pages loaded
    // after it is added.
    addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
    loadUrl("file:///android_asset/banner/index.html");
    setHorizontalScrollBarEnabled(false);
    setVerticalScrollBarEnabled(false);

    setOnLongClickListener(new OnLongClickListener() {
      public boolean onLongClick(View v) {
        return true;
      }
    });
    
    setLongClickable(false);
    setWebChromeClient(new DpsWebChromeClient());
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (event.getAction()  == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_SCROLL) {
      // do nothing, don't want banner view scrolling
    } else {
      super.onTouchEvent(event);
    }
    
    // Returning true in every case marks each event as consumed, including the dropped moves.
    return true;
  }
}
