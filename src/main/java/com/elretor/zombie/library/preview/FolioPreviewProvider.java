package com.elretor.zombie.library.preview;

import android.os.Process;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used to provide fast access to folio preview images.
 * <p/>
 * Images are requested asynchronously via {@link #getPreviewFuture(PreviewDescriptor, PreviewLoadPriority)}
 * and {@link #submit(RequestFuture)}.
 */
@Singleton
public class FolioPreviewProvider {

    private PreviewPrefetcher _diskCachePrefetcher;
    private PreviewPrefetcher _memoryCachePrefetcher;
    private List<Folio> _foliosToCacheInMemory = null;
    private List<Folio> _foliosToCacheOnDisk = null;
    private int _portraitWidth = 0;
    private int _landscapeWidth = 0;
    private Orientation _highPriorityOrientation = null;

    /**
     * Runs once per fulfiller when it finishes; it unhooks itself and drops the map entry so that
     * later submits for the same descriptor build a fresh fulfiller.
     */
    private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>() {
        @Override
        public void onDispatch(RequestFulfiller.Result result) {
            final RequestFulfiller fulfiller = result.fulfiller;
            final PreviewDescriptor descriptor = fulfiller.getDescriptor();

            fulfiller.getDoneSignal().remove(this);
            // The two-argument remove only removes the entry if it still maps to this fulfiller,
            // so a newer fulfiller that another thread registered under the same descriptor stays
            // in place.
            _descriptorToFulfillerMap.remove(descriptor, fulfiller);

            final RefCountedBitmap previewBitmap = result.previewBitmap;
            if (previewBitmap != null) {
                // Handle if image should be cached in memory or on disk.
                previewBitmap.retain();
                synchronized (FolioPreviewProvider.this) {
                    // Only previews whose width matches the configured width for their orientation
                    // are cached, so results from requests at other sizes never reach the prefetch
                    // caches.
                    if (descriptorMatchesCurrentConfiguration(descriptor)) {
                        if (_foliosToCacheInMemory != null
                                && _foliosToCacheInMemory.contains(descriptor.folio)) {
                            cacheInBackgroundThread(previewBitmap, descriptor, _memoryCache);
                        }
                        if (_foliosToCacheOnDisk != null
                                && _foliosToCacheOnDisk.contains(descriptor.folio)) {
                            cacheInBackgroundThread(previewBitmap, descriptor, _diskCache);
                        }
                    }
                }
                previewBitmap.release();
            }
        }
    };

    /**
     * Runs when a RequestFuture finishes; a cancelled request is detached from its fulfiller so
     * the fulfiller stops tracking it.
     */
    private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>() {
        @Override
        public void onDispatch(RequestFuture requestFuture) {
            if (requestFuture.isCancelled()) {
                RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(requestFuture.getDescriptor());
                if (fulfiller != null) {
                    fulfiller.removeRequestFuture(requestFuture);
                }
            }
        }
    };

    private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();

    FolioPreviewProviderDependencyFactory _dependencyFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _executor;

    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

    /**
     * Creates a new instance of {@link FolioPreviewProvider}.
     */
    @Inject
    FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory,
                         SignalFactory signalFactory,
                         BackgroundExecutor executor) {
        _dependencyFactory = dependencyFactory;
        _signalFactory = signalFactory;
        _executor = executor;

        _memoryCache = _dependencyFactory.createMemoryCache();
        _diskCache = _dependencyFactory.createDiskCache();
        _remoteProvider = _dependencyFactory.createRemotePreviewProvider();

        // Remote and disk loads use separate schedulers with two slots each, so slow network
        // fetches cannot starve disk reads and the other way round.
        _remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor,
                2,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED
        );
        _diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor,
                2,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED
        );
    }

    /**
     * Get a {@link RequestFuture} that can be used to fetch preview data.
     * Caller is expected to call {@link #submit(RequestFuture)} to execute the request.
     */
    public RequestFuture getPreviewFuture(PreviewDescriptor descriptor, PreviewLoadPriority priority) {
        return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
    }

    /**
     * Submits a request for execution.
     * Caller expected to collect the data themselves via {@link RequestFuture#get()} or
     * via setting up a handler on the Future's Signal.
     */
    public void submit(RequestFuture requestFuture) {

        // hook up a handler to remove the RequestFuture from the fulfiller once it's canceled.
        requestFuture.getDoneSignal().add(_requestFutureCleanupHandler);

        PreviewDescriptor requestDesc = requestFuture.getDescriptor();
        RequestFulfiller fulfiller = null;

        boolean futureAdded = false;
        // Loops until the request is attached to a live fulfiller. Without a lock, another thread
        // may register a fulfiller first, or the one found may finish before the request is added.
        while (!futureAdded) {
            while (fulfiller == null) {
                fulfiller = _descriptorToFulfillerMap.get(requestDesc);
                if (fulfiller == null) {
                    // couldn't find a matching fulfiller, create a new one if possible
                    fulfiller = new RequestFulfiller(requestDesc, _memoryCache, _diskCache, _remoteProvider,
                            _diskLoadScheduler, _remoteLoadScheduler, _signalFactory);
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                            "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
                            Process.myTid(), requestDesc, System.identityHashCode(fulfiller));
                    fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
                    // putIfAbsent makes sure only one fulfiller is registered per descriptor. A
                    // thread that loses the race discards its own fulfiller and retries with the
                    // winner's.
                    RequestFulfiller curFulfiller = _descriptorToFulfillerMap.putIfAbsent(requestDesc, fulfiller);
                    if (curFulfiller != null) {
                        // another fulfiller got added in the meantime, throw away the fulfiller we built and start over.
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                                "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
                                Process.myTid(), requestDesc, System.identityHashCode(curFulfiller));
                        // Unhooks the discarded fulfiller so that its done signal can never remove
                        // the winner's map entry or cache its result.
                        fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                        fulfiller = null;
                    }
                } else {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
                            Process.myTid(), requestDesc, System.identityHashCode(fulfiller));
                }
            }

            // try and add the request to the fulfiller.
            futureAdded = fulfiller.addRequestFuture(requestFuture);
            if (!futureAdded) {
                // fulfiller is complete, reset it to null so we'll start over the next while check.
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
                        Process.myTid(), requestDesc, System.identityHashCode(fulfiller));
                _descriptorToFulfillerMap.remove(requestDesc, fulfiller);
                fulfiller = null;
            } else {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
                        Process.myTid(), requestDesc, System.identityHashCode(fulfiller));
            }
        }
    }

    /**
     * Set the default high-priority orientation to prefetch preview images for.
     */
    public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation) {
        _highPriorityOrientation = orientation;
        resetBothPrefetchers();
    }

    /**
     * Set the width of portrait images to prefetch.
     */
    public synchronized void setPortraitWidthToCache(int width) {
        // if we're not already caching portraits, or if width has changed
        if (_portraitWidth == 0 || _portraitWidth != width) {
            _portraitWidth = width;
            resetBothPrefetchers();
        }
    }

    /**
     * Set the folios whose preview images should be prefetched into the memory cache.
     */
    public synchronized void setFoliosToCacheInMemory(List<Folio> pivotAndNeighborFolios) {
        // Pre-cache previews for the folios the caller asked for.
        _foliosToCacheInMemory = Collections.synchronizedList(pivotAndNeighborFolios);
        resetMemoryPrefetcher();
    }

    /**
     * Set the folios whose preview images should be prefetched into the disk cache.
     */
    public synchronized void setFoliosToCacheOnDisk(List<Folio> foliosToCacheOnDisk) {
        _foliosToCacheOnDisk = Collections.synchronizedList(foliosToCacheOnDisk);
        resetDiskPrefetcher();
    }

    /**
     * Turns off automatic caching and trims the memory cache to prevent holding on to images that are unlikely to be used.
     */
    public synchronized void stopCachingAndClearMemoryCache() {
        // An empty list stops the done handler from caching any new result in memory. Trimming
        // against it then clears out every memory entry.
        _foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
        if (_memoryCachePrefetcher != null) {
            // The disk prefetcher is cancelled too, but the disk folio list is kept, so a later
            // reset can start it again.
            _memoryCachePrefetcher.cancel();
        }
        if (_diskCachePrefetcher != null) {
            _diskCachePrefetcher.cancel();
        }
        try {
            _memoryCache.trimCache(_foliosToCacheInMemory);
        } catch (InterruptedException e) {
            // no-op
        }
    }

    /**
     * Cancels any existing prefetcher and creates a new one, if possible.
     */
    private synchronized void resetMemoryPrefetcher() {

        // cancel existing prefetcher
        if (_memoryCachePrefetcher != null) {
            _memoryCachePrefetcher.cancel();
        }

        // spawn a new prefetcher if we have folios to prefetch, prefetching config has been set, and at least one orientation has a preview width.
        if (_highPriorityOrientation != null
                && _foliosToCacheInMemory != null
                && !_foliosToCacheInMemory.isEmpty()
                && (_portraitWidth > 0 || _landscapeWidth > 0)) {
            _memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
                    _memoryCache,
                    FolioPreviewProvider.this,
                    new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
                    _portraitWidth,
                    _landscapeWidth,
                    _foliosToCacheInMemory,
                    _highPriorityOrientation
            );
            _memoryCachePrefetcher.start();
        }
    }

    /**
     * Cancels any existing prefetcher and creates a new one, if possible.
     */
    private synchronized void resetDiskPrefetcher() {
        // cancel existing prefetcher
        if (_diskCachePrefetcher != null) {
            _diskCachePrefetcher.cancel();
        }

        // spawn a new prefetcher if we have folios to prefetch, prefetching config has been set, and at least one orientation has a preview width.
        if (_highPriorityOrientation != null
                && _foliosToCacheOnDisk != null
                && !_foliosToCacheOnDisk.isEmpty()
                && (_portraitWidth > 0 || _landscapeWidth > 0)) {
            _diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
                    _diskCache,
                    FolioPreviewProvider.this,
                    new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
                    _portraitWidth,
                    _landscapeWidth,
                    _foliosToCacheOnDisk,
                    _highPriorityOrientation
            );
            _diskCachePrefetcher.start();
        }
    }

    private synchronized void resetBothPrefetchers() {
        resetMemoryPrefetcher();
        resetDiskPrefetcher();
    }

    /**
     * Compares passed in descriptor against the properties set via the configuration methods.
     *
     * @param desc - descriptor to compare fields.
     */
    private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor desc) {
        // _landscapeWidth is never assigned in this class and stays 0, so a landscape descriptor
        // only matches when its width is 0.
        return (desc.orientation == Orientation.PORTRAIT
                && desc.dimensions.width == _portraitWidth)
                ||
                (desc.orientation == Orientation.LANDSCAPE
                        && desc.dimensions.width == _landscapeWidth);
    }

    // Caches the given bitmap into the given cache in a background thread.
    // The bitmap is released once caching is done.
    private synchronized void cacheInBackgroundThread(RefCountedBitmap bitmap, PreviewDescriptor descriptor, PreviewCache cache) {
        bitmap.retain();
        final PreviewCache fCache = cache;
        final RefCountedBitmap fBitmap = bitmap;
        final PreviewDescriptor fDescriptor = descriptor;
        _executor.execute(new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                fCache.cachePreview(fBitmap, fDescriptor);
                return null;
            }

        }) {
            @Override
            protected void done() {
                fBitmap.release();
            }
        });
    }

    /**
     * A {@link RequestFuture} is a Future that encapsulates a request for preview data.
     */
    public static class RequestFuture extends FutureTask<RefCountedBitmap> {

        /**
         * Cleared after setFinalResult so the finished future does not keep the callable, or the
         * bitmap it holds, reachable.
         */
        private volatile RequestCallable _callable;
        private final PreviewDescriptor _descriptor;
        private final PreviewLoadPriority _priority;
        private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

        RequestFuture(RequestCallable requestCallable,
                      PreviewDescriptor descriptor,
                      PreviewLoadPriority priority,
                      SignalFactory signalFactory) {
            super(requestCallable);
            _callable = requestCallable;
            _descriptor = descriptor;
            _priority = priority;
            _doneSignal = signalFactory.createSignal();
        }

        /**
         * Sets the final result of this request and completes it, so the requester receives the set result.
         *
         * @param finalBitmap - the result of the request.
         */
        public void setFinalResult(RefCountedBitmap finalBitmap) {
            _callable.setFinalResult(finalBitmap);
            run();
            _callable = null;
        }

        public PreviewLoadPriority getPriority() {
            return _priority;
        }

        public PreviewDescriptor getDescriptor() {
            return _descriptor;
        }

        /**
         * A signal that is dispatched when the request future is done executing, regardless of success or failure.
         */
        public Signal<RequestFuture> getDoneSignal() {
            return _doneSignal;
        }

        @Override
        protected void done() {
            // Dispatches after FutureTask's completion so handlers always see a finished future,
            // whether it succeeded, failed or was cancelled.
            super.done();
            _doneSignal.dispatch(this);
        }
    }

    /**
     * A request callable whose result is set before it runs.
     */
    static class RequestCallable implements Callable<RefCountedBitmap> {

        /**
         * Volatile because setFinalResult and call() may run on different threads.
         */
        private volatile RefCountedBitmap _refCountedBitmap = null;

        @Override
        public RefCountedBitmap call() throws Exception {
            return _refCountedBitmap;
        }

        public void setFinalResult(RefCountedBitmap refCountedBitmap) {
            _refCountedBitmap = refCountedBitmap;
        }
    }
}
