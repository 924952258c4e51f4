package com.elretor.zombie.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

/**
 * The DpsWebChromeClient forwards console messages to the log and manages JavaScript alerts.
 */
public class DpsWebChromeClient extends WebChromeClient {

    /**
     * Off by default, so JavaScript alerts are confirmed silently until setJsAlertsEnabled(true)
     * is called.
     */
    private boolean _jsAlertsEnabled = false;

    /**
     * Maps each console level to the matching log level; TIP, DEBUG and any other level go to
     * debug. Each entry ends with source and line, e.g. "x is undefined\n    at page.html:12".
     */
    @Override
    public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }
        // Returning true marks the message as handled, so the WebView does not print it again
        // itself.
        return true;
    }

    /**
     * @param view the WebView that is initiating the callback.
     * @param url the url of the page requesting the dialog.
     * @param message value of the message passed in from the JavaScript.
     * @param result a JsResult to confirm that the user hit enter.
     * @return true if the alert was handled here (alerts disabled), false to show it.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);

        boolean retval ;

        // Confirming the result lets the page's alert() return; returning true then suppresses the
        // platform dialog.
        if (!_jsAlertsEnabled)
        {
            result.confirm();
            retval = true;
        }
        else {
            retval = false;
        }

        return retval;
    }

    /**
     * Increases the database quota when it has been exceeded.
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long quota, long estimatedDatabaseSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
          // Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
          quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
    }

    public void setJsAlertsEnabled(boolean enabled) {
        _jsAlertsEnabled = enabled;
    }

}
