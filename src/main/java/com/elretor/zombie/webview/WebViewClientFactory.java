/*
 * Singleton factory that returns a new InAppBrowserClient on every call, for a WebView to use.
 */
package com.elretor.zombie.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewClientFactory {

    @Inject
    public WebViewClientFactory() { }

    public InAppBrowserClient createInAppBrowserClient()
    {
        return new InAppBrowserClient();
    }
}
