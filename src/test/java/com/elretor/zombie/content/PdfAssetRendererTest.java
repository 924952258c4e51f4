/*
 * Before each test, starts the local server and the library, then opens the sample folio,
 * navigates to its PDF article and waits until the article's page view has rendered its bitmap.
 * The page view is then drawn into a bitmap and two sample pixels are checked. One test uses the
 * default engine. The other first picks the library fragment's toggle menu item, which clears
 * PdfUtils.enableMuPDF, and also checks that PdfManager hands out a TetraPdfLibrary. The teardown
 * restores that static flag, so a switched engine does not carry over into later tests.
 */
package com.elretor.zombie.content;

import static com.elretor.zombie.TestSupport.get;
import static com.elretor.zombie.TestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.R;
import com.elretor.zombie.TestSupport;
import com.elretor.zombie.foliomodel.PdfAsset;
import com.elretor.zombie.folioview.controller.NavigationController;
import com.elretor.zombie.pdf.PdfManager;
import com.elretor.zombie.pdf.TetraPdfLibrary;
import com.elretor.zombie.stubserver.LocalServer;
import com.elretor.zombie.utils.PdfUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The sample folio's PDF article, opened in the reader: its page is drawn by the PDF engine stand-in
 * (a dark blue band at the top of a white page), through MuPDF by default and through the other engine
 * once the developer switch of the library's menu is turned.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class PdfAssetRendererTest
{
    private LibraryActivity _library;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.startServer();
        _library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        PdfUtils.enableMuPDF = true;
        LocalServer.stop();
    }

    @Test
    public void muPdfDrawsThePageOfAPdfArticle() throws Exception
    {
        assertPdfPageDrawn();
    }

    @Test
    public void theOtherEngineDrawsThePageAfterTheDeveloperSwitch() throws Exception
    {
        _library.getFragmentManager().findFragmentByTag("libraryFragmentTag")
                .onOptionsItemSelected(new RoboMenuItem(R.id.library_action_toggle_mupdf));
        assertFalse(PdfUtils.enableMuPDF);
        assertPdfPageDrawn();
        assertTrue(get(PdfManager.class).getPdfLibrary() instanceof TetraPdfLibrary);
    }

    private void assertPdfPageDrawn() throws Exception
    {
        final View reader = TestSupport.openFolio("sample-free").get().getWindow().getDecorView();
        get(NavigationController.class).handleNavToUri(Uri.parse("navto://pdf"));
        // Polls for both the view and its rendered flag, and searches the tree again on each poll,
        // because the page view may not exist yet when polling starts.
        waitFor(() -> pdfPage(reader) != null && pdfPage(reader)._isBitmapRendered);
        AssetView page = pdfPage(reader);
        Bitmap picture = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(picture));
        // One pixel sits 5 px below the top at mid-width, inside the page's top band. The other is
        // the centre of the page, which must be white.
        assertColor(Color.rgb(31, 61, 120), picture.getPixel(page.getWidth() / 2, 5));
        assertColor(Color.WHITE, picture.getPixel(page.getWidth() / 2, page.getHeight() / 2));
    }

    /** The PDF page shown among the reader's views. */
    private static AssetView pdfPage(View view)
    {
        // Searches the view tree depth-first for the first visible AssetView holding a PdfAsset;
        // hidden page views are skipped.
        if (view instanceof AssetView && ((AssetView) view)._asset instanceof PdfAsset && view.getVisibility() == View.VISIBLE)
        {
            return (AssetView) view;
        }
        // The loop condition also tests for ViewGroup, so a leaf view that does not match falls
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            AssetView found = pdfPage(((ViewGroup) view).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private static void assertColor(int expected, int actual)
    {
        // Colours match when each channel differs by less than 12, so an expected red of 31
        // accepts 20 to 42. The message masks off alpha and prints only the RGB part.
        assertTrue(String.format("expected #%06X, was #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF),
                Math.abs(Color.red(expected) - Color.red(actual)) < 12 && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }
}
