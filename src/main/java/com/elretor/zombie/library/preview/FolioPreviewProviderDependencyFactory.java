/*
 * Builds the caches, remote provider and prefetchers used by FolioPreviewProvider, holding the
 * shared services they need so callers pass only per-use settings. Each create method returns a
 * new object on every call, while the factory itself is a singleton. Only the disk cache uses the
 * field-injected ApplicationOpenHelper, so createDiskCache must be called after field injection
 * has run, which the Dagger adapter's get ensures.
 */
package com.elretor.zombie.library.preview;

import android.content.Context;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.distribution.DistributionService;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.persistence.ApplicationOpenHelper;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the dependencies needed to run the preview service stack.
 */
@Singleton
public class FolioPreviewProviderDependencyFactory {

    /**
     * Not set by the constructor; it is assigned by field injection after construction and read
     * only by createDiskCache.
     */
    @Inject
    ApplicationOpenHelper _helper;

    // dependencies required by lower level classes
    private final SignalFactory _signalFactory;
    /**
     * The same executor goes to the disk cache and to every prefetcher, so their background work
     * shares it.
     */
    private final BackgroundExecutor _executor;
    private final FileUtils _fileUtils;
    private final BitmapFactory _bitmapFactory;
    /**
     * Used only by the disk cache, whereas the bitmap factory is shared by the disk cache and the
     * remote provider.
     */
    private final StreamFactory _streamFactory;
    private final DistributionService _distributionService;

    @Inject
    public FolioPreviewProviderDependencyFactory(final SignalFactory signalFactory,
                                                 final BackgroundExecutor executor,
                                                 final FileUtils fileUtils,
                                                 final BitmapFactory bitmapFactory,
                                                 final StreamFactory streamFactory,
                                                 final DistributionService distributionService) {
        _signalFactory = signalFactory;
        _executor = executor;
        _fileUtils = fileUtils;
        _bitmapFactory = bitmapFactory;
        _streamFactory = streamFactory;
        _distributionService = distributionService;
    }

    /**
     * Private app directory for cached previews; Context.getDir creates it if it does not exist
     * yet, and every disk cache built here points at that same directory.
     */
    private static File getCacheDirectory() {
        return MainApplication.getAppContext().getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
    }

    /**
     * @return a {@link PreviewCache} that consults a disk cache when retrieving data.
     */
    public PreviewCache createDiskCache() {
        // A new RecordManager wraps the helper on each call, so two disk caches from this factory
        // would each have their own manager over the same directory.
        return new DiskPreviewCache(
                getCacheDirectory(),
                new DiskPreviewCache.RecordManager(_helper),
                _fileUtils,
                _streamFactory,
                _bitmapFactory,
                _executor
        );
    }

    /**
     * @return an in-memory {@link PreviewCache}.
     */
    public PreviewCache createMemoryCache() {
        // Takes no shared services, so it needs none of the injected dependencies.
        return new MemoryPreviewCache();
    }

    /**
     * @return A {@link com.elretor.zombie.library.preview.PreviewProvider} that consults a remote server to get the data requested of it.
     */
    public PreviewProvider createRemotePreviewProvider() {
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }

    /**
     * Creates a {@link PreviewPrefetcher} for the given cache and folios.
     */
    public PreviewPrefetcher createPreviewPrefetcher(PreviewCache cache,
                                                     FolioPreviewProvider folioPreviewProvider,
                                                     PreviewLoadPriority.PreviewLoadPriorityGenerator generator,
                                                     int portraitWidth,
                                                     int landscapeWidth,
                                                     List<Folio> folios,
                                                     Orientation priorityOrientation) {
        // Combines the caller's per-prefetch settings (cache, priority generator, widths, folios,
        // orientation) with the factory-held signal factory and executor, which are passed last.
        return new PreviewPrefetcher(
                cache,
                folioPreviewProvider,
                generator,
                portraitWidth,
                landscapeWidth,
                folios,
                priorityOrientation,
                _signalFactory,
                _executor
        );
    }
}
