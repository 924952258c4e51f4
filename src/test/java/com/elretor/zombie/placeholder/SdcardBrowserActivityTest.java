package com.elretor.zombie.placeholder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elretor.zombie.folioview.FolioActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SD-card browser lists folders below external storage and opens a folio folder in the reader. */
@RunWith(RobolectricTestRunner.class)
public class SdcardBrowserActivityTest
{
    @Test
    public void browsesFoldersAndOpensAFolio() throws Exception
    {
        File sdcard = Environment.getExternalStorageDirectory();
        File folio = new File(sdcard, "magazines/issue1");
        folio.mkdirs();
        new File(folio, "Folio.xml").createNewFile();
        new File(sdcard, "music").mkdirs();
        SdcardBrowserActivity activity = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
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
        assertEquals(FolioActivity.class.getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(Uri.fromFile(folio), shadowOf(activity).getNextStartedActivity().getParcelableExtra("folio_dir"));

        // a path that is not there keeps the list; BACK goes up a level
        path.setText("/magazines/nowhere");
        assertEquals("[issue1]", names(list).toString());
        back.performClick();
        assertEquals("/magazines", path.getText().toString());
        back.performClick();
        assertEquals("[magazines, music]", names(list).toString());
    }

    private static List<String> names(ListView list)
    {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return names;
    }
}
