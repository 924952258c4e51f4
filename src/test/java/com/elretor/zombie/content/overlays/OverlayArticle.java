package com.elretor.zombie.content.overlays;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.R;
import com.elretor.zombie.TestSupport;
import com.elretor.zombie.content.MediaPlaybackManager;
import com.elretor.zombie.folioview.FolioActivity;
import com.elretor.zombie.folioview.controller.NavigationController;
import com.elretor.zombie.folioview.gesture.HasOnGestureListener;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.folioview.view.ScrollView2D;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The sample folio's "overlays" article (stubs/folios/sample-free/overlays/Folio.xml) opened from the
 * program's start: the library lists the local server's free sample, it is downloaded and opened in the
 * reader, and navto links bring the article before it, then the article into view, so the reader builds its
 * overlay views through the OverlayFactory and drives them in view and in focus.
 */
public final class OverlayArticle
{
    public final FolioActivity reader;
    public final Folio folio;
    public final Article article;
    /** The article's overlay views by overlay id, nested ones too; the pan/zoom overlay's view (its scroll view) is "pan". */
    public final Map<String, View> views = new HashMap<String, View>();
    private final ActivityController<FolioActivity> _controller;
    private long _downTime;

    private OverlayArticle() throws Exception
    {
        // background audio outlives the reader in its process; this test starts a new process
        Field background = MediaPlaybackManager.class.getDeclaredField("_backgroundAudioPlayable");
        background.setAccessible(true);
        // A null receiver works only because the field is static; this clears it for the whole
        // class.
        background.set(null, null);
        TestSupport.startServer();
        Robolectric.buildActivity(LibraryActivity.class).setup().visible();
        _controller = TestSupport.openFolio("sample-free");
        reader = _controller.get();
        folio = TestSupport.get(FolioViewModel.class).getCurrentFolio();
        // as a reader comes to it from the article before, which has it built beside itself
        TestSupport.get(NavigationController.class).handleNavToUri(Uri.parse("navto://pdf"));
        run(1500);
        TestSupport.get(NavigationController.class).handleNavToUri(Uri.parse("navto://overlays"));
        article = folio.getArticles().get(folio.getScrollPosition().getFocusIndex());
        // Collection runs on every check because the reader builds the overlay views over time. An
        // id that is seen again overwrites its earlier entry.
        TestSupport.waitFor(() -> {
            collect(reader.findViewById(R.id.folio));
            return views.containsKey("btn");
        });
        // The pan/zoom overlay's scroll view is not an IOverlayView, so it is looked for among the
        // siblings of "img". If there are several, the last one wins.
        ViewGroup content = (ViewGroup) views.get("img").getParent();
        for (int i = 0; i < content.getChildCount(); i++)
        {
            if (content.getChildAt(i) instanceof ScrollView2D) views.put("pan", content.getChildAt(i));
        }
        run(500);
    }

    public static OverlayArticle open() throws Exception
    {
        return new OverlayArticle();
    }

    private void collect(View view)
    {
        if (view instanceof IOverlayView)
        {
            views.put(((IOverlayView) view).getData().id, view);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Leaves the reader: its overlays stop, so no slideshow thread of theirs posts into the next test. */
    public void close()
    {
        // Lifecycle steps in order; destroy is what stops the overlays' threads.
        _controller.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(String id)
    {
        // Unchecked: a view of another type fails with ClassCastException where the result is
        // assigned, and an unknown id gives null.
        return (T) views.get(id);
    }

    /** A tap as the reader's gesture router hands it to an overlay: down, then up. */
    public void tap(String id)
    {
        // The view must implement HasOnGestureListener, or the cast fails.
        HasOnGestureListener view = view(id);
        view.getOnGestureListener().onDown(event(MotionEvent.ACTION_DOWN));
        view.getOnGestureListener().onUp(event(MotionEvent.ACTION_UP));
    }

    /** A touch on the reading screen: each finger's screen x, y. */
    public void touch(int action, float... xy)
    {
        send(action, SystemClock.uptimeMillis(), xy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Two taps on the reading screen, their touches 50 ms apart by their times and sent with no frame in
     * between: each frame the host draws moves its clock on, which could take the taps past the double-tap
     * timeout.
     */
    public void doubleTap(float... xy)
    {
        long now = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
        // Event times are now, now + 50, now + 100 and now + 150.
        for (int i = 0; i < actions.length; i++) send(actions[i], now + 50 * i, xy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void send(int action, long time, float... xy)
    {
        // Every later event of the gesture carries the time of its first ACTION_DOWN, as Android's
        // MotionEvent expects.
        if (action == MotionEvent.ACTION_DOWN) _downTime = time;
        reader.dispatchTouchEvent(TestSupport.touchEvent(_downTime, time, action, xy));
    }

    /** The middle of a view on the screen. */
    public static float[] middle(View view)
    {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new float[] { location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f };
    }

    public static MotionEvent event(int action)
    {
        // Always at (5, 5) with down time 0; the listeners under test only need an event.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0);
    }

    /** The colour the reader's screen shows at the middle of the view: the window drawn as a frame. */
    public int colour(View view)
    {
        Bitmap screen = TestSupport.drawScreen(reader);
        float[] at = middle(view);
        // The mask drops alpha so the result compares with 0xRRGGBB constants.
        return screen.getPixel((int) at[0], (int) at[1]) & 0xffffff;
    }

    /** Waits as TestSupport.waitFor does, letting time pass on the main looper's clock too (animations, media). */
    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // 200 rounds of 50 ms make the 10 s in the message, counted both in real time and on the
        // looper clock.
        for (int i = 0; i < 200; i++)
        {
            if (condition.call()) return;
            run(50);
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    /** Lets ms pass on the main looper's clock and in real time for the background threads. */
    public static void run(int ms) throws Exception
    {
        // Integer division: run(120) lets 100 ms pass, and anything under 50 lets none pass.
        for (int i = 0; i < ms / 50; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
