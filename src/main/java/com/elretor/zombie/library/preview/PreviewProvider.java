package com.elretor.zombie.library.preview;

import com.elretor.zombie.image.RefCountedBitmap;

/** The interface for fetching previews described by a {@link PreviewDescriptor}. */
interface PreviewProvider {
  /**
   * Fetches a preview, synchronously. Depending on the cache policy and the implementation of this
   * particular class, it may be scheduled for download on another thread, or it may be downloaded
   * on the current thread. In general, <b>this should not be called from the UI thread</b>, because
   * it will likely block on either downloading or locking another thread.
   */
  RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;
}
