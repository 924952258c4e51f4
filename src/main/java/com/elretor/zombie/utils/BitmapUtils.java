package com.elretor.zombie.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class to provide helper methods for managing bitmaps.
 */
@Singleton
public class BitmapUtils {
    
    @Inject
    public BitmapUtils() {
    }
    
    /**
     * Create BitmapFactory options for re-use of the given reusable bitmap.
     * @param reusable  bitmap for re-use
     * @param sampleSize the sample size to decode with
     * @return mutable options that decode into the reusable bitmap
     */
    public BitmapFactory.Options createOptionsToRecycle(Bitmap reusable, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bitmap is reused only if it is mutable and large enough for the decoded image, and
        // on older platforms only if the sizes match exactly; otherwise decoding may fail with an
        // IllegalArgumentException.
        options.inBitmap = reusable;
        options.inSampleSize = sampleSize;
        // inBitmap needs a mutable target, so this flag stays set even when the caller passes a
        // null reusable bitmap.
        options.inMutable = true;
        return options;
    }
    
    /**
     * Calculate an estimate for the number of bytes used by a {@link android.graphics.Bitmap} (at ARGB_8888) with
     * the given dimensions (width and height, in pixels).
     *
     * @param width     the width, in pixels.
     * @param height    the height, in pixels.
     *
     * @return the number of bytes.
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height) {
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Calculate an estimate for the number of bytes used by a {@link android.graphics.Bitmap} with
     * the given dimensions (width and height, in pixels) and config.
     *
     * @param width     the width, in pixels.
     * @param height    the height, in pixels.
     * @param config    the bitmap config (pixel format).
     *
     * @return the number of bytes.
     */
    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
        // The multiplication is in int and can overflow for very large dimensions, for example
        // 40000 x 20000 x 4 bytes. With 1080 x 1920 at ARGB_8888 the result is 8,294,400 bytes.
        return width * height * getBytesPerPixel(config);
    }

    /**
     * Get the number of bytes per pixel for the given {@link android.graphics.Bitmap}
     * pixel format.
     *
     * @param config    the bitmap config (pixel format).
     *
     * @return the estimated number of bytes needed for each pixel in a bitmap with the given
     * config.
     */
    public int getBytesPerPixel(Bitmap.Config config) {
        switch (config) {
            case ALPHA_8:
                return 1;
            case ARGB_4444:
                // From KitKat on, ARGB_4444 is counted as four bytes per pixel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // ARGB_4444 is costed as 4 bytes per pixel from KitKat on, as the comment
                    // above says, so the estimate changes with the platform version.
                    return 4;
                }
                return 2;
            case RGB_565:
                return 2;
            case ARGB_8888:
                return 4;
            default:
                // Any config not listed here throws, including configs added in later platform
                // versions, so callers must pass one of the four handled formats.
                throw new IllegalArgumentException("Unsupported config: " + config);
        }
    }
}
