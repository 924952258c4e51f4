/*
 * Runs LibraryActivity under Robolectric with two shadows: one adds index.html to the asset
 * listing of library, and the other records every URL loaded into a WebView. The test plays the
 * page's side by calling the bridge's out method with event messages, then checks the native
 * side's replies by searching the recorded javascript URLs. A local stub server is started inside
 * the test and stopped after each test.
 */
package com.elretor.zombie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.webkit.WebView;

import com.elretor.zombie.jsapi.JsApiMediator;

import com.elretor.zombie.stubserver.LocalServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowWebView;

/** A publisher's assets/library/index.html turns the library into a web page driven through the JS bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HtmlLibraryFragmentTest.PublisherAssets.class, HtmlLibraryFragmentTest.RecordingWebView.class })
public class HtmlLibraryFragmentTest
{
    /** The app's assets plus the publisher's library/index.html. */
    @Implements(value = AssetManager.class, minSdk = 34)
    public static class PublisherAssets extends ShadowArscAssetManager14
    {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException
        {
            // The stock listing comes first, so every other path lists the real assets unchanged.
            String[] list = ShadowArscAssetManager10.nativeList(ptr, path);
            if (!"library".equals(path))
            {
                return list;
            }
            // A null listing is treated as empty before the name is added.
            List<String> names = new ArrayList<String>(list == null ? new ArrayList<String>() : Arrays.asList(list));
            names.add("index.html");
            return names.toArray(new String[0]);
        }
    }

    /** Keeps every URL the page is given, the bridge's messages among them. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView
    {
        /**
         * Static so the test can read it without reaching the shadow instance; because it outlives
         * each test, the test clears it first.
         */
        static final List<String> urls = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url)
        {
            // Uses the same monitor as sent(), so adding a URL and scanning the list never
            // overlap.
            synchronized (urls)
            {
                urls.add(url);
            }
            super.loadUrl(url);
        }
    }

    /** This class's own sandbox has its own server: the port is left free for the others. */
    @After
    public void stopServer()
    {
        LocalServer.stop();
    }

    @Test
    public void pageGetsTheLibraryThroughTheBridge() throws Exception
    {
        // Cleared first because the list is static and keeps URLs from earlier tests.
        RecordingWebView.urls.clear();
        TestSupport.startServer();
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        HtmlLibraryFragment fragment = (HtmlLibraryFragment) activity.getFragmentManager().findFragmentByTag("libraryFragmentTag");
        WebView page = (WebView) fragment.getView();
        // The first URL loaded must be the publisher's page from the assets.
        assertEquals("file:///android_asset/library/index.html", RecordingWebView.urls.get(0));
        // The object the fragment registered under this name is the one the page's script would
        // call.
        JsApiMediator bridge = (JsApiMediator) shadowOf(page).getJavascriptInterface("_adobedps_native_bridge");

        // Sends the page's startup events; after them the native side is expected to answer with
        // an _initialize message.
        bridge.out("{event:{type:'BridgeInitialized',bridgeLocation:'bridge'}}");
        bridge.out("{event:{type:'LibraryAPIReady',version:'1.0',id:'library'}}");
        TestSupport.waitFor(() -> sent("'_initialize')") != null);
        for (String service : new String[] { "authenticationService", "libraryService", "transactionManager", "dialogService",
                "deviceService", "configurationService", "analyticsService", "settingsService" })
        {
            // Each service must appear with its path in that one _initialize message; the service
            // name serves as the assertion message.
            assertTrue(service, sent("'_initialize')").contains("\"path\":\"" + service + "\""));
        }

        // a transaction the native side does not know is taken back at once
        actions("{action:'add',path:'transactionManager',data:{type:'NoSuchTransaction',id:'t0'}}", bridge);
        // An unknown transaction type is answered with a remove message for its id.
        TestSupport.waitFor(() -> sent("\"remove\":\"t0\"") != null);
        // a library update fills the page's folio map
        actions("{action:'add',path:'transactionManager',data:{type:'LibraryUpdateTransaction',id:'t1'}},"
                + "{action:'call',path:\"transactionManager._allTransactions['t1']\",data:{method:'start'}}", bridge);
        // Both the folio map update and the removal of t1 must have arrived before the map's
        // content is checked.
        TestSupport.waitFor(() -> sent("\"path\":\"libraryService.folioMap\"") != null && sent("\"remove\":\"t1\"") != null);
        assertTrue(sent("\"path\":\"libraryService.folioMap\"").contains("sample-free"));

        // the dialog service opens a link in the web view activity
        actions("{action:'call',path:'dialogService',data:{method:'open',url:'http://127.0.0.1:18080/privacy'}}", bridge);
        // The started intent must name WebViewActivity and carry the opened address as its url
        // extra.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/privacy", opened.getStringExtra("url"));
    }

    private static void actions(String actions, JsApiMediator bridge)
    {
        // Wraps one or more comma-separated action objects in the LibraryAPIActions event the page
        // sends.
        bridge.out("{event:{type:'LibraryAPIActions',actions:[" + actions + "]}}");
    }

    /** The last message to the page's bridge that contains the text, or null. */
    private static String sent(String text)
    {
        synchronized (RecordingWebView.urls)
        {
            // Scans from the newest URL backwards, so the most recent matching message is the one
            // returned.
            for (int i = RecordingWebView.urls.size() - 1; i >= 0; i--)
            {
                String url = RecordingWebView.urls.get(i);
                // Only URLs passed to the page's bridge.input count; other loads, such as the
                // index page, are skipped.
                if (url.startsWith("javascript:bridge.input(") && url.contains(text))
                {
                    return url;
                }
            }
        }
        return null;
    }
}
