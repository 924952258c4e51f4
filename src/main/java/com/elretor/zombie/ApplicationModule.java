/*
 * A Dagger 1 module that builds the application's object graph. It lists the classes whose @Inject
 * members the graph may fill and the classes whose static fields it fills, and it provides the
 * services that constructor injection alone can't build. Most providers read the MainApplication
 * held in _app, so the graph has to be built from the one-argument constructor. Several providers
 * reach back into the application's stored graph to fetch or inject objects, so they work only
 * after that graph has been created and stored on the application. Providers marked @Singleton run
 * at most once per graph, and the unmarked ones run on every request. library = true stops Dagger
 * from failing its checks when a provider here has no consumer among the listed classes.
 */
package com.elretor.zombie;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.reader.ARApp;
import com.elretor.zombie.analytics.AnalyticsAppStartCloseMonitor;
import com.elretor.zombie.analytics.AnalyticsFolioController;
import com.elretor.zombie.analytics.AnalyticsOverlayTrackingMonitor;
import com.elretor.zombie.analytics.OmnitureTracker;
import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.analytics.TrackerServiceUtils;
import com.elretor.zombie.analytics.overlays.OverlayStartTracker;
import com.elretor.zombie.analytics.overlays.OverlayTracker;
import com.elretor.zombie.analytics.overlays.VideoOverlayTracker;
import com.elretor.zombie.auth.AuthProgressDialogFactory;
import com.elretor.zombie.auth.AuthenticationFragment;
import com.elretor.zombie.auth.AuthenticationHandler;
import com.elretor.zombie.auth.AuthenticationHandlerFactory;
import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.content.AssetView;
import com.elretor.zombie.content.ContentFactory;
import com.elretor.zombie.content.CrossfadeView;
import com.elretor.zombie.content.HtmlAssetView;
import com.elretor.zombie.content.MediaPlaybackManager;
import com.elretor.zombie.content.MemoryManager;
import com.elretor.zombie.content.RendererFactory;
import com.elretor.zombie.content.delegates.ContentLifecycleDelegateFactory;
import com.elretor.zombie.content.overlays.AnimatorSetFactory;
import com.elretor.zombie.content.overlays.BackgroundAudioService;
import com.elretor.zombie.content.overlays.ButtonOverlayView;
import com.elretor.zombie.content.overlays.CrossfadeOverlayView;
import com.elretor.zombie.content.overlays.CustomVideoControls;
import com.elretor.zombie.content.overlays.CustomVideoView;
import com.elretor.zombie.content.overlays.FullscreenCustomVideoControls;
import com.elretor.zombie.content.overlays.FullscreenVideoActivity;
import com.elretor.zombie.content.overlays.ImageOverlayView;
import com.elretor.zombie.content.overlays.ImagePanOverlayView;
import com.elretor.zombie.content.overlays.ImageSequenceOverlayView;
import com.elretor.zombie.content.overlays.MultiStateOverlayView;
import com.elretor.zombie.content.overlays.ScrollableFrameOverlayView;
import com.elretor.zombie.content.overlays.SlideshowAnimator;
import com.elretor.zombie.content.overlays.VideoOverlayView;
import com.elretor.zombie.content.overlays.binding.OverlayActionTasks;
import com.elretor.zombie.content.overlays.binding.OverlayBindingActionService;
import com.elretor.zombie.content.overlays.web.WebOverlayView;
import com.elretor.zombie.distribution.DistributionService;
import com.elretor.zombie.entitlement.DirectEntitlementParser;
import com.elretor.zombie.entitlement.DirectEntitlementService;
import com.elretor.zombie.entitlement.EntitlementService;
import com.elretor.zombie.entitlement.EntitlementXmlParser;
import com.elretor.zombie.foliomodel.parser.FolioXmlReader;
import com.elretor.zombie.folioview.FolioActivity;
import com.elretor.zombie.folioview.controller.ArticleContentViewController;
import com.elretor.zombie.folioview.controller.ArticleViewController;
import com.elretor.zombie.folioview.controller.FolioViewController;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.folioview.controller.NavigationController;
import com.elretor.zombie.folioview.controller.ViewControllerFactory;
import com.elretor.zombie.folioview.model.ContentViewModel;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.folioview.model.VideoOverlayViewModel;
import com.elretor.zombie.folioview.toc.TocListAdapter;
import com.elretor.zombie.folioview.toc.TocListItemView;
import com.elretor.zombie.folioview.toc.TocListView;
import com.elretor.zombie.folioview.view.ArticleInfoView;
import com.elretor.zombie.folioview.view.ScrollView2D;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.image.BitmapPool;
import com.elretor.zombie.jsapi.AnalyticsApi;
import com.elretor.zombie.jsapi.ConfigurationApi;
import com.elretor.zombie.jsapi.DeviceApi;
import com.elretor.zombie.jsapi.DialogApi;
import com.elretor.zombie.jsapi.FolioDataApi;
import com.elretor.zombie.jsapi.JsApiMediator;
import com.elretor.zombie.jsapi.LibraryApi;
import com.elretor.zombie.jsapi.LibraryApiMediator;
import com.elretor.zombie.jsapi.ReadingApi;
import com.elretor.zombie.jsapi.ReadingApiMediator;
import com.elretor.zombie.jsapi.SettingsApi;
import com.elretor.zombie.jsapi.TransactionApi;
import com.elretor.zombie.library.CoverGridView;
import com.elretor.zombie.library.CoverView;
import com.elretor.zombie.library.EntitlementBannerView;
import com.elretor.zombie.library.FolioOpenController;
import com.elretor.zombie.library.HtmlLibraryView;
import com.elretor.zombie.library.PreviewCachingStrategyFactory;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.model.LibraryViewModel;
import com.elretor.zombie.library.operation.ArticleParse;
import com.elretor.zombie.library.operation.BaseFolioDownload;
import com.elretor.zombie.library.operation.BaseSectionDownload;
import com.elretor.zombie.library.operation.DownloadManager;
import com.elretor.zombie.library.operation.FolioArchive;
import com.elretor.zombie.library.operation.FolioDownload;
import com.elretor.zombie.library.operation.FolioParse;
import com.elretor.zombie.library.operation.FolioPurchase;
import com.elretor.zombie.library.operation.FolioUpdate;
import com.elretor.zombie.library.operation.GetFolioInfo;
import com.elretor.zombie.library.operation.LibraryUpdate;
import com.elretor.zombie.library.operation.LoadPreview;
import com.elretor.zombie.library.operation.OperationFactory;
import com.elretor.zombie.library.operation.OperationManager;
import com.elretor.zombie.library.operation.PartDownload;
import com.elretor.zombie.library.operation.PersistenceUtils;
import com.elretor.zombie.library.operation.RegisterReceipt;
import com.elretor.zombie.library.operation.SectionDownload;
import com.elretor.zombie.library.operation.SectionUpdate;
import com.elretor.zombie.library.operation.SignIn;
import com.elretor.zombie.library.operation.SignOut;
import com.elretor.zombie.library.operation.StackDownloadManager;
import com.elretor.zombie.library.operation.Subscribe;
import com.elretor.zombie.library.operation.ViewFolio;
import com.elretor.zombie.library.preview.FolioPreviewProvider;
import com.elretor.zombie.library.preview.FolioPreviewProviderDependencyFactory;
import com.elretor.zombie.library.settings.SettingsActivity;
import com.elretor.zombie.library.settings.SettingsFragment;
import com.elretor.zombie.library.settings.StorageSelectorFragment;
import com.elretor.zombie.logging.LoggingService;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.FolioFactory;
import com.elretor.zombie.model.OtherFolioPart;
import com.elretor.zombie.model.Section;
import com.elretor.zombie.model.Subscription;
import com.elretor.zombie.net.HttpUrlConnectionFactory;
import com.elretor.zombie.pdf.MuPdfLibrary;
import com.elretor.zombie.pdf.PdfManager;
import com.elretor.zombie.persistence.ApplicationOpenHelper;
import com.elretor.zombie.persistence.ModelObjectCache;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.persistence.UpgradeHelper;
import com.elretor.zombie.placeholder.SdcardBrowserActivity;
import com.elretor.zombie.purchasing.PurchasingServiceFactory;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.signal.collection.SignalingArrayList;
import com.elretor.zombie.signal.collection.SignalingHashMap;
import com.elretor.zombie.utils.ActivityLifecycleService;
import com.elretor.zombie.utils.AlertUtils;
import com.elretor.zombie.utils.BitmapUtils;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.FolioDescriptorUtils;
import com.elretor.zombie.utils.HttpUtils;
import com.elretor.zombie.utils.JsonUtils;
import com.elretor.zombie.utils.MediaUtils;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.NotificationHelper;
import com.elretor.zombie.utils.PreferencesService;
import com.elretor.zombie.utils.RenditionUtils;
import com.elretor.zombie.utils.SharedPreferencesFactory;
import com.elretor.zombie.utils.StorageLocation;
import com.elretor.zombie.utils.StorageLocationFactory;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.ThreadUtils;
import com.elretor.zombie.utils.factories.ScrollerFactory;
import com.elretor.zombie.utils.factories.StreamFactory;
import com.elretor.zombie.utils.factories.ViewFactory;
import com.elretor.zombie.web.WebViewUtils;
import com.elretor.zombie.webview.DpsAbstractWebView;
import com.elretor.zombie.webview.DpsWebViewClient;
import com.elretor.zombie.webview.DpsWebViewGestureListener;
import com.elretor.zombie.webview.DpsWebViewJavascriptInterface;
import com.elretor.zombie.webview.InAppBrowserFragment;
import com.elretor.zombie.webview.JavascriptEventToViewerGesture;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

