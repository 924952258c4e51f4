// Stand-in for the Reader ("Tetra") PDF engine's ARBitmapPool, over the app's BitmapPool the engine shares.
package com.adobe.reader;

import com.elretor.zombie.image.BitmapPool;

public class ARBitmapPool {
    private final BitmapPool _pool;

    public ARBitmapPool(BitmapPool pool) {
        _pool = pool;
    }

    /** Nothing to prepare: the stand-in engine allocates each page bitmap when it draws it. */
    public void onNewPDFDocument() {
    }

    public void releaseResource() {
        _pool.drain();
    }

    public void clear() {
        _pool.drain();
    }
}
