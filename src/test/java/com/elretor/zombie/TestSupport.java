package com.elretor.zombie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.elretor.zombie.folioview.FolioActivity;
import com.elretor.zombie.library.FolioOpenController;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.OperationFactory;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.stubserver.LocalServer;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

/** Shared steps of the tests: the local server stand-in, the network, and waiting for work. */
public final class TestSupport
{
    private TestSupport()
    {
    }

    /** The graph MainApplication built at this test's start. */
    public static <T> T get(Class<T> type)
    {
        // The application's current graph is read on every call, so after restart this returns the
        // new graph's instance.
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    /** Starts the program again over the same files, as a new process would: a new graph and database helper. */
    public static void restart()
    {
        // Idling first lets work posted by the old graph run before onCreate builds a new one.
        shadowOf(Looper.getMainLooper()).idle();
        // onCreate is called again on the same application object, so TestMainApplication's reset
        // runs first.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Starts the local server stand-in afresh (stubs/folios) and puts the device on Wi-Fi, with storage and memory. */
    public static void startServer() throws Exception
    {
        // a test class with its own @Config shadows runs in another sandbox, with its own LocalServer class
        // that may still hold the port: the JVM-wide properties keep how to stop whichever started last
        Object started = System.getProperties().get("stubserver.stop");
        // Runnable is a JDK class shared by all sandboxes, so a server started from another
        // sandbox's LocalServer class can still be stopped through it.
        if (started instanceof Runnable)
        {
            ((Runnable) started).run();
        }
        // This sandbox's own server is stopped as well, then started afresh so each test gets
        // unchanged stubs.
        LocalServer.stop();
        LocalServer.start();
        // Stored after the start, so the next caller, in whichever sandbox, can free the port.
        System.getProperties().put("stubserver.stop", (Runnable) LocalServer::stop);
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        mountStorage();
        setMemoryClass();
    }

    /** A device's large memory class, 256 MB (the host's default heap size property gives 16). */
    public static void setMemoryClass()
    {
        ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
    }

    /** The app's external files directory on mounted storage with 400 MB free, as on a device (the host has none). */
    public static void mountStorage()
    {
        java.io.File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
    }

    /**
     * With the library screen up: downloads the listed folio as its cover's button does, then opens it in
     * the reader (the activity FolioOpenController starts), set up and visible.
     */
    public static ActivityController<FolioActivity> openFolio(final String folioId) throws Exception
    {
        final LibraryModel library = get(LibraryModel.class);
        // The folio list may arrive after the screen is up, so the test waits for the id to be
        // listed.
        waitFor(() -> library.getFolios().get(folioId) != null);
        final Folio folio = library.getFolios().get(folioId);
        get(OperationFactory.class).createFolioDownload(folio).start(get(BackgroundExecutor.class));
        waitFor(folio::isViewable);
        get(FolioOpenController.class).openFolio(folio);
        // Robolectric records the intent FolioOpenController started but does not launch it, so
        // the activity is built here from that intent.
        return Robolectric.buildActivity(FolioActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible();
    }

    /** The activity's window drawn, as a frame of the display shows it. */
    public static Bitmap drawScreen(Activity activity)
    {
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out: with a width or height of 0, createBitmap throws
        // IllegalArgumentException.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        return screen;
    }

    /** A touch on the screen: each finger's screen x, y. */
    public static MotionEvent touchEvent(long downTime, long time, int action, float... xy)
    {
        // Values come in x, y pairs, and an odd trailing value is ignored. For example, (10, 20,
        // 30, 40) gives two fingers, id 0 at 10,20 and id 1 at 30,40.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Pointer ids are 0 to n-1. For a non-primary pointer's down or up, the caller must encode
        // the pointer index in the action.
        return MotionEvent.obtain(downTime, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    public static void setNetwork(int type, boolean connected)
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all, whatever the type.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper and lets background work go on until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // 200 rounds of 50 ms make the 10 s. The condition is checked after each idle, so one that
        // already holds returns after a single idle.
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
            {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached in 10 s");
    }
}
