package com.elretor.zombie.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

/**
 * A Bitmap that is reference-counted, so that it can be shared across multiple
 * points in the code. This class should NOT be instantiated directly! The
 * {@link BitmapPool} instance should be used to create new instances of
 * {@link RefCountedPdfBitmap}s.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {
    /**
     * Set by PDF rendering callers, and stays null until setCropBox runs.
     */
    private Rect _cropBox = null;
    /**
     * This field is never read or written in this class.
     */
    private long _renderedDur = 0;
    
    /**
     * Create a RefCountedPdfBitmap with the specified {@link Bitmap}.
     * 
     * @param bmp
     *            The backing {@link Bitmap}. If null, a
     *            {@link NullPointerException} is thrown.
     * @param pool
     *            The {@link BitmapPool} used to store this
     *            {@link RefCountedBitmap}'s backing {@link Bitmap}.
     */
    public RefCountedPdfBitmap(final Bitmap bmp, final Options bmpOptions, BitmapPool pool) {
        // The same null rule as the parent applies. Pooling on release follows the options that
        // are passed in.
        super(bmp, bmpOptions, pool);
    }

    synchronized public void setCropBox(final Rect cropBox) {
        _cropBox = cropBox;
    }

    synchronized public Rect getCropBox() {
        return _cropBox;
    }

}
