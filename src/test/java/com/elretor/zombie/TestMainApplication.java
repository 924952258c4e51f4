package com.elretor.zombie;

import android.graphics.Bitmap;

import com.elretor.zombie.persistence.ApplicationOpenHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application the tests start (robolectric.properties): the real MainApplication, its module
 * and graph, in a JVM that Robolectric reuses for many "processes". Only the process-wide database
 * state is reset first, as a new process would have it: the previous run's helper is closed, and the
 * one-helper-per-process guard, ORMLite's DAO cache and the models' static DAOs start empty.
 */
public class TestMainApplication extends MainApplication
{
    @Override
    public void onCreate()
    {
        // Robolectric loads its native graphics runtime on first use; a background thread (a preview
        // decode) doing that first aborts the JVM ("JniConstants: Class not found"), so it is done here
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).recycle();
        // A non-null application means a previous run in this JVM still holds a database helper,
        // so it is released first; on the first run there is none.
        if (getApplication() != null)
        {
            OpenHelperManager.releaseHelper();
        }
        DaoManager.clearCache();
        try
        {
            for (String name : DAO_HOLDERS)
            {
                // Each listed class keeps its DAO in a static _dao field; clearing it makes the
                // next use create one on the new helper.
                Field dao = Class.forName(name).getDeclaredField("_dao");
                dao.setAccessible(true);
                dao.set(null, null);
            }
            // The guard counter is reset to 0, otherwise it would still count the previous run's
            // helper.
            Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
            count.setAccessible(true);
            ((AtomicInteger) count.get(null)).set(0);
        }
        catch (ReflectiveOperationException e)
        {
            // A renamed field or class fails the start here rather than leaving stale state
            // behind.
            throw new IllegalStateException(e);
        }
        // The reset must come before super.onCreate, which builds the new graph and helper.
        super.onCreate();
    }

    private static final String[] DAO_HOLDERS = { "com.elretor.zombie.model.Folio", "com.elretor.zombie.model.Section",
            "com.elretor.zombie.model.Article", "com.elretor.zombie.model.OtherFolioPart",
            "com.elretor.zombie.model.Subscription", "com.elretor.zombie.library.operation.FolioDownload",
            "com.elretor.zombie.library.operation.FolioUpdate", "com.elretor.zombie.library.operation.FolioArchive",
            "com.elretor.zombie.library.operation.SectionDownload", "com.elretor.zombie.library.operation.SectionUpdate" };
}
