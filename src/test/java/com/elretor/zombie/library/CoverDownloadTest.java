/*
 * Drives the library screen from launch through a free folio's cover: a tap starts the download, a
 * change handler pauses it once the folio turns viewable, a tap on the button resumes it, and a
 * tap on the finished cover starts the reader. The handler runs on a thread other than the test's
 * and passes the notification it saw back through a volatile field. The test reads that field only
 * after the button shows "Resume". cover() walks the view tree on each poll to find the cover
 * under test.
 */
package com.elretor.zombie.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.R;
import com.elretor.zombie.TestSupport;
import com.elretor.zombie.folioview.FolioActivity;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.signal.Signal;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** From the program's start: a tap on a free folio's cover downloads it, with its progress shown, and it then opens. */
@RunWith(RobolectricTestRunner.class)
public class CoverDownloadTest
{
    private Signal.Handler<List<PropertyChange<Folio>>> _handler;
    /**
     * Written by the change handler and read by the test thread after the wait for "Resume";
     * volatile so that read sees the write.
     */
    private volatile Notification _downloading;

    @Test
    public void tapOnAFreeCoverDownloadsItAndThenOpensIt() throws Exception
    {
        TestSupport.startServer();
        Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().visible().get();
        // The cover appears only once the library has loaded its folios, so the tree is polled
        // until it holds one before any of its views are read.
        TestSupport.waitFor(() -> cover(library.getWindow().getDecorView()) != null);
        CoverView cover = cover(library.getWindow().getDecorView());
        TextView button = (TextView) cover.findViewById(R.id.cover_button);
        ProgressBar progress = (ProgressBar) cover.findViewById(R.id.cover_progress);
        assertEquals("Download", button.getText().toString());
        NotificationManager notifications = (NotificationManager) library.getSystemService(Context.NOTIFICATION_SERVICE);
        Folio folio = TestSupport.get(LibraryModel.class).getFolios().get("sample-free");
        // the user pauses once the first article is in (signals hold their handlers weakly: kept in a field)
        folio.getChangedSignal().add(_handler = changes -> {
            // Only the first change of each batch is looked at, and only a change of isViewable to
            // true pauses the download; every other change passes through.
            if (changes.get(0).getPropertyName().equals("isViewable") && folio.isViewable())
            {
                // Taken before pause(), because pausing removes the notification, as the
                // assertNull below checks.
                _downloading = shadowOf(notifications).getNotification(0);
                folio.getCurrentStateChangingOperation().pause();
            }
        });

        cover.performClick();
        TestSupport.waitFor(() -> button.getText().toString().equals("Resume"));
        assertEquals(View.VISIBLE, progress.getVisibility());
        // A value strictly between 0 and 100 shows the pause landed partway through the download,
        // not before or after it.
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < 100);
        assertEquals("Local Sample Magazine Issue 1", _downloading.extras.getString(Notification.EXTRA_TITLE));
        // The notification's progress is checked against 1000, not against the bar's 100.
        int permille = _downloading.extras.getInt(Notification.EXTRA_PROGRESS);
        assertTrue(permille > 0 && permille < 1000);
        // a paused download takes its notification away
        assertNull(shadowOf(notifications).getNotification(0));

        // The same button now resumes the paused operation, and waiting for "View" covers the rest
        // of the download.
        button.performClick();
        TestSupport.waitFor(() -> button.getText().toString().equals("View"));
        assertTrue(folio.isInstalled());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(library.getString(R.string.download_complete),
                shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT));

        // Once the folio is installed, a tap on the cover opens it instead of downloading.
        cover.performClick();
        // Robolectric records started activities instead of launching them, so the intent can be
        // read back here.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("sample-free", open.getStringExtra("folioId"));
    }

    /** The shown cover of the free sample issue. */
    private static CoverView cover(View view)
    {
        // Matching on the subtitle skips hidden covers and covers of other issues; the cast
        // expects each CoverView to hold a cover_subtitle TextView.
        if (view instanceof CoverView && view.getVisibility() == View.VISIBLE
                && "Issue 1".equals(((TextView) view.findViewById(R.id.cover_subtitle)).getText().toString()))
        {
            return (CoverView) view;
        }
        // Depth-first in child order, first match wins; for a view that is not a ViewGroup the
        // loop ends at once and null is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            CoverView cover = cover(((ViewGroup) view).getChildAt(i));
            if (cover != null)
            {
                return cover;
            }
        }
        return null;
    }
}
