/*
 * Launches the application as Android would and reports the screen it reaches. It starts the local
 * server, sets a connected Wi-Fi network and a memory class, then resolves the launcher activity
 * from the package manager's launch intent and builds it. In paused looper mode nothing posted to
 * the main thread runs until the looper is idled, so idles with sleeps in between let the
 * background loading settle. With the open property set, it downloads and opens that folio as
 * well. It then prints the visible view tree and a showing dialog and draws a PNG, and the server
 * is stopped in finally even when a step throws.
 */
package com.elretor.zombie;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elretor.zombie.stubserver.LocalServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start in its host here (bin/start): Robolectric creates the manifest's Application
 * (MainApplication) as Android does, the local server stand-in serves stubs/folios, the launcher
 * activity is started from the manifest's launch intent, and the visible screen is reported: its
 * texts on standard output and a picture in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
// the screen is the picture's size, so drawing it lays nothing out anew
@Config(application = MainApplication.class, qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start
{
    @Test
    public void run() throws Exception
    {
        LocalServer.start();
        try
        {
            // this machine's connection is not metered: a device on Wi-Fi
            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // and a device's memory class
            TestSupport.setMemoryClass();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // 100 rounds of one idle and a 100 ms sleep give about 10 s. The sleeps let background
            // threads finish and post their results, and the next idle runs them.
            for (int i = 0; i < 100; i++)
            {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // -Dopen=FOLIO_ID: the folio is downloaded and opened from the library, and the reader's screen reported
            String open = System.getProperty("open");
            if (open != null)
            {
                // Storage is mounted only on this path, because downloading the folio needs the
                // external files directory.
                TestSupport.mountStorage();
                activity = TestSupport.openFolio(open).get();
                // 50 rounds of 100 ms give the reader about 5 s to settle.
                for (int i = 0; i < 50; i++)
                {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("== screen of " + activity.getClass().getSimpleName()
                    + " (title: " + activity.getTitle() + ")");
            print(root, "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog is printed only when no folio was opened, because the latest dialog could
            // belong to the library screen underneath.
            if (dialog != null && dialog.isShowing() && open == null)
            {
                System.out.println("== dialog on top");
                print(dialog.getWindow().getDecorView(), "");
            }
            // Measures and lays out at exactly 480 by 800, the size of the configured screen and
            // of the bitmap, before drawing into it.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/screen.png"))
            {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: target/screen.png");
        }
        finally
        {
            LocalServer.stop();
        }
    }

    /**
     * Skips INVISIBLE and GONE views together with their subtrees. Each level adds two spaces of
     * indent, and any TextView subclass, buttons included, shows its text in quotes.
     */
    private static void print(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
