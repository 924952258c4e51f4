// Stand-in for the Reader ("Tetra") PDF engine's ARUtils debugging helper.
package com.adobe.reader;

import android.content.Context;
import android.graphics.Bitmap;

import com.elretor.zombie.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ARUtils {
    /**
     * Writes the bitmap as bitmapdump_&lt;index&gt;.png into the app's external files folder.
     */
    public static void saveBitmapToSdCard(int index, Bitmap bitmap) {
        final Context context = MainApplication.getAppContext();
        final File folder = context == null ? null : context.getExternalFilesDir(null);
        if (folder == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "bitmapdump_" + index + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            android.util.Log.w("ARUtils", "Cannot save bitmap " + index, e);
        }
    }
}
