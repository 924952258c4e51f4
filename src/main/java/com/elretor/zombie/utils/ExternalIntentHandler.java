package com.elretor.zombie.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.analytics.UrlDestination;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles intents that may occur externally, such as from links in content.
 */
@Singleton
public class ExternalIntentHandler {

    /**
     * Members are injected here from the application graph, so the tracker is set before any
     * method runs. When the adapter builds this class, it injects members a second time after
     * construction.
     */
    public ExternalIntentHandler() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Inject
    TrackerService _trackerService;

    /**
     * Fires off an analytics call to track URL clicks and also
     * passes the call to the device.
     *
     * @param uri Uri to handle.
     * @param uriLocation the Screen that the Uri was triggered from.
     * @param overlay The overlay that the Uri was triggered from.
     * @return true if handled, else false.
     */
    public boolean handleUriWithAnalytics(Uri uri, String uriLocation, OverlayType overlay) {
        // Only track URLs that start with http or https
        if (UriUtils.isHttpUri(uri)) {
            // Tracking needs a current activity. Without one the click goes untracked, but the URI
            // is still handled below.
            Context context = MainApplication.getCurrentActivity();

            // Check if we have a valid activity to track with
            if (context != null) {
                _trackerService.trackURLClicks(uri.toString(), UrlDestination.IN_DEVICE_BROWSER,
                        uriLocation, overlay);
            }
        } else {
            // Non-HTTP URIs are logged only. They still fall through to handleUri.
            DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
        }

        // Handle the uri as normal
        return handleUri(uri);
    }

    /**
     * This handles the tap of an URI in a webview, based on the type of URI found the intent will
     * either open a browser or the applicable app for the URI type.
     * HTML file URIs are opened in Chrome or, failing that, the default browser; any other URI is
     * opened with a regular view intent.
     *
     * @param uri The URI that was clicked.
     * @return True if the URI was opened, false otherwise.
     */
    public boolean handleUri(Uri uri) {
        boolean result = false;
        // The MIME type may be null. For non-file URIs it is passed through unchanged.
        String mimeType = UriUtils.getMimeType(uri);

        // Locale.ENGLISH keeps the lower-casing independent of the device locale, so "HTML" always
        // matches "html".
        if (UriUtils.isFileUri(uri) && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
            // An HTML file, assume it's a browsable webpage

            Intent iChrome = new Intent(Intent.ACTION_VIEW);
            iChrome.setDataAndType(uri, mimeType);
            // try to open on Chrome
            iChrome.setClassName("com.android.chrome", "com.android.chrome.Main");
            Intent iBrowser = new Intent(Intent.ACTION_VIEW);
            iBrowser.setDataAndType(uri, mimeType);
            iBrowser.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // The || short-circuits, so the stock browser is tried only when no activity resolves
            // the Chrome intent.
            if (handleIntent(iChrome) || handleIntent(iBrowser)) {
                result = true;
            }
        } else {
            // Non-HTML URIs get no explicit component, so the system picks or asks for the
            // handler.
            Intent intent = new Intent();

            // Set the action/data
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);

            if (handleIntent(intent)) {
                result = true;
            }
        }

        // Both branches end here, so a single error log covers every unopened URI.
        if (!result) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }

        return result;
    }

    /**
     * Pings the device to check if it is capable of handling the Uri.
     * @param uri The Uri to check.
     * @return True if the Uri can be handled, otherwise false.
     */
    public boolean canHandleUri(Uri uri) {
        boolean result = false;

        // A null URI or no current activity both yield false without querying the package manager.
        if (uri != null) {
            Context context = MainApplication.getCurrentActivity();

            if (context != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                // Requests a list of all possible activities, and see if anything can handle it
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
                // Resolution is tested only. Nothing is started, and flags 0 applies no match
                // filtering.
                boolean isIntentSafe = list != null && !list.isEmpty();

                if (isIntentSafe) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Resolves and starts against the current activity. With no current activity this returns
     * false and logs the data string, which may print as "null".
     */
    public boolean handleIntent(Intent intent) {
        boolean result = false;

        Activity context = MainApplication.getCurrentActivity();

        if (context == null) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString());
        } else {
            result = handleIntent(intent, context);
        }

        return result;
    }

    private boolean handleIntent(Intent intent, Context context) {
        boolean result = false;

        // Requests a list of all possible activities, and see if anything can handle it
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        // A null or empty resolver list both mean no handler.
        boolean isIntentSafe = list != null && !list.isEmpty();

        if (isIntentSafe) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }

            // Once any activity resolved, true is returned even when startActivity threw.
            result = true;
        } else {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
        }

        return result;
    }
}
