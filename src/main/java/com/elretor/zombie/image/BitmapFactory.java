package com.elretor.zombie.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.content.MemoryManager;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Asset;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.utils.BitmapUtils;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Uses {@link Bitmap}s obtained from the {@link BitmapPool} to scale with inBitmap to reduce memory allocations
 */
@Singleton
public class BitmapFactory {

    private static final int MIN_MAX_BITMAP_SIZE = 2048;
    private static final int MAX_MAX_BITMAP_SIZE = 4096;

    /**
     * Computed once when the class loads, from the system display metrics, so it never tracks a
     * later change of display size.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    // Internal library utils
    @Inject
    FileUtils _fileUtils;
    @Inject
    SettingsService _settingService;
    @Inject
    BitmapUtils _bitmapUtils;
    @Inject
    BitmapPool _bitmapPool;
    @Inject
    FolioViewModel _model;
    @Inject
    MemoryManager _memoryManager;

    @Inject
    static DeviceUtils _deviceUtils;

    /**
     * Injects itself through the application graph in the constructor, so the instance is usable
     * even when built directly rather than by the adapter.
     */
    @Inject
    public BitmapFactory() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * @param overlay         Passed to the memory manager on out of memory
     * @param contentState    Passed to the memory manager on out of memory
     * @param asset           {@link Asset} describing the JPG file
     * @return One and only one decoded Bitmap is associated with given options except it returns null
     */
    public Options decodeAssetWithoutBitmapPool(Article article, Overlay overlay, IContentLifecycle.LifecycleState contentState,
                                                Asset asset, Options inOutOptions) {
        // A fresh Options starts mutable and subsampled, so the decoded bitmap can later be passed
        // back as inBitmap.
        if (inOutOptions == null) {
            inOutOptions = new Options();
            inOutOptions.inMutable = true;
            inOutOptions.inSampleSize = getMinimumInSampleSize(asset.size);
        }
        // Drop a reused bitmap that cannot hold the asset decoded at full size.
        else if (inOutOptions.inBitmap != null &&
                 (inOutOptions.inSampleSize != 1 || asset.size.width != inOutOptions.inBitmap.getWidth() || asset.size.height != inOutOptions.inBitmap.getHeight())) {
            // The old inBitmap is recycled here, so a caller must not keep using the bitmap it
            // passed in through inOutOptions.
            inOutOptions.inBitmap.recycle();
            inOutOptions.inBitmap = null;

            // Recomputed because the caller's sample size no longer matches a reusable target.
            inOutOptions.inSampleSize = getMinimumInSampleSize(asset.size);
        }

        Bitmap bitmap = null;
        String filePath = asset.uri.getPath();

        try {
            // decodeFile returns null on unreadable or missing files as well, which leaves
            // inBitmap null in the returned options.
            bitmap = android.graphics.BitmapFactory.decodeFile(filePath, inOutOptions);

        } catch (OutOfMemoryError e) {
            // Out of memory is reported to the memory manager and swallowed; the caller sees a
            // null inBitmap, not an exception.
            _memoryManager.onOutOfMemory(overlay, contentState);
        }

        // The returned options carry the decoded bitmap, so they can be passed back on the next
        // call for the same asset.
        inOutOptions.inBitmap = bitmap;

        return inOutOptions;
    }