// TODO replace static member injection with proper provider bindings
// TODO remove 'provides' prefix. This is not Java. Java does not have Hungarian notation.
/*
 * Register all injectable classes for the application
 * This module provides non-static members
 * as well as static members, which must be static-injected on
 * startup with the ObjectGraph.injectStatics() method
 */
@dagger.Module(injects = {
        ActivityLifecycleService.class,
        AlertUtils.class,
        AnalyticsAppStartCloseMonitor.class,
        AnalyticsApi.class,
        AnalyticsFolioController.class,
        AnalyticsOverlayTrackingMonitor.class,
        ApplicationOpenHelper.class,
        Article.class,
        ArticleContentViewController.class,
        ArticleInfoView.class,
        ArticleParse.class,
        ArticleViewController.class,
        AssetView.class,
        AuthenticationFragment.class,
        AuthenticationHandler.class,
        AuthenticationHandlerFactory.class,
        AuthProgressDialogFactory.class,
        BackgroundAudioService.class,
        BackgroundExecutor.class,
        BitmapFactory.class,
        BitmapPool.class,
        BitmapUtils.class,
        ButtonOverlayView.class,
        SettingsService.class,
        ContentFactory.class,
        ContentLifecycleDelegateFactory.class,
        ContentViewModel.class,
        CoverGridView.class,
        CoverView.class,
        CrossfadeOverlayView.class,
        CrossfadeView.class,
        CustomVideoControls.class,
        CustomVideoView.class,
        DeviceApi.class,
        ConfigurationApi.class,
        DeviceUtils.class,
        DialogApi.class,
        DirectEntitlementParser.class,
        DirectEntitlementService.class,
        DistributionService.class,
        DpsAbstractWebView.class,
        DpsWebViewClient.class,
        DpsWebViewGestureListener.class,
        DpsWebViewJavascriptInterface.class,
        EntitlementBannerView.class,
        EntitlementService.class,
        EntitlementXmlParser.class,
        ExternalIntentHandler.class,
        FileUtils.class,
        Folio.class,
        FolioActivity.class,
        FolioArchive.class,
        FolioDescriptorUtils.class,
        FolioFactory.class,
        FolioDataApi.class,
        FolioDownload.class,
        FolioOpenController.class,
        FolioParse.class,
        FolioPreviewProvider.class,
        FolioPreviewProviderDependencyFactory.class,
        FolioPurchase.class,
        FolioUpdate.class,
        FolioViewController.class,
        FolioViewModel.class,
        FolioViewUtils.class,
        FolioXmlReader.class,
        GetFolioInfo.class,
        FullscreenCustomVideoControls.class,
        FullscreenVideoActivity.class,
        HtmlLibraryFragment.class,
        HtmlLibraryView.class,
        HtmlAssetView.class,
        HttpUrlConnectionFactory.class,
        HttpUtils.class,
        ImageOverlayView.class,
        ImagePanOverlayView.class,
        ImageSequenceOverlayView.class,
        JavascriptEventToViewerGesture.class,
        JsApiMediator.class,
        JsonUtils.class,
        LibraryActivity.class,
        LibraryApi.class,
        LibraryApiMediator.class,
        LibraryModel.class,
        LibraryUpdate.class,
        LibraryViewModel.class,
        LoadPreview.class,
        LoggingService.class,
        MediaPlaybackManager.class,
        MediaUtils.class,
        MemoryManager.class,
        ModelObjectCache.class,
        MultiStateOverlayView.class,
        NativeLibraryFragment.class,
        NavigationController.class,
        NetworkUtils.class,
        NotificationHelper.class,
        OmnitureTracker.class,
        OperationFactory.class,
        OperationManager.class,
        OtherFolioPart.class,
        OverlayActionTasks.OpenLinkActionTask.class,
        OverlayActionTasks.ParallelActionTask.class,
        OverlayBindingActionService.class,
        OverlayStartTracker.class,
        OverlayTracker.class,
        PartDownload.class,
        PdfManager.class,
        PersistenceManager.class,
        PersistenceUtils.class,
        PreviewCachingStrategyFactory.class, // FIXME rename to imply single-instance
        PreferencesService.class,
        PurchasingServiceFactory.class,
        ReadingApi.class,
        ReadingApiMediator.class,
        RegisterReceipt.class,
        RendererFactory.class,
        RenditionUtils.class,
        ScrollableFrameOverlayView.class,
        ScrollerFactory.class,
        ScrollView2D.class,
        SdcardBrowserActivity.class,
        ViewerSdkService.SdkBinder.class,
        Section.class,
        SectionDownload.class,
        SectionUpdate.class,
        SettingsActivity.class,
        SettingsApi.class,
        SettingsFragment.class,
        SharedPreferencesFactory.class,
        SignalFactory.class,
        SignIn.class,
        SignOut.class,
        StorageLocation.class,
        StorageLocationFactory.class,
        StorageSelectorFragment.class,
        StorageUtils.class,
        InAppBrowserFragment.class,
        SlideshowAnimator.class,
        StackDownloadManager.class,
        StreamFactory.class,
        Subscription.class,
        Subscribe.class,
        TransactionApi.class,
        ThreadUtils.class,
        TocListAdapter.class,
        TocListView.class,
        TocListItemView.class,
        TrackerService.class,
        TrackerServiceUtils.class,
        UpgradeHelper.class,
        VideoOverlayTracker.class,
        VideoOverlayView.class,
        VideoOverlayViewModel.class,
        ViewControllerFactory.class,
        ViewerSdkService.class,
        ViewFactory.class,
        ViewFolio.class,
        WebOverlayView.class,
        WebViewActivity.class,
        WebViewUtils.class
}, staticInjections = {
        BitmapFactory.class,

        FolioViewUtils.class,

        // TODO remove, replace with static providers
        BaseFolioDownload.class,
        BaseSectionDownload.class,
        FolioArchive.class,
        Article.class,
        Folio.class,

        MuPdfLibrary.class,

        OtherFolioPart.class,
        Section.class,
        SignalingHashMap.class,
        SignalingArrayList.class,
        Subscription.class,

        // TODO should not be required
        ARApp.class}, library = true)
