/*
 * Reads article Folio.xml content with the FolioXmlReader taken from the test graph. One case
 * reads the sample folio's file from disk; the others wrap a body in a version 2.0.0 portrait
 * folio element through read. The cases check the values read, page stacking by layout, the
 * reversed order of right-bound pages with their overlays, the skipping of unknown elements and of
 * overlays of an unsupported type, and the failure of values the model rejects.
 */
package com.elretor.zombie.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.net.Uri;

import com.elretor.zombie.TestSupport;
import com.elretor.zombie.foliomodel.ButtonOverlay;
import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.foliomodel.PdfAsset;
import com.elretor.zombie.foliomodel.RasterAsset;
import com.elretor.zombie.foliomodel.Tile;
import com.elretor.zombie.model.vo.ArticleDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Folio.xml as the reader (the graph's FolioXmlReader, as ArticleParse uses it) reads it. */
@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest
{
    /**
     * The root that relative sources in the built XML resolve against.
     */
    private static final File ROOT = new File("/folio/article");

    @Test
    public void readsTheSampleArticlesPagesStackedDownwards() throws Exception
    {
        File dir = new File("stubs/folios/sample-free/pages");
        ArticleDescriptor d = reader().readArticleFolioXml(new FileInputStream(new File(dir, "Folio.xml")), dir, false);
        assertEquals("Three Pages", d.title);
        assertEquals("Feature", d.kicker);
        assertEquals("toc.png", d.tocThumbnail);
        assertEquals(LayoutType.VERTICAL, d.portraitLayoutPolicy);
        assertEquals(Boolean.TRUE, d.enableZooming);
        assertEquals(Boolean.FALSE, d.isPortraitSmoothscrolling);
        assertEquals(Integer.valueOf(3), d.portraitPages);
        // A portrait-only article gives null, not an empty list, for landscape.
        assertNull(d.landscapeTiles);
        // left out of the file, the manifest's values stand
        assertNull(d.hideFromToc);
        Tile second = d.portraitTiles.get(1);
        // Vertical layout stacks pages downwards. Each page is 1024 high, so the second covers y
        // 1024 to 2048.
        assertEquals(new Rect(0, 1024, 768, 2048), second.bounds);
        assertTrue(second.content instanceof RasterAsset);
        assertEquals(Uri.fromFile(new File(dir, "page2.png")), second.content.uri);
    }

    @Test
    public void aRightBoundHorizontalArticleRunsRightToLeftWithItsOverlays() throws Exception
    {
        ArticleDescriptor d = read("<contentStack layout=\"horizontal\"><assets>"
                + "<asset><content type=\"pdf\" source=\"a.pdf#2\" width=\"768\" height=\"1024\"/>"
                + "<thumbnail source=\"a.png\" width=\"192\" height=\"256\"/></asset>"
                + "<asset><content source=\"b.png\" width=\"768\" height=\"1024\"/></asset></assets>"
                + "<overlays><overlay id=\"link\" type=\"hyperlink\"><portraitBounds x=\"100\" y=\"10\" width=\"50\" height=\"20\"/>"
                + "<data url=\"navto://x\"/></overlay></overlays></contentStack>", true);
        Tile first = d.portraitTiles.get(0);
        Tile second = d.portraitTiles.get(1);
        // With right binding, the two horizontal pages are reversed, so b.png comes first at x 0
        // and the PDF page second.
        assertEquals(Uri.fromFile(new File(ROOT, "b.png")), first.content.uri);
        assertEquals(new Rect(768, 0, 1536, 1024), second.bounds);
        // The "#2" after the PDF source is read as the page index.
        assertEquals(2, ((PdfAsset) second.content).pageIndex);
        assertTrue(second.browseThumbnail instanceof RasterAsset);
        // The overlay given at x 100 in the PDF page moves with that page to x 768, so 868 to 918
        // across and 10 to 30 down.
        assertEquals(new Rect(868, 10, 918, 30), second.overlays.get(0).portraitBounds);
        assertTrue(first.overlays.isEmpty());
    }

    @Test
    public void unknownElementsAndOverlaysWithoutAModelAreSkipped() throws Exception
    {
        // The outer unknown element is skipped with its nested contentStack, so only the second
        // contentStack is read.
        ArticleDescriptor d = read("<future><contentStack/></future>"
                + "<contentStack><title>T</title><hologram depth=\"3\"><x/></hologram><assets>"
                + "<asset><content source=\"p.png\" width=\"768\" height=\"1024\"><extra/></content><sound/></asset></assets>"
                + "<overlays><overlay id=\"app\" type=\"application\"><portraitBounds x=\"0\" y=\"0\" width=\"1\" height=\"1\"/><data/></overlay>"
                + "<overlay id=\"b\" type=\"button\"><portraitBounds x=\"0\" y=\"0\" width=\"10\" height=\"10\"/><glow/>"
                + "<data><sparkle/><overlayAsset tag=\"normal\" source=\"b.png\" width=\"10\" height=\"10\"/></data></overlay>"
                + "</overlays></contentStack>", false);
        assertEquals("T", d.title);
        assertEquals(1, d.portraitTiles.size());
        // The "application" overlay is dropped, and the unknown glow and sparkle elements inside
        // the button are skipped.
        assertEquals(1, d.portraitTiles.get(0).overlays.size());
        ButtonOverlay button = (ButtonOverlay) d.portraitTiles.get(0).overlays.get(0);
        assertEquals(Uri.fromFile(new File(ROOT, "b.png")), button.portraitNormalAsset.uri);
    }

    @Test
    public void aValueTheModelRejectsFailsTheArticle() throws Exception
    {
        // In order: an unknown layout, a non-numeric width, an unknown overlay type, a second
        // targetDimensions after the one read() writes, and a title element that is never closed.
        String[] bad = {
                "<contentStack layout=\"diagonal\"/>",
                "<contentStack><assets><asset><content source=\"p.png\" width=\"wide\"/></asset></assets></contentStack>",
                "<contentStack><overlays><overlay id=\"h\" type=\"hologram\"/></overlays></contentStack>",
                "<targetDimensions>1024x768</targetDimensions>",
                "<contentStack><title>T</contentStack>" };
        for (String xml : bad)
        {
            try
            {
                read(xml, false);
                fail(xml);
            }
            catch (FolioReaderException expected)
            {
            }
        }
        try
        {
            // This XML is passed to the reader directly, because read() would write version 2.0.0.
            reader().readArticleFolioXml(new ByteArrayInputStream(
                    "<folio version=\"1.0.0\"><contentStack/></folio>".getBytes("UTF-8")), ROOT, false);
            fail("format 1.0 is older than the viewer reads");
        }
        catch (FolioReaderException expected)
        {
        }
    }

    private static FolioXmlReader reader()
    {
        return TestSupport.get(FolioXmlReader.class);
    }

    private static ArticleDescriptor read(String body, boolean rightBinding) throws Exception
    {
        String xml = "<?xml version=\"1.0\"?><folio id=\"a\" version=\"2.0.0\" orientation=\"portrait\">"
                + "<targetDimensions>1024x768</targetDimensions>" + body + "</folio>";
        return reader().readArticleFolioXml(new ByteArrayInputStream(xml.getBytes("UTF-8")), ROOT, rightBinding);
    }
}
