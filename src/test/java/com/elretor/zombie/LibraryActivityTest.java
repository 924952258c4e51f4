/*
 * Drives the library activity under Robolectric against the local server's catalogue and checks
 * what a user sees and can do there. The tests cover the cover grid, the overflow menu's entries
 * and what each one starts, the sign-in dialog's checks and the sign-out, and the mobile-data
 * question before downloads. Each test first calls TestSupport.startServer, which sets the server,
 * a connected Wi-Fi network, storage and memory. Then start() builds the activity, and
 * TestSupport.waitFor runs the main looper until background results reach the views, which
 * covers() finds by walking the window's view tree.
 */
package com.elretor.zombie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elretor.zombie.library.CoverView;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.settings.SettingsActivity;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.stubserver.LocalServer;
import com.elretor.zombie.utils.PreferencesService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The library screen from the launcher: covers, the overflow menu, sign in and out, metered networks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryActivityTest
{
    @Test
    public void startShowsTheCatalogueAsCovers() throws Exception
    {
        TestSupport.startServer();
        final Activity activity = start();
        // Waits until there are two covers and both have an image drawable. Covers can already
        // carry their texts while their images are still missing, so a check on size alone could
        // pass too early.
        TestSupport.waitFor(() -> covers(activity).size() == 2 && previews(activity) == 2);
        // newest first: the paid issue at its store price, then the free one to download
        List<CoverView> covers = covers(activity);
        // The indexes follow the order that collect() walks the views in, which is the grid's
        // order.
        assertCover(covers.get(0), "Issue 2", "$1.99");
        assertCover(covers.get(1), "Issue 1", "Download");
    }

    @Test
    public void offlineStartFetchesTheLibraryWhenTheNetworkComes() throws Exception
    {
        TestSupport.startServer();
        // Starting and then stopping the server leaves storage and memory set up with no server to
        // answer. With no active network, the activity starts with nothing to fetch and the grid
        // stays empty.
        LocalServer.stop();
        TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        final Activity activity = start();
        assertTrue(covers(activity).isEmpty());
        // startServer also sets Wi-Fi back to connected. The connectivity broadcast is sent by
        // hand and is the only signal the running activity gets, so the two covers have to come
        // from its reaction to that broadcast.
        TestSupport.startServer();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor(() -> covers(activity).size() == 2);
    }

    @Test
    public void overflowMenuOffersTheLibraryActions() throws Exception
    {
        TestSupport.startServer();
        LibraryActivity activity = start();
        // The shadow returns the menu the activity itself filled in. Hidden items stay in that
        // menu, so only the visible ones are collected, in their menu order.
        Menu menu = shadowOf(activity).getOptionsMenu();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).isVisible())
            {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        // the developer entries and search are taken out; subscribe and privacy policy are set up
        assertEquals("[Sign in, Subscribe, Settings, Privacy policy, About]", titles.toString());

        shadowOf(activity).clickMenuItem(R.id.library_action_about);
        // Only the start of the About dialog's message is fixed, so whatever follows the two line
        // breaks may vary.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Zombie Reader\n\n"));

        // Registers a browser entry for exactly this view intent in the shadow package manager, so
        // the intent resolves. The assertion then compares only the data URI of the intent the
        // menu item started.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/privacy"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse, browser);
        shadowOf(activity).clickMenuItem(R.id.library_action_privacy_policy);
        assertEquals(browse.getData(), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(activity).clickMenuItem(R.id.library_action_settings);
        // Settings is started by its component, so the class name identifies it.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the store stand-in completes no purchase, so no subscription starts (once the start's library update is over)
        TestSupport.waitFor(() -> TestSupport.get(LibraryModel.class).getCurrentStateChangingOperation() == null);
        // If the store completes no purchase, clicking Subscribe must leave no state-changing
        // operation behind.
        shadowOf(activity).clickMenuItem(R.id.library_action_subscribe);
        // A condition that is already true makes waitFor idle the main looper exactly once, which
        // runs the work the click posted before the check.
        TestSupport.waitFor(() -> true);
        assertNull(TestSupport.get(LibraryModel.class).getCurrentStateChangingOperation());
    }

    @Test
    public void signInShowsMistakesInTheDialogAndSignOutFollowsFromTheMenu() throws Exception
    {
        TestSupport.startServer();
        final LibraryActivity activity = start();
        final LibraryModel library = TestSupport.get(LibraryModel.class);
        // Sign-in is tried only once the start's library update has finished and no state-changing
        // operation is running.
        TestSupport.waitFor(() -> library.getCurrentStateChangingOperation() == null);
        shadowOf(activity).clickMenuItem(R.id.library_action_signin);
        // The dialog's views live in the fragment's own dialog window, not in the activity's view
        // tree, so they are looked up from that window's decor view.
        final DialogFragment auth = (DialogFragment) activity.getFragmentManager().findFragmentByTag("authDialog");
        View dialog = auth.getDialog().getWindow().getDecorView();
        View signIn = dialog.findViewById(R.id.loginButton);
        final TextView error = (TextView) dialog.findViewById(R.id.errorView);
        TextView id = (TextView) dialog.findViewById(R.id.auth_id_edittext);
        TextView password = (TextView) dialog.findViewById(R.id.auth_password_edittext);

        // An empty id and then an empty password are rejected at once, with no waiting. The wrong
        // password needs the server's answer, so that case is waited for.
        signIn.performClick();
        assertEquals(activity.getString(R.string.auth_empty_id_error_message), error.getText().toString());
        id.setText("reader@example.com");
        signIn.performClick();
        assertEquals(activity.getString(R.string.auth_empty_password_error_message), error.getText().toString());
        password.setText("wrong");
        signIn.performClick();
        TestSupport.waitFor(() -> error.getText().toString().equals(activity.getString(R.string.auth_failure_message)));
        assertFalse(library.isSignedIn());

        password.setText("secret");
        signIn.performClick();
        // A correct password signs the user in and dismisses the dialog, which makes getDialog()
        // return null.
        TestSupport.waitFor(() -> library.isSignedIn() && auth.getDialog() == null);
        // The same menu item toggles between sign in and sign out, so its title is read again
        // until it changes.
        TestSupport.waitFor(() -> "Sign out".equals(
                shadowOf(activity).getOptionsMenu().findItem(R.id.library_action_signin).getTitle().toString()));

        // Clicking the same item now signs out, and the test waits until the operation that does
        // it has ended.
        shadowOf(activity).clickMenuItem(R.id.library_action_signin);
        TestSupport.waitFor(() -> !library.isSignedIn() && library.getCurrentStateChangingOperation() == null);
    }

    @Test
    public void meteredNetworkAsksBeforeTheFirstDownloads() throws Exception
    {
        TestSupport.startServer();
        TestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        // Usage tracking is set off in preferences before the activity starts.
        TestSupport.get(PreferencesService.class).setBoolean(R.string.USAGE_TRACKING_ENABLE_SETTING_KEY, false);
        final Activity activity = start();
        // an empty library is not fetched over mobile data unasked
        AlertDialog question = meteredQuestion();
        assertTrue(covers(activity).isEmpty());
        // The positive button allows this one fetch, and the two covers follow.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> covers(activity).size() == 2);

        // "yes" was for once: a download asks again; "no" starts nothing, "always" starts it and asks no more
        final Folio free = TestSupport.get(LibraryModel.class).getFolios().get("sample-free");
        // The second cover is the free issue, as the first test shows. The same button view is
        // clicked again in the steps below.
        View download = covers(activity).get(1).findViewById(R.id.cover_button);
        download.performClick();
        // The negative button starts nothing, so the folio has no state-changing operation.
        meteredQuestion().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(free.getCurrentStateChangingOperation());
        download.performClick();
        // The neutral button downloads the issue until it can be viewed, the button reads View,
        // and library_download_metered_key is stored as true, so later downloads ask no more.
        meteredQuestion().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.waitFor(() -> free.isViewable()
                && "View".equals(((TextView) covers(activity).get(1).findViewById(R.id.cover_button)).getText().toString()));
        assertTrue(TestSupport.get(PreferencesService.class).getBoolean(R.string.library_download_metered_key));
    }

    /**
     * setup() takes the activity through create, start and resume. A single idle afterwards runs
     * the messages posted during setup before the caller looks at the views.
     */
    static LibraryActivity start() throws Exception
    {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        return activity;
    }

    /**
     * Waits until the latest alert dialog is showing and titled "Mobile data", then returns it.
     * Each call therefore gets the question raised by the click just before it.
     */
    private static AlertDialog meteredQuestion() throws Exception
    {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Mobile data".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Every cover carries the same magazine title; the subtitle holds the issue and the button
     * shows its action.
     */
    private static void assertCover(CoverView cover, String number, String action)
    {
        assertEquals("Local Sample Magazine", ((TextView) cover.findViewById(R.id.cover_title)).getText().toString());
        assertEquals(number, ((TextView) cover.findViewById(R.id.cover_subtitle)).getText().toString());
        assertEquals(action, ((TextView) cover.findViewById(R.id.cover_button)).getText().toString());
    }

    /**
     * Counts the covers whose image view already holds a drawable.
     */
    private static int previews(Activity activity)
    {
        int count = 0;
        for (CoverView cover : covers(activity))
        {
            if (((ImageView) cover.findViewById(R.id.cover_image)).getDrawable() != null)
            {
                count++;
            }
        }
        return count;
    }

    /** The shown covers, in grid order. */
    static List<CoverView> covers(Activity activity)
    {
        List<CoverView> covers = new ArrayList<CoverView>();
        // The walk starts at the window's decor view, so it also reaches the covers inside any
        // lists or grids.
        collect(activity.getWindow().getDecorView(), covers);
        return covers;
    }

    /**
     * Walks the tree depth first, with children in index order. A visible cover is added and not
     * searched further, while a hidden one is walked into only if it is a ViewGroup. Only each
     * cover's own visibility is checked, not its parents'.
     */
    private static void collect(View view, List<CoverView> covers)
    {
        if (view instanceof CoverView && view.getVisibility() == View.VISIBLE)
        {
            covers.add((CoverView) view);
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), covers);
            }
        }
    }
}
