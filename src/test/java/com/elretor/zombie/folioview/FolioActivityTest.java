/*
 * Drives the app through its screens with no direct calls into the reader: the library activity is
 * built and clicked, the reader activity is built from the intent it starts, and the state is then
 * read from the folio model and the views. Gestures are MotionEvents dispatched to the reader
 * activity with the paused main looper advanced by hand between them, so timings such as hold and
 * flick speed are set by the advance calls. Views are found by walking the tree for a text, a
 * class or an overlay id. Pixels are checked by drawing a frame and comparing it with the sample's
 * image at the matching page point.
 */
package com.elretor.zombie.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elretor.zombie.InAppBrowserActivity;
import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.R;
import com.elretor.zombie.TestSupport;
import com.elretor.zombie.content.HtmlAssetView;
import com.elretor.zombie.content.overlays.IOverlayView;
import com.elretor.zombie.folioview.toc.TocListView;
import com.elretor.zombie.folioview.view.FolioDrawerLayout;
import com.elretor.zombie.folioview.view.ScrollView2D;
import com.elretor.zombie.library.CoverView;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.stubserver.LocalServer;
import com.elretor.zombie.webview.DpsWebViewJavascriptInterface;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The reader's jobs from the program's start: the library shows the local server's free sample, its
 * Download button fetches it, a tap on the cover opens it; then the reader is driven with touches, links,
 * the drawer and the back key. The screen is 320x470 px; the 768x1024 folio is fitted into it at 5/12.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class FolioActivityTest
{
    /**
     * 320 px of screen for 768 px of page: 5/12, so a 1024 px page is about 427 px high on screen.
     */
    private static final float SCALE = 320f / 768;
    /** The PDF page's band; below it the page is white, where its raster thumbnail is grey. */
    private static final int PDF_BLUE = Color.rgb(31, 61, 120);
    /**
     * Article positions in the sample folio. The article views also use these values as view ids,
     * which articleScroll and webView rely on.
     */
    private static final int COVER = 0, PAGES = 1, WEB = 2, PDF = 3, OVERLAYS = 4;

    private ActivityController<LibraryActivity> _libraryController;
    private LibraryActivity _library;
    private ActivityController<FolioActivity> _controller;
    private FolioActivity _reader;
    private Folio _folio;
    /**
     * Set on ACTION_DOWN and reused for every later event of the same gesture.
     */
    private long _downTime;

    @After
    public void tearDown()
    {
        LocalServer.stop();
    }

    @Test
    public void opensADownloadedFolioFromTheLibraryAtItsFirstPage() throws Exception
    {
        downloadAndOpen();
        assertEquals(COVER, _folio.getScrollPosition().getFocusIndex());
        assertEquals("Local Sample Magazine", _reader.getActionBar().getTitle());
        assertEquals("Issue 1", _reader.getActionBar().getSubtitle());
        waitForPixel(100, 100, "cover/page.png");
    }

    @Test
    public void rasterHtmlAndPdfPagesShow() throws Exception
    {
        downloadAndOpen();
        // Page y is 350 scaled back by 12/5, minus the view's top, well below the PDF's band.
        waitForPixel(160, 350, "cover/page.png");
        webLink("navto://pdf");
        waitForPixel(160, 70, PDF_BLUE);
        // Below the band the PDF page draws white; its thumbnail would be grey, so this shows the
        // PDF itself was rendered.
        waitForPixel(160, 350, Color.WHITE);
        webLink("navto://web");
        String page = Uri.fromFile(new File(article(WEB).getRoot(), "index.html")).toString();
        TestSupport.waitFor(() -> page.equals(shadowOf(webView()).getLastLoadedUrl()));
    }

    @Test
    public void aSwipePagesToTheNextArticleAndADragScrollsWithinOne() throws Exception
    {
        downloadAndOpen();
        // A 100 px flick, less than half the 320 px page, still pages on to the next article.
        swipe(250, 200, 150, 200);
        assertEquals(PAGES, _folio.getScrollPosition().getFocusIndex());
        assertEquals(320, folioScroll().getScrollX());
        drag(160, 400, 160, 100);
        assertEquals(1, article(PAGES).getScrollPosition().getFocusIndex());
        // The 300 px drag upwards settles on page 1 at round(1024 × 5/12) = 427.
        assertEquals(427, articleScroll(PAGES).getScrollY());
        waitForPixel(160, 100, "pages/page2.png");
    }

    @Test
    public void pinchAndDoubleTapZoomAZoomableArticle() throws Exception
    {
        downloadAndOpen();
        swipe(250, 200, 150, 200);
        int width = articleScroll(PAGES).getContentView().getWidth();
        pinch(160, 200, 90, 150);
        // The fingers spread from 90 to 150 px, about 1.67 times, so the width must grow by more
        // than a quarter.
        assertTrue(articleScroll(PAGES).getContentView().getWidth() > width * 5 / 4);
        doubleTap(160, 200);
        // A double tap on zoomed content goes back to the fitted width.
        assertEquals(width, articleScroll(PAGES).getContentView().getWidth());
        doubleTap(160, 200);
        // A second double tap zooms to three times the fitted width, within 3 px. The folio stays
        // on the same article throughout.
        assertEquals(3 * width, articleScroll(PAGES).getContentView().getWidth(), 3);
        assertEquals(PAGES, _folio.getScrollPosition().getFocusIndex());
    }

    @Test
    public void theHudHidesByItselfAndATapShowsIt() throws Exception
    {
        downloadAndOpen();
        assertTrue(_reader.getActionBar().isShowing());
        // Just past the time after which the HUD hides itself.
        advance(3100);
        assertFalse(_reader.getActionBar().isShowing());
        tap(160, 300);
        assertTrue(_reader.getActionBar().isShowing());
        tap(160, 300);
        assertFalse(_reader.getActionBar().isShowing());
    }

    @Test
    public void theTocListsTheArticlesNotHiddenAndJumpsToOne() throws Exception
    {
        // the server's folio hides its web article from the table of contents
        Path folios = RuntimeEnvironment.getApplication().getCacheDir().toPath().resolve("folios");
        Path sample = Paths.get("stubs/folios/sample-free");
        Files.createDirectories(folios);
        // Files.walk lists each directory before its contents, and copying a directory makes an
        // empty one, so every file lands in a directory that exists.
        for (Path from : (Iterable<Path>) Files.walk(sample)::iterator)
            Files.copy(from, folios.resolve("sample-free").resolve(sample.relativize(from).toString()));
        // Appends to the copied properties so that the server hides the web article from the table
        // of contents.
        Files.write(folios.resolve("sample-free/folio.properties"), "\narticle.web.hideFromToc=true\n".getBytes("UTF-8"),
                StandardOpenOption.APPEND);
        TestSupport.startServer();
        // The server is restarted over the changed copy.
        LocalServer.stop();
        LocalServer.start(folios.toFile());
        fromLibrary();
        // A drag from the left edge opens the drawer.
        swipe(2, 200, 250, 200);
        FolioDrawerLayout drawer = (FolioDrawerLayout) _reader.findViewById(R.id.folio).getParent();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        TocListView toc = (TocListView) _reader.findViewById(R.id.desktop_toc_list_view);
        // The five articles minus the hidden web article give four rows, and the PDF article is
        // the third row.
        assertEquals(4, toc.getChildCount());
        View pdfRow = toc.getChildAt(2);
        assertTrue(find(pdfRow, "PDF Article") != null);
        toc.performItemClick(pdfRow, 2, toc.getItemIdAtPosition(2));
        settle();
        assertEquals(PDF, _folio.getScrollPosition().getFocusIndex());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void navtoLinksOpenArticlesTheirPagesAndAnchors() throws Exception
    {
        downloadAndOpen();
        webLink("navto://pages#2");
        assertEquals(PAGES, _folio.getScrollPosition().getFocusIndex());
        assertEquals(2, article(PAGES).getScrollPosition().getFocusIndex());
        // Page 2 sits at round(2 × 1024 × 5/12) = round(853.3) = 853.
        assertEquals(Math.round(2 * 1024 * SCALE), articleScroll(PAGES).getScrollY());
        webLink("navto://web#toCover");
        assertEquals(WEB, _folio.getScrollPosition().getFocusIndex());
        // The anchor reaches the page through script that sets the location hash.
        assertEquals("window.location.hash=\"toCover\";", shadowOf(webView()).getLastEvaluatedJavascript());
        // window.open of a navto link, from the JavaScript bridge's thread
        final DpsWebViewJavascriptInterface bridge = (DpsWebViewJavascriptInterface) shadowOf(webView())
                .getJavascriptInterface("_adobedps_native_overlay");
        // The bridge is called off the main thread, as page script would call it. The join and the
        // advance let the work it posts to the main thread run.
        Thread jsThread = new Thread(() -> bridge.openInNewWindow("navto://cover"));
        jsThread.start();
        jsThread.join();
        advance(1000);
        assertEquals(COVER, _folio.getScrollPosition().getFocusIndex());
    }

    @Test
    public void gotoLinksMoveThroughTheFolioAndWebLinksOpenTheInAppBrowser() throws Exception
    {
        downloadAndOpen();
        webLink("goto://last");
        assertEquals(OVERLAYS, _folio.getScrollPosition().getFocusIndex());
        advance(3100); // the HUD goes out of the way
        tapOverlay("toWeb");
        // the link's action task runs on the overlay scheduler's thread and posts back
        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent that was found, since it cannot be
        // asked for twice.
        TestSupport.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Intent browser = started[0];
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/", browser.getStringExtra("url"));
        tapOverlay("toCover");
        TestSupport.waitFor(() -> _folio.getScrollPosition().getFocusIndex() == COVER);
        webLink("goto://next");
        assertEquals(PAGES, _folio.getScrollPosition().getFocusIndex());
    }

    @Test
    public void backReturnsThroughTheJumpsThenLeavesTheFolio() throws Exception
    {
        downloadAndOpen();
        webLink("navto://pdf");
        webLink("navto://pages#1");
        _reader.onBackPressed();
        advance(500);
        assertEquals(PDF, _folio.getScrollPosition().getFocusIndex());
        // One article is 320 px wide, so the PDF article is at 3 × 320 = 960.
        assertEquals(PDF * 320, folioScroll().getScrollX());
        _reader.onBackPressed();
        advance(500);
        assertEquals(COVER, _folio.getScrollPosition().getFocusIndex());
        _reader.onBackPressed();
        // Once the jumps are used up, back leaves the reader.
        assertTrue(_reader.isFinishing());
    }

    @Test
    public void theReadingPositionIsRestoredOnReopeningAfterARestart() throws Exception
    {
        downloadAndOpen();
        swipe(250, 200, 150, 200);
        drag(160, 400, 160, 100);
        // Going up to the library saves the reading position before the activities are torn down.
        shadowOf(_reader).clickMenuItem(android.R.id.home); // up, to the library
        assertTrue(_reader.isFinishing());
        _controller.pause().stop().destroy();
        _libraryController.restart().resume();
        final LibraryModel library = TestSupport.get(LibraryModel.class);
        // The library's refresh on resuming must finish before the app is restarted.
        TestSupport.waitFor(() -> library.getCurrentStateChangingOperation() == null);
        _libraryController.pause().stop().destroy();
        // The app is restarted and the library shown anew, so the position below can only come
        // from what was saved.
        TestSupport.restart();
        showLibrary();
        open();
        assertEquals(PAGES, _folio.getScrollPosition().getFocusIndex());
        assertEquals(320, folioScroll().getScrollX());
        assertEquals(427, articleScroll(PAGES).getScrollY());
    }

    @Test
    public void rotationKeepsTheReadingPosition() throws Exception
    {
        downloadAndOpen();
        webLink("navto://pages#1");
        // Switching to landscape and recreating the activity changes the view width, so the checks
        // use folioScale rather than SCALE.
        RuntimeEnvironment.setQualifiers("+land");
        _controller.recreate();
        _reader = _controller.get();
        waitForManifests();
        assertEquals(PAGES, _folio.getScrollPosition().getFocusIndex());
        assertEquals(Math.round(PAGES * 768 * folioScale()), folioScroll().getScrollX());
        assertEquals(1, article(PAGES).getScrollPosition().getFocusIndex());
        assertEquals(Math.round(1024 * folioScale()), articleScroll(PAGES).getScrollY());
    }

    // --- the program's way in -----------------------------------------------------------------------

    private void downloadAndOpen() throws Exception
    {
        TestSupport.startServer();
        fromLibrary();
    }

    /** The library shows the sample's cover; its Download button fetches it and a tap on the cover opens it. */
    private void fromLibrary() throws Exception
    {
        showLibrary();
        // The Download button appears only once the library has shown the folio.
        TestSupport.waitFor(() -> find(cover(), "Download") != null);
        find(cover(), "Download").performClick();
        TestSupport.waitFor(() -> _folio.isViewable());
        open();
    }

    private void showLibrary() throws Exception
    {
        _libraryController = Robolectric.buildActivity(LibraryActivity.class).setup().visible();
        _library = _libraryController.get();
        TestSupport.waitFor(() -> cover() != null);
        _folio = TestSupport.get(LibraryModel.class).getFolios().get("sample-free");
    }

    private void open() throws Exception
    {
        cover().performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), intent.getComponent().getClassName());
        // The library is paused and stopped as it would be when the reader covers it.
        _libraryController.pause().stop();
        _controller = Robolectric.buildActivity(FolioActivity.class, intent).setup().visible();
        _reader = _controller.get();
        waitForManifests();
    }

    private void waitForManifests() throws Exception
    {
        TestSupport.waitFor(() -> {
            for (Article a : _folio.getArticles())
                if (!a.isArticleManifestLoaded()) return false;
            return true;
        });
        // Gives the views half a second to lay out the loaded articles.
        advance(500);
    }

    private View cover()
    {
        // The cover is found through its "Issue 1" subtitle, whose parent is the CoverView. Before
        // that text shows, this returns null.
        View subtitle = find(_library.getWindow().getDecorView(), "Issue 1");
        return subtitle == null ? null : (CoverView) subtitle.getParent();
    }

    // --- what the screen shows ----------------------------------------------------------------------

    private ScrollView2D folioScroll()
    {
        // The folio's horizontal scroller is the first child of the folio view.
        return (ScrollView2D) ((ViewGroup) _reader.findViewById(R.id.folio)).getChildAt(0);
    }

    private float folioScale()
    {
        return (float) folioScroll().getWidth() / 768;
    }

    private Article article(int index)
    {
        return _folio.getArticles().get(index);
    }

    private ScrollView2D articleScroll(int index)
    {
        // Finds the first ScrollView2D inside the article view whose id is that index.
        return (ScrollView2D) find(folioScroll().findViewById(index), ScrollView2D.class);
    }

    private WebView webView()
    {
        return (HtmlAssetView) find(folioScroll().findViewById(WEB), HtmlAssetView.class);
    }

    /** Waits until the screen shows, at (x, y), the pixel of the sample file's page under it. */
    private void waitForPixel(int x, int y, String sample) throws Exception
    {
        Bitmap page = BitmapFactory.decodeFile("stubs/folios/sample-free/" + sample);
        int[] location = new int[2];
        folioScroll().getLocationOnScreen(location);
        // Converts the screen point to page pixels: subtract the scroller's screen offset and
        // divide by SCALE. The modulo 768 maps x into one page's width, for pages laid side by
        // side.
        waitForPixel(x, y, page.getPixel(Math.round((x - location[0]) / SCALE) % 768, Math.round((y - location[1]) / SCALE)));
    }

    private void waitForPixel(final int x, final int y, final int expected) throws Exception
    {
        TestSupport.waitFor(() -> {
            int pixel = frame().getPixel(x, y);
            // Each channel may differ by up to 7, to allow for scaling and blending.
            return Math.abs(Color.red(pixel) - Color.red(expected)) < 8 && Math.abs(Color.green(pixel) - Color.green(expected)) < 8
                    && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 8;
        });
    }

    /** Draws the screen, as a frame of the display would. */
    private Bitmap frame()
    {
        // Runs 16 ms of main-looper work first, so animations move by about one frame before
        // drawing.
        advance(16);
        return TestSupport.drawScreen(_reader);
    }

    private static View find(View view, Object what)
    {
        // A Class matches by instance and anything else by a TextView's exact text. The search is
        // depth first and returns the first match.
        if (what instanceof Class ? ((Class<?>) what).isInstance(view)
                : view instanceof TextView && what.equals(String.valueOf(((TextView) view).getText())))
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findOverlay(View view, String id)
    {
        // Matches the overlay view whose data id equals the given id, depth first.
        if (view instanceof IOverlayView && id.equals(((IOverlayView) view).getData().id)) return view;
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = findOverlay(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    // --- the user's hands ---------------------------------------------------------------------------

    /** A link followed in the HTML article, as its web view hands it on. */
    private void webLink(String url)
    {
        WebView web = webView();
        // Hands the URL to the web view client as a link followed in the page would. The following
        // second lets the navigation run.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        advance(1000);
    }

    private void tapOverlay(String id)
    {
        View view = findOverlay(folioScroll(), id);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        tap(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }

    private void advance(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float[] xy)
    {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) _downTime = now;
        MotionEvent event = TestSupport.touchEvent(_downTime, now, action, xy);
        _reader.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(float x, float y)
    {
        touch(MotionEvent.ACTION_DOWN, new float[] { x, y });
        advance(50);
        touch(MotionEvent.ACTION_UP, new float[] { x, y });
        // The long wait after lifting lets the tap finish on its own before the next gesture.
        advance(1000);
    }

    private void doubleTap(float x, float y)
    {
        touch(MotionEvent.ACTION_DOWN, new float[] { x, y });
        advance(50);
        touch(MotionEvent.ACTION_UP, new float[] { x, y });
        // The second press comes 100 ms after the first lift, inside the double-tap window.
        advance(100);
        tap(x, y);
    }

    /** A quick flick: the folio pages on though the finger moved less than half a page. */
    private void swipe(float x0, float y0, float x1, float y1)
    {
        // Ten 10 ms steps and no hold make the movement fast enough to count as a flick.
        move(x0, y0, x1, y1, 10, 0);
    }

    /** A slow drag that stops before the finger lifts. */
    private void drag(float x0, float y0, float x1, float y1)
    {
        // Fifty ms steps and a 300 ms hold before lifting leave no fling speed.
        move(x0, y0, x1, y1, 50, 300);
    }

    private void move(float x0, float y0, float x1, float y1, long step, long hold)
    {
        touch(MotionEvent.ACTION_DOWN, new float[] { x0, y0 });
        for (int i = 1; i <= 10; i++)
        {
            advance(step);
            // The finger moves in ten equal steps, ending exactly at (x1, y1).
            touch(MotionEvent.ACTION_MOVE, new float[] { x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10 });
        }
        advance(hold);
        touch(MotionEvent.ACTION_UP, new float[] { x1, y1 });
        settle();
    }

    /** A second of frames: the drawer moves as the screen is drawn. */
    private void settle()
    {
        // Sixty frames of 16 ms each run about one second.
        for (int i = 0; i < 60; i++) frame();
    }

    /** Two fingers spread from `from` to `to` px either side of the centre. */
    private void pinch(float cx, float cy, float from, float to)
    {
        touch(MotionEvent.ACTION_DOWN, new float[] { cx - from, cy });
        advance(20);
        // Pointer index 1 is shifted into the action, so the second finger goes down at the mirror
        // point.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] { cx - from, cy, cx + from, cy });
        for (int i = 1; i <= 10; i++)
        {
            advance(20);
            float d = from + (to - from) * i / 10;
            touch(MotionEvent.ACTION_MOVE, new float[] { cx - d, cy, cx + d, cy });
        }
        advance(20);
        // Lifts the second finger first, and the first finger lifts after it.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] { cx - to, cy, cx + to, cy });
        advance(20);
        touch(MotionEvent.ACTION_UP, new float[] { cx - to, cy });
        advance(1000);
    }
}
