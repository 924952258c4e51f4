package com.elretor.zombie.library.preview;

import android.app.Activity;
import android.content.Context;

import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.TestSupport;
import com.elretor.zombie.stubserver.LocalServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static com.elretor.zombie.LibraryActivityTest.covers;
import static com.elretor.zombie.LibraryActivityTest.previews;

/** Covers shown once keep their previews on disk: the next start shows them without the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiskPreviewCacheTest
{
    @Test
    public void nextStartShowsPreviewsFromDiskWithoutTheServer() throws Exception
    {
        TestSupport.startServer();
        ActivityController<LibraryActivity> first = Robolectric.buildActivity(LibraryActivity.class).setup();
        final File cache = RuntimeEnvironment.getApplication().getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
        TestSupport.waitFor(() -> previews(first.get()) == 2 && cache.list().length >= 2);

        first.pause().stop().destroy();
        LocalServer.stop();
        TestSupport.restart();
        final Activity next = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        TestSupport.waitFor(() -> covers(next).size() == 2 && previews(next) == 2);
    }
}
