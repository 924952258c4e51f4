package com.elretor.zombie.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.analytics.AnalyticsFolioController;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.content.MediaPlaybackManager;
import com.elretor.zombie.content.MemoryManager;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.folioview.FolioActivity;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.folioview.toc.TocListView;
import com.elretor.zombie.folioview.view.FolioDrawerLayout;
import com.elretor.zombie.folioview.view.FolioView;
import com.elretor.zombie.folioview.view.ScrollView2D;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.ScrollPosition;
import com.elretor.zombie.signal.ChangeSignalMessage;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.collection.SignalingArrayList;
import com.elretor.zombie.utils.ActivityLifecycleService;
import com.elretor.zombie.utils.CollectionUtils;
import com.elretor.zombie.utils.DpsIterator;
import com.elretor.zombie.utils.concurrent.CalledFromWrongThreadException;
import com.elretor.zombie.utils.concurrent.ThreadUtils;
import com.elretor.zombie.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Controller that manages the Folio view object.
 */
public class FolioViewController implements ScrollView2D.ScrollListener {

    /**
     * One slot per WindowLocation; sizes the controller-at-location table so each location ordinal
     * indexes it directly.
     */
    private static final int WINDOW_LOCATION_LENGTH = WindowLocation
            .values().length;

    @Inject
    ViewFactory _viewFactory;

    @Inject
    ViewControllerFactory _controllerFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    NavigationController _navController;

    @Inject
    AnalyticsFolioController _analyticsFolioController;

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    MediaPlaybackManager _mediaManager;

    private Folio _folio = null;

    /**
     * Article indices reported visible by the last immediate-visibility pass; compared against the
     * next pass to find articles that left the screen.
     */
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();

    private final boolean _scaleHtmlArticlesToFill;

    private Context _context = null;

    private ScrollView2D _scrollView = null;

    private Dimension _scaleHtmlArticlesToFillDimension;

    /**
     * Fit scale computed in layoutFolioScrollView; stays 1 until the first layout and is passed to
     * every article controller created afterwards.
     */
    private float _folioScale = 1f;

    /**
     * Set when an update is requested while a memory pass is active; the running pass reruns
     * itself once at its end instead of nesting.
     */
    private boolean _needsLifecycleWindowUpdate = false;
    private boolean _activityPaused = false;
    /**
     * Only the most recent change is kept while paused; earlier ones are overwritten, so
     * intermediate positions are never replayed.
     */
    private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;

    /**
     * Working set of window locations still free during one allocation pass; reset to initial
     * values at the start of each pass.
     */
    private final WindowSize _remainingWindowSize = new WindowSize();
    /**
     * Indexed by WindowLocation ordinal. Each location may hold at most one controller per pass; a
     * second claim throws IllegalStateException.
     */
    private final ArticleViewController[] _controllerAtWindowLocation = new ArticleViewController[WINDOW_LOCATION_LENGTH];

    /**
     * Keep track of all the article controllers that this view controller has
     * created. The point of this collection is to never recreate a controller
     * once its been created once. They act as a record of its location.
     */
    private final SparseArray<ArticleViewController> _loadedArticleControllers;

    /**
     * Keep track of article controllers that are disabled (views removed etc)
     */
    private final SparseArray<ArticleViewController> _unloadedArticleControllers;