public class ApplicationModule
{
    // The application instance that most providers return or read. It stays null when the
    // generated adapter uses the no-argument constructor, and then any provider that reads it
    // throws a NullPointerException. The connectivity and image-loader providers use the static
    // MainApplication.getAppContext() instead, and the animator and executor providers need no
    // context.
    private MainApplication _app;

    /**
     * Required by the generated module adapter, which creates the module with no args
     */
    public ApplicationModule() {
    }

    // Build the graph from this constructor, so that _app is set before any provider runs.
    public ApplicationModule(MainApplication application)
    {
        _app = application;
    }

    // Binds StackDownloadManager to the DownloadManager interface. Because of @Singleton, every
    // class that injects DownloadManager gets the same instance, created with the application as
    // its context.
    @Provides
    @Singleton
    DownloadManager provideDownloadManager() {
        return new StackDownloadManager(_app);
    }

    // One AnimatorSetFactory per graph, shared by every class that injects it; it takes no
    // constructor arguments.
    @Provides
    @Singleton
    AnimatorSetFactory provideAnimatorSetFactory() {
        return new AnimatorSetFactory();
    }

    // One ConnectivityManager per graph.
    @Provides
    @Singleton
    ConnectivityManager provideConnectivityManager() {
        // Reads the static application context rather than _app, so this provider doesn't depend
        // on which constructor built the module. The cast is needed because getSystemService
        // returns Object.
        return (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // Picks the implementation once per graph, because of @Singleton. When the settings check
    // returns true, every AuthenticationProvider injection gets the graph's DistributionService;
    // when it returns false, it gets the EntitlementService. Both are looked up in the application
    // graph rather than taken as parameters, so this provider creates only the chosen one. Both
    // types must be assignable to AuthenticationProvider for the conditional expression to
    // compile.
    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(SettingsService settingsService) {
        // set Authentication based on DPS version (either Direct Entitlement or ADC)
        return settingsService.isAdobeContentViewer() ?
                _app.getApplicationGraph().get(DistributionService.class) :
                _app.getApplicationGraph().get(EntitlementService.class);
    }

    // Configures the process-wide Universal Image Loader instance and hands it out. @Singleton
    // keeps init from running more than once for this graph.
    @Provides
    @Singleton
    ImageLoader provideImageLoader() { // TODO inject non-static member(s) such as DiskCache
        // The static application context is used here, not _app, so this provider also works when
        // _app is null.
        final Context appContext = MainApplication.getAppContext();
        // Images are cached on disk but not in memory. Repeat loads read the cache file instead of
        // the network, and the loader's own memory cache holds no bitmaps.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(false)
                .build();
        // Priority 3 is one step below the library default of 4 noted here and below
        // Thread.NORM_PRIORITY (5), so loader threads run beneath normal-priority threads. The
        // disk cache has no size limit and lives in this app's own cache directory. LIFO ordering
        // loads the most recently requested image first, so covers just brought into view load
        // before older pending requests.
        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
                .threadPriority(3) // max: Thread.MAX_PRIORITY, default: Thread.NORM_PRIORITY - 1 (i.e. 4)
                .defaultDisplayImageOptions(options)
                .discCache(new UnlimitedDiscCache(StorageUtils.getIndividualCacheDirectory(appContext), new Md5FileNameGenerator()
                {
                    // Cache file names are the MD5 of the URI with its query string removed, so
                    // one path with different query parameters maps to one file. For example,
                    // img/cover.png?w=100 and img/cover.png?w=200 both hash img/cover.png, and
                    // whichever is cached first is served for both.
                    @Override
                    public String generate(String imageUri)
                    {
                        // indexOf gives the position of the first '?', or -1 when there is none.
                        int queryStart = imageUri.indexOf("?");
                        // A URI with no '?' keeps its full text. Anything after the first '?',
                        // including any later '?', is dropped.
                        if (queryStart >= 0) {
                            imageUri = imageUri.substring(0, queryStart); // truncate URI of supplied query string params
                        }
                        // Passes the shortened URI to the standard MD5 name generator.
                        return super.generate(imageUri);
                    }
                }))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // init must run before any load or display call on the shared instance. The object this
        // provider returns and ImageLoader.getInstance() called anywhere else are the same object.
        ImageLoader.getInstance().init(config);
        // Returns the singleton that init just configured, rather than a new instance.
        return ImageLoader.getInstance();
    }

    // A single scheduled pool per graph, shared by every class that injects
    // ScheduledExecutorService.
    @Provides
    @Singleton
	ScheduledExecutorService provideScheduledExecutor() {
		// Six core threads, so at most six scheduled tasks run at once and later ones wait.
		// Threads come from ThreadUtils' named factory with the "ScheduledExecutor" name.
		return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
	}

    // This provider has no @Singleton, but it always returns the same _app, so every injection
    // still sees one object.
    @Provides
    Application provideApplication() {
        return _app;
    }

    // The same _app, bound under its concrete type for classes that need MainApplication-specific
    // methods.
    @Provides
    MainApplication provideMainApplication() {
        return _app;
    }

    // The application itself serves as Context. Anything injected with Context holds the
    // application, not an Activity, so it doesn't keep an Activity alive.
    @Provides
    Context provideContext() {
        return _app;
    }

    // Lets classes inject the graph itself to fetch or inject objects at runtime. It reads the
    // application's stored graph on each call, so it must not be requested before that graph has
    // been stored.
    @Provides
    ObjectGraph provideGraph() {
        return _app.getApplicationGraph();
    }

    // Gives the Resources of the application context, read on each request, rather than those of
    // any Activity.
    @Provides
    Resources provideResources() {
        return _app.getResources();
    }

    // Builds the ORMLite database helper once per graph. It takes the injected Context, which is
    // the application, so the helper is never tied to an Activity.
    @Provides
    @Singleton
    ApplicationOpenHelper providesApplicationOpenHelper(Context appContext) {
        // OpenHelperManager builds the helper from the class registered here when no helper exists
        // yet.
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class); // has to take place before getHelper()
        // getHelper returns a shared, usage-counted helper. Because this provider is @Singleton,
        // the graph takes that usage once and every consumer shares the one helper.
        ApplicationOpenHelper openHelper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);

        // ORMLite constructs the helper itself, so Dagger never sees it being built. Injecting it
        // through the graph fills its @Inject fields, which works because ApplicationOpenHelper
        // appears in the injects list. The helper's own dependencies must not require
        // ApplicationOpenHelper, because this injection runs while that binding is still being
        // resolved.
        _app.getApplicationGraph().inject(openHelper); // inject members

        // Returns the helper with its members already injected, so consumers never see it
        // half-initialised.
        return openHelper;
    }
}
