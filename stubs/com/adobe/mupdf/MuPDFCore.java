// Stand-in for the MuPDF engine's Java API (com.adobe.mupdf.MuPDFCore, over a native library). Pages are
// opened and rendered for real with Apache PDFBox (JVM only: java.awt); the pixels are copied into the
// Android bitmap.
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class MuPDFCore {
    private final PDDocument _document;
    private final PDFRenderer _renderer;

    public MuPDFCore(Context context, String filename) throws IOException {
        _document = PDDocument.load(new File(filename));
        _renderer = new PDFRenderer(_document);
    }

    public synchronized int countPages() {
        return _document.getNumberOfPages();
    }

    /**
     * Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into the
     * bitmap at (0, 0): transparent around the page's content for an overlay, white otherwise.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH, boolean isOverlay) {
        final BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = image.createGraphics();
        try {
            final PDPage pdPage = _document.getPage(page);
            final PDRectangle cropBox = pdPage.getCropBox();
            final boolean quarterTurn = pdPage.getRotation() % 180 != 0;
            final float width = quarterTurn ? cropBox.getHeight() : cropBox.getWidth();
            final float height = quarterTurn ? cropBox.getWidth() : cropBox.getHeight();
            graphics.setBackground(isOverlay ? new Color(0, 0, 0, 0) : Color.WHITE);
            graphics.clearRect(0, 0, patchW, patchH);
            graphics.translate(-patchX, -patchY);
            _renderer.renderPageToGraphics(page, graphics, pageW / width, pageH / height);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot render page " + page, e);
        } finally {
            graphics.dispose();
        }
        final int w = Math.min(patchW, bm.getWidth());
        final int h = Math.min(patchH, bm.getHeight());
        final int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        bm.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    public synchronized void onDestroy() {
        try {
            _document.close();
        } catch (IOException ignore) {
            // Nothing is left to release.
        }
    }
}