    private final FolioDrawerLayout _drawerLayout;
    private final TocListView _tocView;
    private final FolioView _folioView;
    /**
     * Scroll position changes from the folio, including ones this controller sends itself from
     * onScrollChanged.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            handleScrollPositionChange(message);
        }
    };

    /**
     * Pausing is only recorded once a folio is attached, so scroll changes arriving after
     * onDestroy are not queued.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if ((activity instanceof FolioActivity) && _folio != null) {
                _activityPaused = true;
            }
        }
    };

    /**
     * Replays the change stored while paused, then clears it so it is handled exactly once.
     */
    private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if ((activity instanceof FolioActivity) && _folio != null) {
                _activityPaused = false;
                if (_scrollChangeWhilePaused != null) {
                    handleScrollPositionChange(_scrollChangeWhilePaused);
                    _scrollChangeWhilePaused = null;
                }
            }
        }
    };

    /**
     * Unregisters the handlers added in initializeViews so the services stop calling into a
     * controller whose activity is gone.
     */
    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                _activityLifecycleService.getActivityPausedSignal().remove(
                        _activityPausedHandler);
                _activityLifecycleService.getActivityDestroyedSignal().remove(
                        _activityDestroyedHandler);
                _activityLifecycleService.getActivityPostResumedSignal()
                        .remove(_activityPostResumeHandler);
                _memoryManager.getInvalidateReservedMemorySignal().remove(
                        _updateContentLifecycleHandler);
            }
        }
    };

    /**
     * Uses the folio's current position, not one carried by the signal, so a late signal still
     * lays out against the latest scroll state.
     */
    private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            updateContentLifecycleWindows(_folio.getScrollPosition());
        }
    };

    /**
     * Both arguments are required; either being null throws IllegalArgumentException before
     * injection or view creation starts.
     */
    FolioViewController(final Folio folio, Context context) {

        if (folio == null) {
            throw new IllegalArgumentException("Folio must not be null.");
        }

        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Injection must happen before anything below, since the view factory and settings service
        // are used at once.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _context = context;
        _folio = folio;
        // Read once here; later layout changes do not pick up a changed setting.
        _scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();
        _loadedArticleControllers = new SparseArray<ArticleViewController>();
        _unloadedArticleControllers = new SparseArray<ArticleViewController>();

        // Create the view hierarchy.
        _drawerLayout = _viewFactory.createFolioView(_context);
        // Both views are looked up in the inflated drawer layout and cast without a check, so the
        // layout must contain these ids with these types.
        _tocView = (TocListView) _drawerLayout.findViewById(R.id.desktop_toc_list_view);
        _folioView = (FolioView) _drawerLayout.findViewById(R.id.folio);

        // Initialization of certain views requires sizes, which we get when
        // FolioView is laid out.
        _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                initializeViews(width, height);
            }
        });

        // Subscribed at construction, before any views are sized; handleScrollPositionChange
        // ignores changes until _scrollView exists, and initializeViews then scrolls to the
        // folio's current position.
        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    /**
     * Runs on every size change of FolioView. Only the first call builds the scroll view and
     * registers handlers; later calls, such as after rotation, only log, so the layout is not
     * recomputed for the new size.
     */
    private void initializeViews(int width, int height) {

        if (_scrollView == null) {
            // Create scroll view
            _scrollView = _viewFactory.createScrollView(_context);
            _scrollView.addScrollListener(this);
            _scrollView
                    .setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);
            // Index 0 puts the scroll view beneath any other children of FolioView.
            _folioView.addView(_scrollView, 0);
            layoutFolioScrollView(width, height);

            // Scroll to the opening article. At the beginning position the
            // scroll position won't change on its own, so the NavController
            // is asked directly to move to the first (or, for right binding,
            // last) article.
            if (_folio.getScrollPosition().equals(ScrollPosition.BEGINNING)) {
                // For right binding the opening article is the last in the list; an empty article
                // list would throw here.
                if (_folio.isRightBinding()) {
                    Article article = _folio.getArticles().get(
                            _folio.getArticles().size() - 1);
                    _navController.setFolioPosition(article);

                } else {
                    _navController.setFolioPosition(_folio.getArticles().get(0));
                }
            } else {
                scrollToCurrentPosition();
            }

            _activityLifecycleService.getActivityPausedSignal().add(
                    _activityPausedHandler);

            _activityLifecycleService.getActivityDestroyedSignal().add(
                    _activityDestroyedHandler);

            _activityLifecycleService.getActivityPostResumedSignal().add(
                    _activityPostResumeHandler);

            // Registered last, after the scroll view exists, because the handler lays out windows
            // against it.
            _memoryManager.getInvalidateReservedMemorySignal().add(
                    _updateContentLifecycleHandler);
            // Request pass now that we have some windows to look at.
            _memoryManager.onLifecycleWindowsInvalidated();
        } else {
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER,
                    "Rotation yuck: Reinitializing FolioViewController. "
                            + "This isn't officially supported and may cause problems.");
        }
    }

    /**
     * Reacts to a scroll position change. While the activity is paused the
     * latest change is stored and handled once it resumes.
     */
    private void handleScrollPositionChange(
            ChangeSignalMessage<ScrollPosition> message) {

        if (_scrollView == null) {
            return;
        }

        // While paused, changes are deferred to the post-resume handler instead of touching views.
        if (_activityPaused) {
            _scrollChangeWhilePaused = message;
        } else {

            ScrollPosition oldValue = message.getOldValue();
            ScrollPosition newValue = message.getNewValue();

            // Visibility only changes when the visible range moves, so focus-only changes skip the
            // per-article visibility pass.
            boolean firstOrLastIndexChanged = (oldValue.getFirstIndex() != newValue
                    .getFirstIndex() || oldValue.getLastIndex() != newValue
                    .getLastIndex());

            if (firstOrLastIndexChanged) {
                handleImmediateVisibilityChange(newValue);
            }

            boolean focusIndexChanged = oldValue.getFocusIndex() != newValue
                    .getFocusIndex();

            if (focusIndexChanged) {
                _mediaManager.onFocusArticleChanged();
                _memoryManager.onLifecycleWindowsInvalidated();
            }

            // Changes sent by this controller come from the user's own scroll, so moving the view
            // again would fight the gesture; only external changes such as navigation jump the
            // view.
            if (message.getSender() != this) {
                _scrollView.finishAnimation();
                scrollToCurrentPosition();
            }
        }
    }

    /**
     * Sizes the scroll view. Example: a 1024x768 folio in a 2048x1536 view gives widthScale and
     * heightScale of 2; with ScaleUpFoliosMaximum 1.5 the scale is 1.5 and the scroll view is
     * 1536x1152.
     */
    private void layoutFolioScrollView(int viewWidth, int viewHeight) {

        Dimension folioDimension;
        if (_scaleHtmlArticlesToFill) {
            _scaleHtmlArticlesToFillDimension = new Dimension(viewWidth,
                    viewHeight);
            folioDimension = _scaleHtmlArticlesToFillDimension;
            // The folio is told the fill dimension so article layout uses the view size rather
            // than the folio's own.
            _folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
        } else {
            folioDimension = _folioViewUtils
                    .getCurrentFolioDimensions(_folio);
        }
        int folioWidth = folioDimension.width;
        int folioHeight = folioDimension.height;
        float scaleUpMaximum = getScaleUpFoliosMaximum();

        float widthScale = (float) viewWidth / folioDimension.width;
        float heightScale = (float) viewHeight / folioDimension.height;

        /*
         * When HTML articles are scaled to fill, scaling is 1:1. Otherwise the
         * folio is fitted into the view, capped at the scale-up maximum.
         */
        _folioScale = _scaleHtmlArticlesToFill ? 1f : Math.min(
                Math.min(widthScale, heightScale), scaleUpMaximum);

        _folioViewModel.setCurrentFolioAnchorScale(_folioScale);

        int scaledFolioWidth = Math.round(_folioScale * folioDimension.width);
        int scaledFolioHeight = Math.round(_folioScale * folioDimension.height);
        _scrollView.setScalingFactor(_folioScale, _folioScale, new Rect(0, 0,
                scaledFolioWidth, scaledFolioHeight), true);

        // center the folio within the viewport
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                scaledFolioWidth, scaledFolioHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(lp);

        int articleCount = _folio.getArticles().size();
        // Set the dimensions of the scroll view.
        _scrollView.setDimensionsOfScrollableContent(
                ScrollView2D.SnappingType.HORIZONTAL_ONLY, folioWidth,
                articleCount, folioHeight, 1f);
    }

    private boolean getScaleHtmlArticlesToFill() {
        // A missing setting counts as disabled.
        Boolean isScaleToFillEnabled = _settingsService.getBoolean("ScaleHtmlArticlesToFill");
        return isScaleToFillEnabled != null && isScaleToFillEnabled.booleanValue();
    }

    /**
     * Returns the setting or 1 when absent, never below 1, so folios fit down freely but scale up
     * only as far as allowed.
     */
    private float getScaleUpFoliosMaximum() {
        Float scaleUpFoliosMaximum = _settingsService.getFloat("ScaleUpFoliosMaximum");
        if (scaleUpFoliosMaximum == null) {
            scaleUpFoliosMaximum = 1f;
        }
        scaleUpFoliosMaximum = Math.max(scaleUpFoliosMaximum, 1f);
        return scaleUpFoliosMaximum.floatValue();
    }

    /**
     * Allocates the window locations to the articles around the focus
     * article, disables controllers that are no longer used and assigns each
     * window location its content lifecycle state according to the memory
     * estimates.
     */
    private void updateContentLifecycleWindows(ScrollPosition pos) {

        // Must run on the UI thread.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException(
                    "Must update content windows on the ui thread");
        }

        if (!_memoryManager.isMemoryPassActive()) {
            /*
             * Start a memory pass so that other time based activity
             * surrenders to the layout calculations we are about to make.
             */
            _memoryManager.startMemoryPass();

            /* Now we can get started */
            _remainingWindowSize.setLocationsToInitialValues();

            // Clear the details about each article's location
            for (int i = 0; i < _controllerAtWindowLocation.length; i++) {
                _controllerAtWindowLocation[i] = null;
            }

            /*
             * Transfer all items from loaded articles to a tmp set. Each item
             * used will be removed from this set and the remaining items
             * deactivated.
             */
            Set<ArticleViewController> oldVisibleControllers = CollectionUtils
                    .sparseArrayToSet(_loadedArticleControllers);

            HashSet<ArticleViewController> nowVisibleControllers = new HashSet<ArticleViewController>();

            int scorePos = pos.getFocusIndex();

            SignalingArrayList<Article> articles = _folio.getArticles();

            // Visits the focus article first, then alternates outward, higher index first at each
            // distance.
            DpsIterator<Article> it = new DpsIterator<Article>(articles,
                    scorePos,
                    DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);

            // Furthest indices explored on each side of the focus article
            int exploredLeftIdx = scorePos;
            int exploredRightIdx = scorePos;

            // Update article controllers outward from the focus article
            while (it.hasNext()) {

                int idx = it.getIndexOfNextItem();

                if (idx > scorePos) {
                    exploredRightIdx = idx;
                } else if (idx < scorePos) {
                    exploredLeftIdx = idx;
                }

                Article article = it.next();

                // Skip articles on a side that has no window locations left
                if (idx > scorePos && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
                    continue;
                } else if (idx < scorePos && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
                    continue;
                }

                int distanceFromCurrentArticle = 0;

                // For right-binding folios the distance is measured from the mirrored index.
                // Example: with 10 articles, index 7 and focus 2, the distance is 10-7-1-2 = 0.
                if (_folio.isRightBinding()) {
                    distanceFromCurrentArticle = articles.size()
                            - article.getIndex() - 1 - scorePos;
                } else {
                    distanceFromCurrentArticle = article.getIndex() - scorePos;
                }

                ArticleViewController controller = getArticleController(
                        article, idx, distanceFromCurrentArticle,
                        distanceFromCurrentArticle == 0);

                oldVisibleControllers.remove(controller);

                WindowSize thisArticleWindowSize = controller.getWindowSize();

                if (idx == scorePos) {
                    /*
                     * The focus article gets the first pick of all enabled
                     * window locations.
                     */
                    thisArticleWindowSize.copyEnabledWindowLocations(_remainingWindowSize);

                    thisArticleWindowSize
                            .setCenterLocation(WindowLocation.IN_VIEW);
                } else if (idx > scorePos) {
                    thisArticleWindowSize
                            .copyEnabledRightWindowLocations(_remainingWindowSize);
                } else {
                    thisArticleWindowSize
                            .copyEnabledLeftWindowLocations(_remainingWindowSize);
                }

                controller.updateWindowSize(thisArticleWindowSize);
                // Locations taken by this article are removed from the pool so later articles
                // cannot claim them.
                _remainingWindowSize.disableFrom(thisArticleWindowSize);

                for (WindowLocation location : WindowLocation.values()) {
                    if (thisArticleWindowSize.get(location)) {
                        int i = location.ordinal();
                        if (_controllerAtWindowLocation[i] != null) {
                            throw new IllegalStateException(
                                    "Article controller was not null at location "
                                            + location);
                        } else {
                            _controllerAtWindowLocation[i] = controller;
                            nowVisibleControllers.add(controller);
                        }
                    }
                }

                /*
                 * Keep processing the neighborhood only while window
                 * locations remain for other articles that can still be
                 * reached.
                 */
                boolean canKeepAllocatingWindows;
                if (idx == scorePos) {
                    canKeepAllocatingWindows = _remainingWindowSize
                            .containsEnabledWindowLocation();
                } else if (idx > scorePos) {
                    // right side article
                    canKeepAllocatingWindows = (_remainingWindowSize
                            .containsEnabledRightSideWindowLocation() || (
                            // Items on the left are still reachable
                            exploredLeftIdx > 0
                            // Some left side window sizes remain
                    && _remainingWindowSize.containsEnabledLeftSideWindowLocation()));

                } else {
                    // left side article
                    canKeepAllocatingWindows = (_remainingWindowSize
                            .containsEnabledLeftSideWindowLocation() || (
                            // Items on the right are still reachable
                            exploredRightIdx < articles.size() - 1
                            // Some right side window sizes remain
                    && _remainingWindowSize
                            .containsEnabledRightSideWindowLocation()));
                }

                if (!canKeepAllocatingWindows) {
                    break;
                }
            }

            /*
             * Deactivate any leftover from the old pass
             */
            for (ArticleViewController controller : oldVisibleControllers) {
                disableArticleController(controller);
            }

            /*
             * Now inform the active controllers that a new window pass is
             * starting.
             */
            for (ArticleViewController controller : nowVisibleControllers) {
                controller.onLifecycleUpdateStarting();
            }

            /*
             * Now inform the controllers which article distance they are
             * located at.
             */
            for (ArticleViewController controller : nowVisibleControllers) {
                // This distance ignores binding direction, unlike the one passed to
                // getArticleController above.
                int distance = controller.getIndex() - scorePos;
                controller.setDistanceFromFocusArticle(distance, distance == 0);

                if (distance != 0) {
                    controller.setArticleScaleToDefault();
                }
            }

            /*
             * See if each of our windows fits within the memory estimates. If
             * one doesn't, stop iterating and set all remaining windows to FAR.
             */
            int windowIndex = 0;
            for (; windowIndex < WINDOW_LOCATION_LENGTH; windowIndex++) {

                ArticleViewController controller = _controllerAtWindowLocation[windowIndex];

                if (controller != null) {
                    boolean currentWindowHasMemorySpace = controller
                            .addMemoryEstimate(WindowLocation.values()[windowIndex]);

                    if (!currentWindowHasMemorySpace) {
                        DpsLog.w(DpsLogCategory.MEMORY,
                                "Unable to fit all content within the memory estimates. "
                                        + "Setting FAR on all remaining content starting with window location %s",
                                WindowLocation.values()[windowIndex]);
                        break;
                    }
                }
            }

            // We ran out of room for some of the windows. Further deactivate
            // them.
            for (int remainingWin = windowIndex; remainingWin < WINDOW_LOCATION_LENGTH; remainingWin++) {

                ArticleViewController controller = _controllerAtWindowLocation[remainingWin];

                if (controller != null) {
                    controller.setContentLifecycle(WindowLocation.values()[remainingWin],
                            IContentLifecycle.LifecycleState.FAR);
                }
            }

            // Window locations that fit get the lifecycle state of their
            // location.
            for (int activeWin = 0; activeWin < windowIndex; activeWin++) {

                ArticleViewController controller = _controllerAtWindowLocation[activeWin];

                if (controller != null) {
                    WindowLocation windowLocation = WindowLocation.values()[activeWin];
                    controller.setContentLifecycle(windowLocation,
                            windowLocation.getLifecycleState());
                }
            }

            // The pass must end before the rerun below, or the rerun would see an active pass and
            // only set the flag again.
            _memoryManager.endMemoryPass();

            /*
             * An update was requested while this pass was running, so start
             * again.
             */
            if (_needsLifecycleWindowUpdate) {
                _needsLifecycleWindowUpdate = false;
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER,
                        "Lifecycle windows changed during current lifecycle window update. "
                                + "Changing windows again.");
                updateContentLifecycleWindows(_folio.getScrollPosition());
            }

        } else {
            _needsLifecycleWindowUpdate = true;
        }
    }

    /**
     * Marks every article from first to last visible index as visible, creating controllers if
     * needed, and clears visibility on those that left the range.
     */
    private void handleImmediateVisibilityChange(ScrollPosition newValue) {

        // Placeholder for old windows, as we find old windows they get removed
        // from this set.
        HashSet<Integer> oldVisibleWindowSet = _lastVisibleWindowSet;

        // And a place to keep those that remain
        _lastVisibleWindowSet = new HashSet<Integer>();

        // Inform the articles now on screen that they are visible.
        for (int index = newValue.getFirstIndex(); index <= newValue
                .getLastIndex(); index++) {

            ArticleViewController controller = getArticleController(_folio
                    .getArticles().get(index), index, (index - newValue
                    .getFocusIndex()), true);

            controller.setImmediateVisibility(true);
            oldVisibleWindowSet.remove(Integer.valueOf(index));
            _lastVisibleWindowSet.add(Integer.valueOf(index));
        }

        // Remove any article that is no longer on screen
        for (Integer index : oldVisibleWindowSet) {
            int i = index.intValue();
            ArticleViewController controller = _loadedArticleControllers.get(i);

            if (controller != null) {
                controller.setImmediateVisibility(false);
            }
        }
    }

    /**
     * Example: focus 3, left chunk 4, right chunk 4 moves focus to 4; left 3, right 4 keeps 3
     * since the focus article is still in view.
     */
    @Override
    public void onScrollChanged(View scrolledView, int l, int t, int oldl,
            int oldt) {
        /*
         * As the scroll occurs, determine which articles (chunks) are in the
         * viewport. The focus index moves to the left chunk when both chunks
         * are at or past it, or to the right chunk when both are at or before
         * it; otherwise it stays.
         */
        final int left = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        final int right = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        ScrollPosition pos = _folio.getScrollPosition();
        int index = pos.getFocusIndex();

        if (left >= pos.getFocusIndex() && right > pos.getFocusIndex()) {
            index = left;
        } else if (left < pos.getFocusIndex() && right <= pos.getFocusIndex()) {
            index = right;
        }

        // This controller is passed as sender so handleScrollPositionChange does not scroll the
        // view back.
        _folio.setScrollPosition(new ScrollPosition(l, left, right, index),
                this, false);
    }

    public View getView() {
        return _drawerLayout;
    }

    /**
     * Detaches from the folio first so no scroll change reaches a half-torn-down controller.
     */
    public void onDestroy() {

        if (_folio != null) {
            _folio.getScrollPositionChangedSignal().remove(
                    _positionChangedHandler);
            _folio = null;
        }

        if (_tocView != null) {
            _tocView.onDestroy();
        }

        // Iterates a clone because disableArticleController removes entries from the loaded array.
        SparseArray<ArticleViewController> loadedControllers = (SparseArray<ArticleViewController>) _loadedArticleControllers
                .clone();
        for (int i = 0; i < loadedControllers.size(); i++) {
            disableArticleController(loadedControllers.valueAt(i));
        }
        loadedControllers.clear();

        _analyticsFolioController.notifyOfRemovingFolio();
    }

    /**
     * Moves a controller from loaded to unloaded; it must be loaded and not yet unloaded, else
     * IllegalStateException.
     */
    private void disableArticleController(ArticleViewController articleCont) {

        articleCont.removeContentAndDisableController();

        int index = articleCont.getIndex();
        if (_loadedArticleControllers.get(index) != null) {
            _loadedArticleControllers.remove(index);
        } else {
            throw new IllegalStateException(
                    "Cannot remove article at index " + index
                            + ". Controller not found.");
        }

        if (_unloadedArticleControllers.get(index) != null) {
            throw new IllegalStateException(
                    "We already created a controller for article with index "
                            + index);
        }

        _unloadedArticleControllers.put(index, articleCont);
    }

    /**
     * Returns the one controller for an index, reusing a loaded or unloaded one before creating a
     * new one, so a controller is never recreated for the same index.
     */
    private ArticleViewController getArticleController(Article article,
            int index, int distanceFromFocusArticle, boolean isFocusArticle) {

        ArticleViewController articleCont = null;

        // Check to see if a controller for this index already exists.
        articleCont = _loadedArticleControllers.get(index);

        if (articleCont == null) {

            articleCont = _unloadedArticleControllers.get(index);

            if (articleCont == null) {

                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER,
                        "Creating article controller (%d): %s", index,
                        article.getId());

                articleCont = _controllerFactory.createArticleController(
                        article, index, _context, distanceFromFocusArticle,
                        isFocusArticle, _folioScale,
                        _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : null);

                // Add view controller's view to the folio scroll view.
                RelativeLayout.LayoutParams articleLayout;

                Dimension folioDimension = _folioViewUtils
                        .getCurrentFolioDimensions(_folio);
                if (_scaleHtmlArticlesToFill) {
                    articleLayout = new RelativeLayout.LayoutParams(
                            _scaleHtmlArticlesToFillDimension.width,
                            _scaleHtmlArticlesToFillDimension.height);
                    // Articles sit side by side; index n starts n page widths from the left edge.
                    articleLayout.leftMargin = _scaleHtmlArticlesToFillDimension.width
                            * index;
                } else {
                    articleLayout = new RelativeLayout.LayoutParams(
                            folioDimension.width, folioDimension.height);
                    articleLayout.leftMargin = folioDimension.width * index;
                }

                // The view id is the article index.
                articleCont.getView().setId(index);
                _scrollView.addView(articleCont.getView(), articleLayout);

                updateFlattenedArticlePosition(articleCont,
                        distanceFromFocusArticle);

            } else {

                _unloadedArticleControllers.remove(index);

                articleCont.enableController();

                updateFlattenedArticlePosition(articleCont,
                        distanceFromFocusArticle);

                articleCont.setDistanceFromFocusArticle(
                        distanceFromFocusArticle, isFocusArticle);
            }
            _loadedArticleControllers.put(index, articleCont);
        } else {
            updateFlattenedArticlePosition(articleCont, distanceFromFocusArticle);
        }

        return articleCont;
    }

    /**
     * Updates a flattened article to the correct position. Invariant it tells
     * nav controller when it should be first or last.
     */
    private void updateFlattenedArticlePosition(
            ArticleViewController articleCont, int distanceFromFocusArticle) {

        // The focus article keeps its own position; only neighbours are moved to a boundary.
        if (distanceFromFocusArticle == 0) {
            return;
        }

        Article article = articleCont.getArticle();

        // Articles left of the focus show their last page and those right show their first, so
        // horizontal swipes meet the adjacent edge.
        if (distanceFromFocusArticle < 0
                && _folioViewUtils.getCurrentArticleLayoutPolicy(article) ==
                        LayoutType.HORIZONTAL) {
            _navController.setArticlePosition(article,
                    NavigationController.ArticleBoundary.LAST);
        } else if (distanceFromFocusArticle > 0
                && _folioViewUtils.getCurrentArticleLayoutPolicy(article) ==
                        LayoutType.HORIZONTAL) {
            _navController.setArticlePosition(article,
                    NavigationController.ArticleBoundary.FIRST);
        }
    }

    /**
     * Unscaled page width times focus index; the scroll view applies the scale factor.
     */
    private void scrollToCurrentPosition() {
        int targetPageWidth = _folioViewUtils.getCurrentFolioDimensions(_folio).width;
        // Reflect scale factor.
        _scrollView.scrollToScaledPosition(
                targetPageWidth * _folio.getScrollPosition()
                        .getFocusIndex(), 0);
    }
}
