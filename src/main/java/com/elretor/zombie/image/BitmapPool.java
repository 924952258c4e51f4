package com.elretor.zombie.image;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;

import com.adobe.reader.ARUtils;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.utils.BitmapUtils;
import com.elretor.zombie.utils.DeviceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Pool of reusable mutable bitmaps keyed by size and config. Every public method is synchronized
 * on the pool, so the retained map, the byte counter and the weak set change only under this lock.
 */
@Singleton
public class BitmapPool {
    private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();
    /**
     * Tracks bitmaps handed out and not yet returned. Because the set is weak, an entry disappears
     * once its bitmap is collected, so sums over it cover only live bitmaps.
     */
    private final Set<Bitmap> _weakReferencedBitmapSet = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());

    // limit for bitmap pooling only.. totol used by bitmap includes those currently adopted by views
    private int _maxMemoryUsage = 0; // in byte
    /**
     * Bytes held in the pool, excluding handed-out bitmaps; trim() resyncs it from the lists.
     */
    private int _curMemoryRetained = 0; // in byte
    // Upper bound of heap usage (app + bitmaps) before the pool gets drained
    private final int _maxMemoryBeforeBitmapPoolDrain;
    @Inject DeviceUtils _deviceUtils;
    @Inject BitmapUtils _bitmapUtils;

    @Inject
    public BitmapPool() {
        // Injection runs here because both limits below read _deviceUtils in the constructor.
        // Field injection after construction would come too late and cause a NullPointerException.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // 80% of maxMemory as absolute max app+bitmapCache could use
        _maxMemoryBeforeBitmapPoolDrain =  (int)(_deviceUtils.getMaxMemory() * 1024*1024 * 0.80f);
        // Bitmap Pool limit
        _maxMemoryUsage = _deviceUtils.getMaxMemory() * 1024*1024 / 2;
    }

    /**
     * Get a Bitmap with the specified dimensions from the pool, if there is one
     * available. If a Bitmap can't be found, a new Bitmap is created with the
     * given dimensions; for PDF requests only if there is enough memory,
     * otherwise null is returned.
     */
    public synchronized RefCountedBitmap getBitmap(final Dimension dimension, final Config config, final boolean isForPdf) {
        BitmapPoolKey key = new BitmapPoolKey(dimension, config);
        BitmapPoolList bitmapPoolList = _retainedBitmapMap.get(key);
        Bitmap bitmap = bitmapPoolList != null ? bitmapPoolList.getBitmap() : null;
        RefCountedBitmap bitmapRet = null;

        if (bitmap != null) {
            // The bitmap leaves the pool, so its bytes no longer count as retained.
            _curMemoryRetained -= bitmap.getByteCount();
            // return existing one in pool
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap", dimension.width, dimension.height, isForPdf, config);
            // A reused bitmap gets default options with sample size 1, so it can come back into
            // the pool on release.
            bitmapRet = createRefCountedBitmap(bitmap, null, false);
        }
        else if (canCreateBitmap(dimension, config)) {
            // create a new one
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimension.width, dimension.height, isForPdf, config);
            // A new bitmap can still be null when the dimension is invalid or the allocation
            // fails.
            bitmapRet = createBitmap(dimension, config);
        }
        else {
            // try draining pool
            drain();
            // need to create ...
            if (isForPdf) {
                // create only if can
                if (canCreateBitmap(dimension, config)) {
                    DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimension.width, dimension.height, isForPdf, config);
                    // After a drain, PDF requests still respect the heap ceiling and may return
                    // null. Non-PDF requests below are allocated regardless.
                    bitmapRet = createBitmap(dimension, config);
                }
            }
            else {
                // create one for force create even can't
                bitmapRet = createBitmap(dimension, config);
            }
        }
        return bitmapRet;
    }

    /**
     * Checks if a bitmap with the given dimensions exists in the pool.
     */
    public synchronized boolean canGetBitmap(final Dimension dimension, final Config config) {
        BitmapPoolKey key = new BitmapPoolKey(dimension, config);
        BitmapPoolList bitmapPoolList = _retainedBitmapMap.get(key);
        return bitmapPoolList != null && !bitmapPoolList.isEmpty();
    }

    /**
     * Checks if there's enough amount of available heap to create new Bitmap.
     */
    public synchronized boolean canCreateBitmap(final Dimension dimension, final Config config) {
        int bitmapEstimatedHeapMem = _bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height, config);
        int currentHeapMemUsage = _deviceUtils.getCurrentMemoryUsage();
        // Compares total heap in use plus the new bitmap against the 80% ceiling, not against the
        // pool limit.
        boolean ret = currentHeapMemUsage + bitmapEstimatedHeapMem <= _maxMemoryBeforeBitmapPoolDrain;
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d", ret, currentHeapMemUsage, _maxMemoryBeforeBitmapPoolDrain, getInUseBitmapByteCount(), getRetainedBitmapByteCount());
        return ret;
    }

    /**
     * Checks if there's enough amount of available heap to create new Bitmap.
     */
    public synchronized boolean canCreateBitmap(final int width, final int height, final Config config) {
        return canCreateBitmap(new Dimension(width, height), config);
    }

    /**
     * Create/Set relationship between a bitmap provided by BitmapFactory
     * Receiving instance of the object and its pool reference to this BitmapPool
     */
    public synchronized RefCountedBitmap refCountBitmap(final Bitmap bitmap, final Options options) {
        RefCountedBitmap refCountedBitmap = null;

        // This path takes only sub-sampled decodes. Because the sample size is not 1, these
        // bitmaps are recycled rather than pooled when released.
        if (bitmap != null && options.inSampleSize != 1) {
            refCountedBitmap = createRefCountedBitmap(bitmap, options, false);
        }

        return refCountedBitmap;
    }

    /**
     * Create/Set relationship between a bitmap provided by BitmapFactory
     * Receiving instance of the object and its pool reference to this BitmapPool
     */
    public synchronized RefCountedPdfBitmap refCountPdfBitmap(final Bitmap bitmap, final Options options) {
        RefCountedPdfBitmap pdfBitmap = null;

        // The PDF path takes only full-size decodes. This is the reverse of refCountBitmap, so
        // these bitmaps are pooled when released.
        if (bitmap != null && options.inSampleSize == 1) {
            // The cast holds because isForPdf=true always builds a RefCountedPdfBitmap.
            pdfBitmap = (RefCountedPdfBitmap) createRefCountedBitmap(bitmap, options, true);
        }

        return pdfBitmap;
    }

    /**
     * Returns a bitmap back to pool for reuse. If the bitmap is null, or is
     * immutable, an IllegalArgumentException is thrown.
     */
    public synchronized boolean returnBitmap(Bitmap bitmap, final Options options) {
        boolean ret = false;
        if (bitmap == null || !bitmap.isMutable())
            throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");

        Dimension dim = new Dimension(bitmap.getWidth(), bitmap.getHeight());

        // Remove from the set of bitmaps referenced from a WeakReference
        if(!removeWeakReferencedBitmap(bitmap))
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool", dim.width, dim.height, bitmap.getConfig());

        // Return bitmap to the pool if it was not sub-sampled...
        if (options != null && options.inSampleSize == 1) {
            BitmapPoolKey key = new BitmapPoolKey(dim, bitmap.getConfig());

            BitmapPoolList poolList = _retainedBitmapMap.get(key);
            if (poolList == null) {
                poolList = new BitmapPoolList();
                _retainedBitmapMap.put(key, poolList);
            }

            poolList.returnBitmap(bitmap);
            _curMemoryRetained += bitmap.getByteCount();
            // if needed...check total retained & trim
            trim();
            ret = true;
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s)", dim.width, dim.height, bitmap.getConfig());
        }
        else {
            // resource is NOT returned to the pool... throw away
            bitmap.recycle();
        }
        return ret;
    }

    /**
     * Drain and recycle all retained bitmaps in the pool.
     */
    public synchronized int drain() {
        int ret = 0;
        // Every list is recycled before the map is cleared, so no retained bitmap stays alive.
        for (Entry<BitmapPoolKey, BitmapPoolList> entry : _retainedBitmapMap.entrySet()) {
            BitmapPoolKey key = entry.getKey();
            BitmapPoolList list = entry.getValue();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain((%d, %d), %s)", key.getDimension().width, key.getDimension().height, key.getConfig());

            ret += list.drain();
        }

        // Manually invoke Garbage Collector
        if (ret > 0)
            System.gc();

        _retainedBitmapMap.clear();
        _curMemoryRetained = 0;
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", ret);
        return ret;
    }

    /**
     * Return the total of bytes allocated on BitmapPool (NOT bytes on heap)
     */
    public synchronized int getRetainedBitmapByteCount() {
        int ret = 0;
        for (BitmapPoolList list : _retainedBitmapMap.values())
            ret += list.getByteCount();
        return ret;
    }

    /**
     * Drain the pool, recycling and releasing all retained bitmaps; if requested, dump all weak referenced bitmaps.
     */
    public synchronized void releaseResources(final boolean isDebuggable) {
        int drainedBytes = drain();

        // The drain found nothing to free, so GC runs here instead. Either way one collection
        // happens before the weak set is measured.
        if (drainedBytes == 0)
            System.gc();

        // Sum bytes stored in weak reference set
        int weakReferencedBytes = 0;
        for (Bitmap bitmap : _weakReferencedBitmapSet)
            weakReferencedBytes += bitmap.getByteCount();

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d", drainedBytes, weakReferencedBytes);

        if(isDebuggable)
            dumpWeakReferencedBitmaps();
    }

    private synchronized RefCountedBitmap createRefCountedBitmap(final Bitmap bitmap, final Options options, final boolean isForPdf) {
        // Null options get defaults with sample size 1 for this bitmap, which keeps it eligible
        // for pooling when it is returned.
        RefCountedBitmap refCountedBitmap = isForPdf ? new RefCountedPdfBitmap(bitmap, (options == null ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options), this)
                : new RefCountedBitmap(bitmap, (options == null ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options), this);

        // Keep a weak reference to all bitmaps handed out by the pool
        _weakReferencedBitmapSet.add(bitmap);

        return refCountedBitmap;
    }

    private synchronized boolean removeWeakReferencedBitmap(final Bitmap bitmap) {
        // Returns whether the bitmap was handed out by the pool.
        return _weakReferencedBitmapSet.remove(bitmap);
    }

    private synchronized RefCountedBitmap createBitmap(Dimension dim, Config bitmapConfig) {
        RefCountedBitmap refCountedBitmap = null;
        // An invalid dimension returns null without allocating.
        if(!dim.isValid()) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dim.width, dim.height, bitmapConfig);
        }
        else {
            Bitmap bitmap = Bitmap.createBitmap(dim.width, dim.height, bitmapConfig);
            if (bitmap != null) {
                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return bitmap", dim.width, dim.height, bitmapConfig);
                refCountedBitmap = createRefCountedBitmap(bitmap, null, false);
            }
            else
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dim.width, dim.height, bitmapConfig);
        }

        return refCountedBitmap;
    }

    private synchronized void trim() {
        // Trimming starts at the limit and continues while retained bytes stay above it.
        if (_curMemoryRetained >= _maxMemoryUsage) {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)", _curMemoryRetained, _maxMemoryUsage);
            do {
                BitmapPoolList poolList = getBitmapListToBeTrimmed();
                if (poolList == null)
                    break;
                else {
                    // Each pass asks only for the excess. For example, 140 MB retained against a
                    // 128 MB limit requests 12 MB, and the list may free more because it removes
                    // whole bitmaps.
                    int requestedBytesToBeTrimmed = _curMemoryRetained - _maxMemoryUsage;
                    int actualTrimmedBytes = poolList.trim(requestedBytesToBeTrimmed);
                    _curMemoryRetained -= actualTrimmedBytes;
                }
                // DONE if below...
            } while (_curMemoryRetained > _maxMemoryUsage);

            // sync to reality
            _curMemoryRetained = getRetainedBitmapByteCount();
        }
    }

    /**
     * Find the least recently accessed {@link BitmapPoolList} that is not
     * empty.
     */
    private synchronized BitmapPoolList getBitmapListToBeTrimmed() {
        BitmapPoolList bitmapPoolListToTrim = null;
        for (BitmapPoolList poolList : _retainedBitmapMap.values()) {
            // Keeps the non-empty list with the oldest access time. Returns null when every list
            // is empty, which ends trim().
            if (bitmapPoolListToTrim == null && !poolList.isEmpty())
                bitmapPoolListToTrim = poolList;
            else if(!poolList.isEmpty() && poolList.getLastAccessTime().before(bitmapPoolListToTrim.getLastAccessTime()))
                bitmapPoolListToTrim = poolList;
        }
        return bitmapPoolListToTrim;
    }

    /**
     * Return the total bytes of bitmaps allocated but has not been returned back to pool (NOT bytes on heap)
     */
    private synchronized int getInUseBitmapByteCount() {
        int ret = 0;
        for (Bitmap bitmap : _weakReferencedBitmapSet)
            ret += bitmap.getByteCount();
        return ret;
    }

    /**
     * Save bitmap snapshot on the SD card
     */
    private synchronized void dumpWeakReferencedBitmaps() {
        int index = 0;
        for (Bitmap bitmap : _weakReferencedBitmapSet) {
            ARUtils.saveBitmapToSdCard(index, bitmap);
            index++;
        }
    }
}
