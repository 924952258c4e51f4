/*
 * Opens WebViewActivity with a url extra and checks it through Robolectric's WebView shadow. The
 * checks cover the loaded URL, links staying in the same view, the action bar's progress,
 * cancel/refresh and back controls, and the external button. Progress values are fed by hand to
 * the chrome client the activity installed, and the back state is set on the shadow before the
 * final progress call.
 */
package com.elretor.zombie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app browser, as the HTML library's dialog service opens it in WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest
{
    @Test
    public void browserShowsThePageWithItsControls() throws Exception
    {
        TestSupport.startServer();
        String url = "http://127.0.0.1:18080/privacy";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView page = (WebView) activity.findViewById(R.id.wv_content);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        View bar = activity.getActionBar().getCustomView();
        View back = bar.findViewById(R.id.ib_back);
        View cancelRefresh = bar.findViewById(R.id.ib_cancel_refresh);
        View progress = activity.findViewById(R.id.pb_progress);
        // The shadow's canGoBack is still false, so back starts disabled.
        assertFalse(back.isEnabled());

        // a link in the page stays in the app
        String link = "http://127.0.0.1:18080/fulfillment/folios";
        // The client takes over the link and loads it into the same view, which shows up as the
        // last loaded URL.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        // while loading the bar shows progress and the button cancels; once done it reloads
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        chrome.onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("Cancel", cancelRefresh.getContentDescription().toString());
        // canGoBack is set before the progress reaches 100. That way back is enabled when the
        // finished load refreshes the controls.
        shadowOf(page).setCanGoBack(true);
        chrome.onProgressChanged(page, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Refresh", cancelRefresh.getContentDescription().toString());
        assertTrue(back.isEnabled());
        back.performClick();
        // The click must reach goBack exactly once.
        assertEquals(1, shadowOf(page).getGoBackInvocations());

        // the page the browser shows opens outside on request
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getUrl()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        bar.findViewById(R.id.ib_external).performClick();
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
