package com.elretor.zombie.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elretor.zombie.TestSupport;
import com.elretor.zombie.folioview.FolioActivity;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.model.Folio;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The SD-card browser lists folders below external storage and opens a folio folder (one article's
 * root, a copy of the sample's "pages" article) in the reader, which keeps it out of the library.
 */
@RunWith(RobolectricTestRunner.class)
public class SdcardBrowserActivityTest
{
    @Test
    public void browsesFoldersAndOpensAFolio() throws Exception
    {
        File sdcard = Environment.getExternalStorageDirectory();
        File folio = new File(sdcard, "magazines/issue1");
        folio.mkdirs();
        // The relative path resolves against the test's working directory. If the folder is
        // absent, listFiles gives null and this loop throws.
        for (File file : new File("stubs/folios/sample-free/pages").listFiles())
        {
            Files.copy(file.toPath(), new File(folio, file.getName()).toPath());
        }
        new File(sdcard, "music").mkdirs();
        TestSupport.mountStorage();
        TestSupport.setMemoryClass();
        SdcardBrowserActivity activity = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
        // These child indexes depend on the layout order: list second; first row has BACK at 0 and
        // the path field at 1.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) screen.getChildAt(1);
        EditText path = (EditText) ((ViewGroup) screen.getChildAt(0)).getChildAt(1);
        Button back = (Button) ((ViewGroup) screen.getChildAt(0)).getChildAt(0);
        assertEquals("[magazines, music]", names(list).toString());

        // a plain folder is entered; a folder with Folio.xml is marked and opens in the reader
        list.performItemClick(null, 0, 0);
        assertEquals("/magazines", path.getText().toString());
        assertEquals("[issue1]", names(list).toString());
        assertEquals(Color.GREEN, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
        list.performItemClick(null, 0, 0);
        // Peeking leaves the intent queued, so getNextStartedActivity below still returns it.
        assertEquals(FolioActivity.class.getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(folio), opened.getParcelableExtra("folio_dir"));

        // a path that is not there keeps the list; BACK goes up a level
        path.setText("/magazines/nowhere");
        assertEquals("[issue1]", names(list).toString());
        back.performClick();
        assertEquals("/magazines", path.getText().toString());
        back.performClick();
        assertEquals("[magazines, music]", names(list).toString());
        // A path without a leading slash but with a trailing one still goes up to the root "/".
        path.setText("magazines/");
        back.performClick();
        assertEquals("/", path.getText().toString());

        // the reader draws the article's first page, its red band below the action bar
        ActivityController<FolioActivity> controller = Robolectric.buildActivity(FolioActivity.class, opened).setup().visible();
        // The & 0xffffff drops alpha, so the page pixel and the screen pixel are compared by RGB
        // only.
        int band = BitmapFactory.decodeFile("stubs/folios/sample-free/pages/page1.png").getPixel(384, 100) & 0xffffff;
        TestSupport.waitFor(() -> pixel(controller.get(), 160, 70) == band);
        // turning the device rebuilds the reader around the folio it made for the folder
        FolioViewModel viewModel = TestSupport.get(FolioViewModel.class);
        Folio shown = viewModel.getCurrentFolio();
        controller.recreate();
        // The same Folio instance after recreate: the view model keeps it instead of building
        // another from the folder.
        assertSame(shown, viewModel.getCurrentFolio());
        assertEquals(0, TestSupport.get(LibraryModel.class).getFolios().size());
        // a folder whose Folio.xml can't be read: the reader finishes
        new File(sdcard, "music/Folio.xml").createNewFile();
        // Copying the intent keeps its other extras; only folio_dir changes.
        Intent unreadable = new Intent(opened).putExtra("folio_dir", Uri.fromFile(new File(sdcard, "music")));
        assertTrue(Robolectric.buildActivity(FolioActivity.class, unreadable).setup().get().isFinishing());
        // Even after a restart, nothing opened from a folder has been stored in the library.
        TestSupport.restart();
        assertEquals(0, TestSupport.get(LibraryModel.class).getFolios().size());
    }

    /** The activity's screen at (x, y), drawn as a frame of the display would be. */
    private static int pixel(Activity activity, int x, int y)
    {
        // Runs main-looper work due within 16 ms, about one 60 Hz frame, so each check sees
        // freshly drawn content.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return TestSupport.drawScreen(activity).getPixel(x, y) & 0xffffff;
    }

    private static List<String> names(ListView list)
    {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // The cast assumes every row view is a TextView; a different row layout breaks this
            // helper.
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return names;
    }
}
