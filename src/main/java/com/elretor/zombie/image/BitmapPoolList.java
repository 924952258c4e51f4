/*
 * Free mutable bitmaps for one pool key, plus the time the list was last used. Returned bitmaps go
 * in at index 0, and getBitmap takes index 0, so the most recently returned bitmap is reused
 * first. Both calls update the time, which BitmapPool compares to trim the least recently used
 * list first.
 */
package com.elretor.zombie.image;

import android.graphics.Bitmap;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class retains a list of Bitmaps sharing a common configuration and its last access time.
 */
public class BitmapPoolList {
    private Time _lastAccessTime = new Time();
    private List<Bitmap> _bitmaps = new ArrayList<Bitmap>();

    public BitmapPoolList() {
        // Set at construction so a new, still empty list already has a time to compare.
        _lastAccessTime.setToNow();
    }

    public synchronized Bitmap getBitmap() {
        Bitmap ret = _bitmaps.size() > 0 ? _bitmaps.remove(0) : null;

        // If we retrieved a bitmap, update the last access time.
        if (ret != null)
            _lastAccessTime.setToNow();

        return ret;
    }
    
    public synchronized boolean returnBitmap(Bitmap bitmap) {
        boolean ret = false;

        if (bitmap != null) {
            // Immutable bitmaps are rejected before eraseColor touches their pixels.
            if (!bitmap.isMutable())
                throw new IllegalArgumentException("Bitmap must be mutable!");

            // Clears the pixels so the next user gets a blank bitmap.
            bitmap.eraseColor(0);
            _bitmaps.add(0, bitmap);
            _lastAccessTime.setToNow();

            ret = true;
        }
        
        return ret;
    }

    /**
     * Returns the live Time field itself, so later access to this list changes what the caller
     * holds.
     */
    public Time getLastAccessTime() {
        return _lastAccessTime;
    }

    public synchronized int drain() {
        int ret = 0;
        Iterator<Bitmap> it = _bitmaps.iterator();
        while (it.hasNext()) {
            Bitmap bitmap = it.next();
            ret += bitmap.getByteCount();
            bitmap.recycle();
            it.remove();
        }
        _bitmaps.clear();
        return ret;
    }

    /**
     * Recycles bitmaps from the front until the freed bytes reach the request, and may overshoot
     * by one bitmap. For example, with three 4 MB bitmaps and a 6 MB request, two are recycled and
     * 8 MB is returned. A request of zero or less still frees one bitmap if the list has any.
     */
    public synchronized int trim(final int byteCountRequested) {
        int ret = 0;

        Iterator<Bitmap> it = _bitmaps.iterator();
        while (it.hasNext()) {
            Bitmap bitmap = it.next();
            ret += bitmap.getByteCount();
            bitmap.recycle();
            it.remove();

            if (ret >= byteCountRequested)
                break;
        }
        return ret;
    }

    public synchronized int getByteCount() {
        int ret = 0;
        for (Bitmap bitmap : _bitmaps)
            ret += bitmap.getByteCount();
        return ret;
    }

    public synchronized boolean isEmpty() {
        return _bitmaps.isEmpty();
    }
}