    /**
     * @return One and only one decoded Bitmap is associated with referrer bitmap
     */
    public RefCountedBitmap decodeFile(String filePath) {

        // Normalized first so the bounds pass and the pixel decode read the same file.
        filePath = _fileUtils.normalizeUnicodeInFilePath(filePath);

        Dimension dimensions = getDimensions(filePath);

        // Determine sample size
        int inSampleSize = getMinimumInSampleSize(dimensions);
        Dimension scaleDimensions = getScaledDimensions(dimensions, inSampleSize);

        RefCountedBitmap bitmap;
        // Only unsampled decodes reuse a pooled bitmap, because a pooled bitmap is taken at the
        // exact scaled dimensions and must match the decoded size.
        if (inSampleSize == 1) {
            // If not sampled then simple approach, getBitmap from pool and ASSUME java bitmap memory DOES NOT change once created
            bitmap = _bitmapPool.getBitmap(scaleDimensions, Bitmap.Config.ARGB_8888, false);
            if (bitmap != null) {
                Options options = _bitmapUtils.createOptionsToRecycle(bitmap.getBitmap(), inSampleSize);
                Bitmap temp = android.graphics.BitmapFactory.decodeFile(filePath, options);
                // Set bitmap and options on success, null on failure
                if ((temp == null) || (temp != bitmap.getBitmap())) {
                    bitmap.release();
                    bitmap = null;
                } else {
                    bitmap.setOptions(options);
                }
            }
        } else {
            // Force new inBitmap to ensure no changing bitmaps while processing
            Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            // With a null inBitmap the decoder allocates a new bitmap that the pool then
            // reference-counts; temp may be null on failure.
            Bitmap temp = android.graphics.BitmapFactory.decodeFile(filePath, options);
            // Set refCountedBitmap
            bitmap = _bitmapPool.refCountBitmap(temp, options);
        }
        // Also null when the pool returns no bitmap for these dimensions.
        if (bitmap == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }
        return bitmap;
    }

    /**
     * @return One and only one decoded Bitmap is associated with referrer bitmap
     */
    public RefCountedBitmap decodeByteArray(byte[] data, int offset, int length) {

        Dimension dimensions = getDimensions(data, offset, length);

        // Determine sample size
        int inSampleSize = getMinimumInSampleSize(dimensions);
        Dimension scaleDimensions = getScaledDimensions(dimensions, inSampleSize);

        RefCountedBitmap bitmap;
        if (inSampleSize == 1) {
            // If not sampled then simple approach, getBitmap from pool and ASSUME java bitmap memory DOES NOT change once created
            bitmap = _bitmapPool.getBitmap(scaleDimensions, Bitmap.Config.ARGB_8888, false);
            if (bitmap != null) {
                Options options = _bitmapUtils.createOptionsToRecycle(bitmap.getBitmap(), 1);
                Bitmap temp = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
                // Set bitmap and options on success, null on failure
                if ((temp == null) || (temp != bitmap.getBitmap())) {
                    DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
                    bitmap.release();
                    bitmap = null;
                } else {
                    bitmap.setOptions(options);
                }
            }
        } else {
            // Force new inBitmap to ensure no changing bitmaps while processing
            Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            Bitmap temp = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
            // Set refCountedBitmap
            bitmap = _bitmapPool.refCountBitmap(temp, options);
        }
        if (bitmap == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }
        return bitmap;
    }

    /**
     * Returns the smallest power of two that brings the longer side within MAX_BITMAP_SIZE.
     * Example: with a limit of 2048 and a width of 5000, ceil(5000/2048)=3, which rounds up to 4,
     * giving 1250 wide.
     */
    public int getMinimumInSampleSize(final Dimension dimensions) {
        int minimumSampleSize = 1;
        if((dimensions.width > MAX_BITMAP_SIZE) || (dimensions.height > MAX_BITMAP_SIZE)) {
            // For sample size must be ^2 to actually make effect
            int sampleSize = (dimensions.width > dimensions.height) ?
                    (int)Math.ceil((double)dimensions.width  / (double)MAX_BITMAP_SIZE) :
                    (int)Math.ceil((double)dimensions.height / (double)MAX_BITMAP_SIZE);


            // Rounds up to a power of two, because the decoder uses only powers of two for
            // inSampleSize.
            minimumSampleSize = (int)Math.pow(2, (int)Math.ceil(Math.log(sampleSize) / Math.log(2)));
        }
        return minimumSampleSize;
    }

