/*
 * Keeps preview bitmaps in memory, grouped by folio id, and matches a request against stored
 * entries by width, height, orientation and the folio's preview version for that orientation.
 * Every method, including the private removal helper, synchronizes on the cache instance, so the
 * map and its lists are only touched under that lock. cachePreview takes its own retain on each
 * bitmap it stores, and trimCache releases those retains when it drops a folio's group.
 */
package com.elretor.zombie.library.preview;

import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The in-memory preview cache */
class MemoryPreviewCache implements PreviewCache {
  /**
   * Maps a folio id to every preview stored for that folio; a folio's list is created on its first
   * store and removed as a whole by trimming.
   */
  private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries;

  private static class CacheEntry {
    public final RefCountedBitmap bitmapRefCounter;
    public final Orientation orientation;
    public final int width;
    public final int height;
    public final int version;

    CacheEntry(
        RefCountedBitmap bitmapRefCounter,
        Orientation orientation,
        int width,
        int height,
        int version) {
      this.bitmapRefCounter = bitmapRefCounter;
      this.orientation = orientation;
      this.width = width;
      this.height = height;
      this.version = version;
    }
  }

  public MemoryPreviewCache() {
    _folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();
  }

  @Override
  public synchronized RefCountedBitmap getPreview(final PreviewDescriptor descriptor) {
    final Folio folio = descriptor.folio;
    final Orientation orientation = descriptor.orientation;
    final int height = descriptor.dimensions.height;
    final int width = descriptor.dimensions.width;
    // The version is read from the folio at lookup time, so once the folio's preview version for
    // this orientation changes, older entries stop matching even when their sizes are equal.
    final int version =
        (descriptor.orientation == Orientation.PORTRAIT
            ? descriptor.folio.getPortraitPreviewVersion()
            : descriptor.folio.getLandscapePreviewVersion());

    List<CacheEntry> entries = _folioIdToCacheEntries.get(folio.getId());
    if (entries == null) {
      return null;
    }

    // cachePreview never adds an entry that matches an existing one, so at most one entry can
    // match all four fields.
    for (CacheEntry entry : entries) {
      if (entry.width == width
          && entry.height == height
          && entry.orientation == orientation
          && entry.version == version) {
        return entry.bitmapRefCounter;
      }
    }
    return null;
  }

  @Override
  public synchronized boolean cachePreview(
      final RefCountedBitmap bitmap, final PreviewDescriptor descriptor) {
    final Folio folio = descriptor.folio;
    final Orientation orientation = descriptor.orientation;
    final int height = descriptor.dimensions.height;
    final int width = descriptor.dimensions.width;
    final int version =
        (descriptor.orientation == Orientation.PORTRAIT
            ? descriptor.folio.getPortraitPreviewVersion()
            : descriptor.folio.getLandscapePreviewVersion());

    List<CacheEntry> entries;
    boolean isCached = false;
    final String folioId = folio.getId();
    // The first time a folio is seen, an empty list is put in the map, so the add below lands in
    // the list the map holds.
    entries = _folioIdToCacheEntries.get(folioId);
    if (entries != null) {
      for (CacheEntry entry : entries) {
        // look for any entry matching this descriptor
        isCached =
            (height == entry.height
                && width == entry.width
                && orientation == entry.orientation
                && version == entry.version);
        if (isCached) {
          break;
        }
      }
    } else {
      // if no entries for this key exist, create a list for later
      entries = new ArrayList<CacheEntry>(2);
      _folioIdToCacheEntries.put(folioId, entries);
    }

            // When the descriptor is already present, the stored bitmap stays and the new one is
            // neither stored nor retained; the call still returns true.
            if (!isCached) {
      // The cache holds its own reference here; the caller keeps its own and must release it.
      bitmap.retain();
      entries.add(new CacheEntry(bitmap, orientation, width, height, version));
    }

    return true;
  }

  @Override
  public synchronized boolean isCached(final PreviewDescriptor descriptor) {
    // A descriptor counts as cached only when an entry matches the folio's current preview
    // version, by the same test as getPreview.
    return getPreview(descriptor) != null;
  }

  @Override
  public synchronized void trimCache(final Collection<Folio> keepFolios) {
    Set<String> idsToKeep = new HashSet<String>(keepFolios.size());
    for (final Folio folio : keepFolios) {
      idsToKeep.add(folio.getId());
    }

    // Ids are gathered first and removed in a second pass, because removing from a HashMap while
    // iterating its keySet throws ConcurrentModificationException.
    List<String> idsToRemove = new ArrayList<String>();
    for (final String id : _folioIdToCacheEntries.keySet()) {
      if (!idsToKeep.contains(id)) {
        // don't edit the map while looping over its keys
        idsToRemove.add(id);
      }
    }

    for (final String id : idsToRemove) {
      uncachePreviewsByFolioId(id);
    }
  }

  private synchronized void uncachePreviewsByFolioId(final String folioId) {
    // Removes the folio's whole group and releases the retain taken in cachePreview for each
    // entry; an id not in the map is a no-op.
    List<CacheEntry> entries = _folioIdToCacheEntries.remove(folioId);
    if (entries != null) {
      for (CacheEntry entry : entries) {
        entry.bitmapRefCounter.release();
      }
    }
  }
}
