package com.elretor.zombie.library.preview;

import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.model.Folio;

import java.util.Collection;

/** Preview cache interface */
public interface PreviewCache extends PreviewProvider {
  /**
   * Takes a bitmap, allocated by the Bitmap factory, retains its reference and caches it so that it
   * can be returned from getPreview. This method will never release the reference to the passed in
   * bitmap - it will retain it and keep the data as long as necessary. The caller should release the
   * bitmap when it is done with it. Dependent on the implementation of the cache, that may happen
   * immediately after the method returns (or never).
   */
  boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor);

  /**
   * True when getPreview would return a non-null bitmap for this descriptor.
   */
  boolean isCached(PreviewDescriptor descriptor);

  /**
   * Releases cached previews for folios not listed in keepFolios.
   */
  void trimCache(Collection<Folio> keepFolios) throws InterruptedException;
}
