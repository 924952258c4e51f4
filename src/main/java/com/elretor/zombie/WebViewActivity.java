package com.elretor.zombie;

/**
 * Shows the URL of its "url" extra in the in-app browser; the HTML library's dialog service opens
 * it. It is the {@link InAppBrowserActivity} under the name that service starts.
 */
public class WebViewActivity extends InAppBrowserActivity {

    public WebViewActivity() {
        // Fields are injected at construction, so they are set before onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
}
