/*
 * Runs the settings activity on a simulated device whose environment names a second storage
 * volume. It moves storage to that volume through the selector dialog, then unchecks the analytics
 * preference. The nested shadow replaces DeviceUtils.getEnv so that SECONDARY_STORAGE points at a
 * folder under the app cache, and the test mounts that folder through ShadowEnvironment before
 * building the activity. Preference rows are tapped through the fragment's list view with click().
 * Each effect is awaited with waitFor, not asserted right after the tap. The server stopped after
 * each test is started inside the test itself.
 */
package com.elretor.zombie.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.elretor.zombie.TestSupport;
import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.PreferencesService;
import com.elretor.zombie.R;

import com.elretor.zombie.stubserver.LocalServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings screen: storage location (on a device with an SD card) and the analytics opt-out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsActivityTest.SdCardDevice.class, instrumentedPackages = "com.elretor.zombie.utils.DeviceUtils")
public class SettingsActivityTest
{
    /** The device's environment names an SD card (SECONDARY_STORAGE), as such devices do. */
    @Implements(value = DeviceUtils.class, isInAndroidSdk = false)
    public static class SdCardDevice
    {
        @Implementation
        protected String getEnv(String name)
        {
            // For example, getEnv("SECONDARY_STORAGE") returns <cacheDir>/sdcard1, while
            // getEnv("PATH") still returns System.getenv("PATH").
            return "SECONDARY_STORAGE".equals(name) ? sdcard().getPath() : System.getenv(name);
        }

        static File sdcard()
        {
            // The File is built anew on each call, so the shadow and the test name the same path
            // without sharing any state.
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard1");
        }
    }

    /** This class's own sandbox has its own server: the port is left free for the others. */
    @After
    public void stopServer()
    {
        LocalServer.stop();
    }

    @Test
    public void settingsMoveStorageToTheSdCardAndTurnTrackingOff() throws Exception
    {
        TestSupport.startServer();
        // Marks the cache folder as a mounted external volume, so the selector can list it next to
        // internal storage.
        ShadowEnvironment.setExternalStorageState(SdCardDevice.sdcard(), Environment.MEDIA_MOUNTED);
        // Tracking starts enabled so the later tap can turn it off, and the last assertion can
        // prove the change was written back to preferences.
        TestSupport.get(PreferencesService.class).setBoolean(R.string.USAGE_TRACKING_ENABLE_SETTING_KEY, true);
        final TrackerService tracker = TestSupport.get(TrackerService.class);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // waitFor is given a condition that is already true, so queued work runs before the
        // fragment is looked up.
        TestSupport.waitFor(() -> true);
        final PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        final Preference storage = settings.findPreference("storage_location");
        assertEquals("Internal", storage.getSummary().toString());

        click(settings, storage);
        StorageSelectorFragment selector = (StorageSelectorFragment) activity.getFragmentManager()
                .findFragmentByTag("storageSelectorFragmentTag");
        final ListView volumes = (ListView) shadowOf((AlertDialog) selector.getDialog()).getView();
        // The volume list fills in later; row 0 is internal storage and row 1 is the SD card.
        TestSupport.waitFor(() -> volumes.getAdapter().getCount() == 2);
        // the internal row first, then the SD card
        volumes.performItemClick(null, 1, 1);
        // Only the "External (" prefix is checked, which confirms the move was applied; the rest
        // of the summary text is not checked.
        TestSupport.waitFor(() -> storage.getSummary().toString().startsWith("External ("));

        CheckBoxPreference tracking = (CheckBoxPreference) settings.findPreference("analytics_enabled");
        // The checkbox and the tracker service must both start on, to match the preference set
        // before the activity was built.
        assertTrue(tracking.isChecked() && tracker.getTrackerEnabled());
        click(settings, tracking);
        TestSupport.waitFor(() -> !tracker.getTrackerEnabled());
        // The preference now reads false, so the opt-out is stored and not only applied to the
        // tracker.
        assertFalse(TestSupport.get(PreferencesService.class).getBoolean(R.string.USAGE_TRACKING_ENABLE_SETTING_KEY));
    }

    /** A tap on the preference's row of the settings list. */
    private static void click(PreferenceFragment settings, Preference preference)
    {
        // Rows are matched by identity, so the preference must be the instance the fragment
        // returned; if the preference is not listed, nothing is clicked.
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (list.getAdapter().getItem(i) == preference)
            {
                list.performItemClick(null, i, i);
            }
        }
    }
}
