/*
 * Checks that the library screen shows the usage-tracking prompt on its first start, that tracking
 * stays off until the prompt's positive button is pressed and then turns on, and that a second
 * library start shows no prompt because the answer has been kept.
 */
package com.elretor.zombie.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The usage-tracking opt-in prompt the settings ask for (Analytics/ShowOptInDialog). */
@RunWith(RobolectricTestRunner.class)
public class TrackerServiceUtilsTest
{
    @Test
    public void libraryAsksOnceAndTheAnswerTurnsTrackingOn() throws Exception
    {
        TestSupport.startServer();
        final TrackerService tracker = TestSupport.get(TrackerService.class);
        Robolectric.buildActivity(LibraryActivity.class).setup();
        TestSupport.waitFor(() -> true);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Usage tracking", shadowOf(prompt).getTitle().toString());
        // off until the user opts in
        assertFalse(tracker.getTrackerEnabled());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effect is awaited rather than asserted at once, since it may reach the
        // tracker only after the click returns.
        TestSupport.waitFor(() -> tracker.getTrackerEnabled());

        // Clears the recorded dialogs so the null check below can only see a dialog that the
        // second library start itself would show.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(LibraryActivity.class).setup();
        TestSupport.waitFor(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
