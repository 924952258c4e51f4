/*
 * Map key that groups pooled bitmaps by size and pixel config, so a lookup finds only bitmaps of
 * the same shape.
 */
package com.elretor.zombie.image;

import android.graphics.Bitmap;

import com.elretor.zombie.foliomodel.Dimension;

/**
 * A key for storing Bitmaps inside a BitmapPool.
 */
public class BitmapPoolKey {
    private final Dimension _dimension;
    private final Bitmap.Config _config;

    public BitmapPoolKey(final Dimension dimension, final Bitmap.Config config) {
        _dimension = dimension;
        _config = config;
    }

    public Dimension getDimension() {
        return _dimension;
    }

    public Bitmap.Config getConfig() {
        return _config;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if(o instanceof BitmapPoolKey) {
            BitmapPoolKey key = (BitmapPoolKey)o;
            // Identity check first, then same config and equal dimensions.
            ret = key == this;
            if(!ret)
                ret = (_config == key._config) && _dimension.equals(key._dimension);
        }
        return ret;
    }

    /**
     * Every ARGB_8888 key hashes to 5476, so those keys share one bucket and are told apart only
     * by equals. Other configs use 2738 plus the dimension hash. Equal keys always get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        // Return the same hashcode for all ARGB_8888 bitmaps
        return _config == Bitmap.Config.ARGB_8888 ? 5476 : (2738 + _dimension.hashCode());
    }
}
