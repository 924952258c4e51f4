// Stand-in for the Reader ("Tetra") PDF engine's IPdfDocumentAdviseSink: the callback a page render answers through.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink {
    /**
     * @param status 0 when the page was drawn; non-zero when it could not be
     */
    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
