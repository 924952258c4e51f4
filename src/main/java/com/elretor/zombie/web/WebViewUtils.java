package com.elretor.zombie.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This is a Utility Class that is to be used to configure the entire WebView for the Viewer.
 */
@Singleton
public class WebViewUtils {

    @Inject
    public WebViewUtils() {
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public void applyViewerConfig(WebView webView) {
        // Enabling DOM storage
        webView.getSettings().setDomStorageEnabled(true);
        // Setting Database Path
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            // Below KitKat an explicit database path is set, here the app-private "webdb"
            // directory, which getDir creates if absent.
            File dir = webView.getContext().getDir("webdb", Context.MODE_PRIVATE);
            webView.getSettings().setDatabasePath(dir.getPath());
        }
        // Enabling database storage
        webView.getSettings().setDatabaseEnabled(true);
        // Enable JavaScript in the WebView
        webView.getSettings().setJavaScriptEnabled(true);
        // Web contents debugging is switched on only for debuggable builds on API 19 or later; the
        // call is static, so it affects every WebView in the process.
        if (Build.VERSION.SDK_INT >= 19
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    } // applyViewerConfig()


}
