package com.elretor.zombie.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

/**
 * A Bitmap that is reference-counted, so that it can be shared across multiple
 * points in the code. This class should NOT be instantiated directly! The
 * {@link BitmapPool} instance should be used to create new instances of
 * {@link RefCountedBitmap}s.
 */
public class RefCountedBitmap {
    /**
     * The creator holds the first reference, so one release() with no retain() frees the bitmap.
     */
    private int _referenceCount = 1;
    private Bitmap _bitmap;
    private Options _options;
    private final BitmapPool _pool;
    private Rect _viewport = null;
    private float _scalingFactor = 1.0f;

    /**
     * Create a RefCountedBitmap with the specified {@link Bitmap}.
     * 
     * @param bmp
     *            The backing {@link Bitmap}. If null, a
     *            {@link NullPointerException} is thrown.
     * @param pool
     *            The {@link BitmapPool} used to store this
     *            {@link RefCountedBitmap}'s backing {@link Bitmap}.
     */
    public RefCountedBitmap(final Bitmap bmp, final Options bmpOptions, BitmapPool pool) {
        if (bmp == null)
            throw new NullPointerException("Must pass in a non-null bitmap!");
        _bitmap = bmp;
        _options = bmpOptions;
        _pool = pool;
    }

    public synchronized Bitmap getBitmap() {
        return _bitmap;
    }

    /**
     * Add a reference to this {@link RefCountedBitmap}.
     */
    public synchronized void retain() {
        _referenceCount++;
    }

    /**
     * Release a reference from this {@link RefCountedBitmap}. If this
     * {@link RefCountedBitmap} reaches a reference count of 0, its backing
     * {@link Bitmap} is returned to the {@link BitmapPool}, or is recycled,
     * depending on whether a {@link BitmapPool} was used or not.
     * 
     * @throws IllegalStateException
     *             Thrown when {@link RefCountedBitmap} already has a
     *             reference count of 0.
     */
    public synchronized void release() {
        if (_referenceCount == 0)
            throw new IllegalStateException("Cannot release a bitmap that" + " has already reached a reference count of 0!");

        _referenceCount--;
        if (_referenceCount == 0 && _bitmap != null) {
            boolean shouldRelease = true;

            // The pool may keep the bitmap. When it refuses because of sub-sampling or missing
            // options, it has already recycled the bitmap itself, so shouldRelease only matters
            // when _pool is null.
            if (_pool != null && _pool.returnBitmap(_bitmap, _options))
                shouldRelease = false;
            
            if(shouldRelease)
                _bitmap.recycle();

            // The field is cleared so getBitmap returns null afterwards and a later release cannot
            // free the bitmap again.
            _bitmap = null;
        }
    }

    /************************************************************
     ********************** DPS Specific ************************
     ************************************************************/
    public void setOptions(final Options options) {
        _options = options;
    }
    
    public void setViewport(final Rect viewport) {
        _viewport = viewport;
    }

    public Rect getViewport() {
        return _viewport;
    }
    
    public void setScalingFactor(final float scalingFactor) {
        _scalingFactor = scalingFactor;
    }

    public float getScalingFactor() {
        return _scalingFactor;
    }

    /**
     * Moves the bitmap into a new PDF wrapper with its own reference count of 1. This wrapper
     * keeps its count but holds no bitmap, so releasing it frees nothing.
     */
    public RefCountedPdfBitmap toPdf() {
        RefCountedPdfBitmap refCountedPdfBitmap = new RefCountedPdfBitmap(_bitmap, _options, _pool);
        refCountedPdfBitmap.setScalingFactor(_scalingFactor);
        refCountedPdfBitmap.setViewport(_viewport);
        // deReference so when release won't return to pool
        _bitmap = null;
        return refCountedPdfBitmap;
    }
}