    /**
     * Integer division matches the decoder's truncation for power-of-two samples, e.g. 5000/4 =
     * 1250. A size of 1 returns the same instance.
     */
    public Dimension getScaledDimensions(Dimension dimension, final int inSampleSize) {
        if (inSampleSize < 1) {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }
        else if (inSampleSize != 1) {
            dimension = new Dimension(dimension.width / inSampleSize, dimension.height / inSampleSize);
        }
        return dimension;
    }

    /**
     *
     * @param refCountedSource  Source image to scale.
     * @param targetWidth       Width to scale to.
     * @param targetHeight      Height to scale to.
     * @return  Scaled bitmap, refCountedSource if it already has the target size, or null if the pool has no bitmap.
     */
    public RefCountedBitmap createScaledBitmap(RefCountedBitmap refCountedSource, int targetWidth, int targetHeight)
    {
        Bitmap source = refCountedSource.getBitmap();
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // When the sizes already match, the source itself is returned with no extra reference
        // taken, so the caller must not release it twice.
        RefCountedBitmap refCountedTarget = refCountedSource;
        if((targetWidth != sourceWidth) || (targetHeight != sourceHeight)) {
            refCountedTarget = _bitmapPool.getBitmap(new Dimension(targetWidth, targetHeight), Bitmap.Config.ARGB_8888, false);
            if (refCountedTarget == null) {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.createScaledBitmap failed.");
                return null;
            }

            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            paint.setFilterBitmap(true);

            // A null source rect draws the whole source stretched into toRect; filtering smooths
            // the resample.
            Rect fromRect = null;
            Rect toRect = new Rect(0, 0, targetWidth, targetHeight);

            canvas.setBitmap(refCountedTarget.getBitmap());
            canvas.drawBitmap(source, fromRect, toRect, paint);
            // The pixels were drawn rather than decoded, so these options are cleared so no stale
            // decode options remain attached.
            refCountedTarget.setOptions(null);

        }
        return refCountedTarget;
    }

    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap bitmap) {
        RefCountedPdfBitmap refCountedPdfBitmap = null;
        if (bitmap != null) {

            // Drain the pool if the pool can not hold this bitmap.
            if (!_bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig())) {
                _bitmapPool.drain();
            }

            //Make a copy of the bitmap.
            bitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

            Options options = _bitmapUtils.createOptionsToRecycle(bitmap, 1);

            refCountedPdfBitmap = _bitmapPool.refCountPdfBitmap(bitmap, options);
        }

        return refCountedPdfBitmap;
    }

    public void releaseResources(boolean highMemAvailable) {
        _bitmapPool.releaseResources(highMemAvailable);
    }

    /**
     * @return Dimension applied from getting optional dimensions
     */
    private Dimension getDimensions(String filePath) {
        Options options = new Options();
        // Bounds-only decode reads just the header; an unreadable file leaves outWidth and
        // outHeight at -1.
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(filePath, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * @return Dimension applied from getting optional dimensions
     */
    private Dimension getDimensions(byte[] data, int offset, int length) {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * @return Maximum supported size for scaled
     */
    private static int getMaxBitmapSize() {

        // Displays up to 2048 keep 2048; anything larger, supported or not, gets 4096, and sizes
        // above 4096 are also logged as unsupported.
        int maxBitmapSize = MIN_MAX_BITMAP_SIZE;

        // Get max bitmap size
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int maxDimension = Math.max(metrics.widthPixels, metrics.heightPixels);
        if (maxDimension > MIN_MAX_BITMAP_SIZE) {
            if ((maxDimension > MIN_MAX_BITMAP_SIZE) && (maxDimension <= MAX_MAX_BITMAP_SIZE)) {
                maxBitmapSize = MAX_MAX_BITMAP_SIZE;
            }
            else {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxDimension);
                maxBitmapSize = MAX_MAX_BITMAP_SIZE;
            }
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);

        return maxBitmapSize;
    }
}
