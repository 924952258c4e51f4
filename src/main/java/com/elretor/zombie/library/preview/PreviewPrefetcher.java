/*
 * Walks a list of folios and fills the cache with each preview it lacks, one at a time, as a chain
 * of background steps. start first trims the cache down to the given folios. After that, a search
 * task skips descriptors the cache already holds, and a load is submitted to the preview provider
 * with a priority from the generator. The load's done handler passes the bitmap to a cache task,
 * and that task starts the next search. Folios are visited in the starting orientation and then
 * once more in the other one, if that orientation's width is positive; the done signal fires when
 * nothing is left, when a step is cancelled or finds no descriptor, or when the cancelled flag is
 * seen.
 */
package com.elretor.zombie.library.preview;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Prefetches folio preview images, adding them to the cache provided during constructor. It's
 * started with {@link #start()} and signals when it's done via its done signal. It can be
 * cancelled by calling {@link #cancel()}.
 */
class PreviewPrefetcher {
  private final PreviewCache _cache;
  private final FolioPreviewProvider _previewProvider;
  private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
  private final int _portraitWidth;
  private final int _landscapeWidth;
  private final Collection<Folio> _foliosToCache;
  private final SignalFactory.SignalImpl<Void> _doneSignal;

  BackgroundExecutor _executor;
  /**
   * Runs once per load because it removes itself from the future's signal first. A failed or
   * interrupted load is logged and skipped, so one bad folio does not stop the prefetch.
   */
  private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler =
      new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture loadFuture) {
          loadFuture.getDoneSignal().remove(this);

          if (!loadFuture.isCancelled()) {
            RefCountedBitmap previewBitmap = null;
            try {
              previewBitmap = loadFuture.get();
            } catch (InterruptedException e) {
              DpsLog.d(
                  DpsLogCategory.PREVIEW_IMAGES,
                  e,
                  "Precaching [%s] failed due to interruption.",
                  loadFuture.getDescriptor());
            } catch (ExecutionException e) {
              DpsLog.d(
                  DpsLogCategory.PREVIEW_IMAGES,
                  e,
                  "Precaching [%s] failed due to an error.",
                  loadFuture.getDescriptor());
            }

            // A null bitmap covers both a caught exception and a load that returned nothing.
            if (previewBitmap == null) {
              // load failed - start trying to load another
              scheduleGetNextPreviewTask();
            } else {
              // add the preview to the cache
              scheduleCacheTask(previewBitmap, loadFuture.getDescriptor());
            }
          } else {
            // the load was cancelled, so this whole prefetch is cancelled
            _doneSignal.dispatch(null);
          }
        }
      };

  /**
   * Orientation, iterator and the one-time switch flag together form the cursor over orientation
   * and folio pairs; they are read and changed only from synchronized methods.
   */
  private Orientation _currentOrientationToFetch;
  private Iterator<Folio> _folioIterator;
  private boolean _shouldCacheOtherOrientation;
  /**
   * Volatile so that cancel can set it without taking the monitor; each scheduling step reads it
   * before starting work.
   */
  private volatile boolean _cancelled = false;

  PreviewPrefetcher(
      final PreviewCache cache,
      final FolioPreviewProvider previewProvider,
      final PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator,
      final int portraitWidth,
      final int landscapeWidth,
      final List<Folio> foliosToCache,
      final Orientation currentOrientation,
      final SignalFactory signalFactory,
      final BackgroundExecutor executor) {
    _cache = cache;
    _previewProvider = previewProvider;
    _loadPriorityGenerator = loadPriorityGenerator;
    _portraitWidth = portraitWidth;
    _landscapeWidth = landscapeWidth;
    _foliosToCache = foliosToCache;
    _currentOrientationToFetch = currentOrientation;
    _doneSignal = signalFactory.createSignal();
    _executor = executor;

    // The other orientation stays pending until switchToOtherOrientation runs, which can happen
    // only once.
    _shouldCacheOtherOrientation = true;
    _folioIterator = foliosToCache.iterator();
  }

  /** Start loading the previews. */
  public synchronized void start() {
    if (_cancelled) {
      throw new IllegalStateException("Cannot restart a stopped prefetcher!");
    }

    final Callable<Void> trimCacheTask =
        new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            // Trimming runs before any load, so previews of folios outside the list are dropped
            // before new ones are added.
            _cache.trimCache(_foliosToCache);
            return null;
          }
        };

    final FutureTask<Void> trimCacheFutureTask =
        new FutureTask<Void>(trimCacheTask) {
          @Override
          protected void done() {
            super.done();

            if (!isCancelled()) {
              scheduleGetNextPreviewTask();
            } else {
              _doneSignal.dispatch(null);
            }
          }
        };

    _executor.execute(trimCacheFutureTask);
  }

  /**
   * Cancel future loads requested by this preview prefetcher. Cancel is a non-blocking operation
   * that can be called safely from the UI thread. */
  public void cancel() {
    // Only sets the flag: a task that is already running finishes, and the next scheduling step
    // sees the flag and dispatches the done signal instead of continuing.
    _cancelled = true;
  }

  // Private methods

  private synchronized boolean hasNextDescriptor() {
    // Example: with portrait width 300, landscape width 0 and a PORTRAIT start, this is true while
    // portrait folios remain and then false, because the other width is 0, so landscape is never
    // fetched.
    return (_folioIterator.hasNext() && getCurrentWidth() > 0)
    // check to see if we can/should get previews for the other orientation
        || (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0);
  }

  private synchronized PreviewDescriptor getNextDescriptor() {
    PreviewDescriptor descriptor = null;
    if (_folioIterator.hasNext() && getCurrentWidth() > 0) {
      descriptor =
          new PreviewDescriptor(
              _folioIterator.next(), _currentOrientationToFetch, getCurrentWidth());
    } else if (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0) {
      // The switch clears the flag, so this recursion goes only one level deep. It yields a
      // descriptor because the list is non-empty and the new current width is the former other
      // width, which was checked to be positive.
      switchToOtherOrientation();
      return getNextDescriptor();
    }

    return descriptor;
  }

  /**
   * Searches for the next preview to fetch in the background. If one is found, it schedules a load
   * task and returns. If not, it dispatches _doneSignal
   */
  private synchronized void scheduleGetNextPreviewTask() {
    if (_cancelled) {
      _doneSignal.dispatch(null);
      return;
    }

    final Callable<PreviewDescriptor> descriptorSearchTask =
        new Callable<PreviewDescriptor>() {
          @Override
          public PreviewDescriptor call() throws Exception {
            PreviewDescriptor descriptor = null;

            // Thread.interrupted clears the interrupt status as it checks it. Because the
            // descriptor is reset to null after each cached hit, the result is null when every
            // remaining descriptor is cached or when the thread was interrupted.
            while (hasNextDescriptor() && !Thread.interrupted()) {
              descriptor = getNextDescriptor();
              // pre-check to avoid a load request if possible
              if (!_cache.isCached(descriptor)) {
                break;
              }
              descriptor = null;
            }

            return descriptor;
          }
        };

    final FutureTask<PreviewDescriptor> searchTask =
        new FutureTask<PreviewDescriptor>(descriptorSearchTask) {
          @Override
          protected void done() {
            super.done();
            // Holding the prefetcher's lock keeps this completion from interleaving with other
            // scheduling steps on the cursor and flag.
            synchronized (PreviewPrefetcher.this) {
              if (!this.isCancelled()) {
                PreviewDescriptor nextDescriptor = null;
                try {
                  // get does not block here because done runs after the task completes; any
                  // exception from the search becomes a null descriptor and ends the prefetch.
                  nextDescriptor = get();
                } catch (Exception e) {
                  DpsLog.wtf(
                      DpsLogCategory.PREVIEW_IMAGES,
                      e,
                      "Exception while getting next descriptor! Precaching will stop prematurely.");
                }

                if (nextDescriptor != null) {
                  scheduleLoadTask(nextDescriptor);
                } else {
                  _doneSignal.dispatch(null);
                }
              } else {
                // cancelled
                _doneSignal.dispatch(null);
              }
            }
          }
        };

    _executor.execute(searchTask);
  }

  /** Requests an asynchronous load of a preview and begins the process of caching it. */
  private synchronized void scheduleLoadTask(final PreviewDescriptor previewRequest) {
    if (_cancelled) {
      _doneSignal.dispatch(null);
      return;
    }

    // Each load gets the next priority from the generator, so among requests with the same load
    // reason, earlier ones compare lower.
    final FolioPreviewProvider.RequestFuture loadFuture =
        _previewProvider.getPreviewFuture(previewRequest, _loadPriorityGenerator.getNext());
    loadFuture.getDoneSignal().add(_loadDoneHandler);
    DpsLog.i(
        DpsLogCategory.PREVIEW_IMAGES,
        "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.",
        android.os.Process.myTid(),
        previewRequest);
    _previewProvider.submit(loadFuture);
  }

  /** Add a particular bitmap to the cache, and then schedule the search for the next preview. */
  private synchronized void scheduleCacheTask(
      final RefCountedBitmap bitmap, final PreviewDescriptor previewRequest) {
    if (_cancelled) {
      _doneSignal.dispatch(null);
      return;
    }

    // The extra retain keeps the bitmap alive while the cache task waits on the executor; done
    // releases it after cachePreview has run.
    bitmap.retain();
    final Callable<Void> cacheCallable =
        new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            _cache.cachePreview(bitmap, previewRequest);
            return null;
          }
        };

    final FutureTask<Void> cacheFutureTask =
        new FutureTask<Void>(cacheCallable) {
          @Override
          protected void done() {
            super.done();
            bitmap.release();

            if (!isCancelled()) {
              scheduleGetNextPreviewTask();
            } else {
              _doneSignal.dispatch(null);
            }
          }
        };

    _executor.execute(cacheFutureTask);
  }

  private int getCurrentWidth() {
    // A width of 0 or less makes hasNextDescriptor and getNextDescriptor skip this orientation.
    return (_currentOrientationToFetch == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth);
  }

  private int getOtherWidth() {
    return (_currentOrientationToFetch == Orientation.PORTRAIT ? _landscapeWidth : _portraitWidth);
  }

  private void switchToOtherOrientation() {
    if (!_shouldCacheOtherOrientation) {
      throw new IllegalStateException("Should not cache other orientation!");
    }

    _currentOrientationToFetch =
        (_currentOrientationToFetch == Orientation.PORTRAIT
            ? Orientation.LANDSCAPE
            : Orientation.PORTRAIT);
    // Restarts from the first folio in the new orientation, and clearing the flag makes a second
    // switch throw.
    _folioIterator = _foliosToCache.iterator();
    _shouldCacheOtherOrientation = false;
  }
}
