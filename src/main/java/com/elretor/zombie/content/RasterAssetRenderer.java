/*
 * Decodes a raster asset's file into a ref-counted bitmap through the injected bitmap factory. The
 * scheduler goes to the base renderer, and the asset and factory are fixed at construction.
 */
package com.elretor.zombie.content;

import com.elretor.zombie.foliomodel.RasterAsset;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.utils.concurrent.PrioritizedTaskScheduler;

/**
 * A Renderer to render {@link RasterAsset} into a Bitmap.
 */
public class RasterAssetRenderer extends AbstractRenderer {

    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(
            RasterAsset asset,
            PrioritizedTaskScheduler<LoadPriority> scheduler,
            BitmapFactory bitmapFactory) {
        
        super(scheduler);

        this._asset = asset;
        this._bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {
        // Decodes the whole file at the asset's path on every call. No scaling or viewport state
        // applies here.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
    	return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
