/*
 * Turns one article's tiles into positioned content views inside a scroll view and keeps that
 * content in step with the article and the folio's window passes. enableController and
 * removeContentAndDisableController switch between a built, listening state and an empty, silent
 * one, with buildContent and removeContent doing the work. Scrolling writes a ScrollPosition back
 * to the article with this controller as sender. Jumps made elsewhere arrive through the article's
 * signal and move the view. _pageAtLocation is the state shared by the lifecycle calls:
 * updateWindowSize fills it, and onLifecycleUpdateStarting, addMemoryEstimate and
 * setContentLifecycle read it, so they act on the mapping from the latest updateWindowSize.
 */
package com.elretor.zombie.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.analytics.AnalyticsFolioController;
import com.elretor.zombie.content.ContentFactory;
import com.elretor.zombie.content.HtmlAssetView;
import com.elretor.zombie.content.IContent;
import com.elretor.zombie.content.MemoryManager;
import com.elretor.zombie.content.OnImmediateScreenChangeListener;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.content.overlays.IOverlayDataStore;
import com.elretor.zombie.content.overlays.IOverlayView;
import com.elretor.zombie.content.overlays.OverlayFactory;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.foliomodel.Tile;
import com.elretor.zombie.folioview.view.ScrollView2D;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.model.ScrollPosition;
import com.elretor.zombie.signal.ChangeSignalMessage;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.concurrent.ThreadUtils;
import com.elretor.zombie.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * One article's content: a ScrollView2D holding a view per tile (raster, PDF or HTML, at the tile's bounds)
 * and a view per overlay above them. It keeps the article's reading position and its scroll in step, and
 * drives the content's lifecycle by page: each window location the folio controller gives the article maps
 * to one page, and every content view of that page follows the location's state. It is also the store
 * that keeps overlay state while views are rebuilt.
 */
public class ArticleContentViewController implements ScrollView2D.ScrollListener, IOverlayDataStore
{
    /**
     * Filled by the injection in the constructor, before any of them is used.
     */
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject ContentFactory _contentFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject MemoryManager _memoryManager;
    @Inject AnalyticsFolioController _analyticsFolioController;
    @Inject ThreadUtils _threadUtils;
    @Inject NavigationController _navController;

    private final Article _article;
    private final Context _context;
    /**
     * When non-null, it replaces the folio's dimensions as the page size, and every HTML tile is
     * stretched to it.
     */
    private final Dimension _scaleHtmlArticlesToFillDimension;
    private final ScrollView2D _scrollView;
    /**
     * Zero marks the focus article; only then does the content get focus and report analytics.
     */
    private int _distanceFromFocusArticle;
    private boolean _visibleToUser;
    /**
     * False until enableController runs; it keeps build and removal from running twice, and
     * onScrollChanged returns at once while it is false.
     */
    private boolean _enabled = false;

    /**
     * Replaced on each build and reset to empty on removal, so it is never null.
     */
    private List<Tile> _tiles = Collections.emptyList();
    /**
     * One entry per tile, in tile order, so an index here is the same page in _tiles and
     * _pageContent.
     */
    private final List<Rect> _pageBounds = new ArrayList<Rect>();
    /** Content views per page: the tile's content first, then the overlays whose first tile it is. */
    private final List<List<IContent>> _pageContent = new ArrayList<List<IContent>>();
    /**
     * These three are captured on each build from the article's current layout.
     */
    private boolean _isHtml;
    private boolean _horizontal;
    private Dimension _pageSize;

    /** Page index per WindowLocation ordinal for the current pass, -1 where the article has none. */
    private final int[] _pageAtLocation = new int[WindowLocation.values().length];
    /**
     * Not cleared by removeContent, so rebuilt overlay views can read back what the old ones
     * stored.
     */
    private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();

    private final Runnable _scrollToPositionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            scrollToArticlePosition();
        }
    };

    /** Jumps made elsewhere (navigation, back stack, neighbour positioning) move the view. */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
    {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
        {
            // onScrollChanged sends positions with this controller as sender; skipping them stops
            // the view's own scrolling from feeding back into a jump.
            if (message.getSender() != ArticleContentViewController.this)
            {
                // Moves the scroll onto the UI thread, whatever thread dispatched the signal.
                _threadUtils.runOnUiThread(_scrollToPositionRunnable);
            }
        }
    };

    ArticleContentViewController(Article article, Context context, int distanceFromFocusArticle, boolean visibleToUser,
                                 float scale, Dimension scaleHtmlArticlesToFillDimension)
    {
        // Must come first, because the scroll view factory is used below and enableController
        // needs the other injected helpers.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _context = context;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        // No page is mapped to any window location until updateWindowSize runs.
        Arrays.fill(_pageAtLocation, -1);
        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.addScrollListener(this);
        _scrollView.setScalingFactor(scale, scale, null, true);
        // Builds the content right away, so a new controller is populated and listening for jumps.
        enableController();
    }

    public View getView()
    {
        return _scrollView;
    }

    /** The article's manifest was loaded again: rebuild its content. */
    public void updateContent()
    {
        // Does nothing while disabled; enableController builds fresh content then anyway.
        if (_enabled)
        {
            removeContent();
            buildContent();
        }
    }

    public void removeContentAndDisableController()
    {
        if (_enabled)
        {
            // Cleared first, so scroll callbacks return early from here on.
            _enabled = false;
            _article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            removeContent();
        }
    }

    public void enableController()
    {
        if (!_enabled)
        {
            _enabled = true;
            _article.getScrollPositionChangedSignal().add(_positionChangedHandler);
            buildContent();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Building

    private void buildContent()
    {
        // Null tiles become an empty list, which gives no pages and a one-chunk scroll area.
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(_article);
        _tiles = tiles == null ? Collections.<Tile>emptyList() : tiles;
        _isHtml = _folioViewUtils.isCurrentArticleHTML(_article);
        _horizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL;
        _pageSize = _scaleHtmlArticlesToFillDimension != null ? _scaleHtmlArticlesToFillDimension
                : _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
        Orientation orientation = _folioViewUtils.getArticleOrientation(_article);
        boolean zooming = _article.isZoomingEnabled();
        // Pinch and double-tap zoom both follow the article's zoom flag.
        _scrollView.setScalingEnabled(zooming);
        _scrollView.setDoubletapEnabled(zooming);

        // The farthest tile edge along the scroll axis; for example, three stacked vertical tiles
        // 1024 high give 3072.
        int extent = 0;
        for (Tile tile : _tiles)
        {
            // An HTML article scaled to fill takes the whole view.
            Rect bounds = _isHtml && _scaleHtmlArticlesToFillDimension != null
                    ? new Rect(0, 0, _pageSize.width, _pageSize.height) : tile.bounds;
            _pageBounds.add(bounds);
            extent = Math.max(extent, _horizontal ? bounds.right : bounds.bottom);
            // A page is added even when the tile has no content, keeping _pageContent aligned with
            // _tiles and _pageBounds.
            List<IContent> page = new ArrayList<IContent>();
            _pageContent.add(page);
            IContent content = _contentFactory.contentForTile(_article, tile, _context);
            if (content != null)
            {
                page.add(content);
                addContentView(content.getView(), bounds);
            }
        }
        // Overlay equality decides duplicates, so an overlay listed on several tiles gets one
        // view.
        Set<Overlay> placed = new HashSet<Overlay>();
        for (int i = 0; i < _tiles.size(); i++)
        {
            for (Overlay overlay : _tiles.get(i).overlays)
            {
                Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
                // add runs before the bounds check, so an overlay without bounds in this
                // orientation is also marked placed and skipped on later tiles.
                if (!placed.add(overlay) || bounds == null)
                {
                    continue;
                }
                // Passes this controller as the data store, so the overlay's state outlives the
                // view.
                IOverlayView view = _overlayFactory.contentForOverlay(_context, _article, overlay, this, orientation);
                if (view == null)
                {
                    DpsLog.d(DpsLogCategory.OVERLAYS, "No view for overlay %s (%s)", overlay.id, overlay.getClass().getSimpleName());
                    continue;
                }
                // The overlay joins page i's lifecycle but is placed at its own bounds, not the
                // tile's.
                _pageContent.get(i).add(view);
                addContentView(view.getView(), bounds);
            }
        }

        int chunkSize = _horizontal ? _pageSize.width : _pageSize.height;
        // With a page 1024 high, an extent of 3072 gives 3 chunks and an extent of 1500 gives
        // about 1.46. A smaller extent or a zero page size gives 1, so the area is never less than
        // one page.
        float chunks = chunkSize > 0 ? Math.max(1f, (float) extent / chunkSize) : 1f;
        // Smooth-scrolling articles don't snap; the others snap only along their own axis.
        ScrollView2D.SnappingType snapping = _folioViewUtils.isCurrentArticleSmoothscrolling(_article)
                ? ScrollView2D.SnappingType.NONE
                : _horizontal ? ScrollView2D.SnappingType.HORIZONTAL_ONLY : ScrollView2D.SnappingType.VERTICAL_ONLY;
        // The chunk count stretches only the scroll axis; the other axis stays one page.
        _scrollView.setDimensionsOfScrollableContent(snapping, _pageSize.width, _horizontal ? chunks : 1f,
                _pageSize.height, _horizontal ? 1f : chunks);

        // Paired with the unregistration in removeContent.
        _navController.registerContentController(_article, this);
        // Puts the article's stored reading position onto the new views.
        scrollToArticlePosition();
        if (_distanceFromFocusArticle == 0)
        {
            setFocus(true);
            updateAnalytics();
        }
        if (_visibleToUser)
        {
            setImmediateVisibility(true);
        }
    }

    private void addContentView(View view, Rect bounds)
    {
        // Places the view absolutely: its size comes from the bounds and its offset from the left
        // and top margins.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        _scrollView.addView(view, params);
    }

    private void removeContent()
    {
        // Mirrors the registration in buildContent.
        _navController.unregisterContentController(_article, this);
        for (List<IContent> page : _pageContent)
        {
            for (IContent content : page)
            {
                // Every content gets onExitFar before its view is removed, whatever state it is
                // in.
                content.getLifecycleDelegate().onExitFar();
            }
        }
        ((ViewGroup) _scrollView.getContentView()).removeAllViews();
        _pageContent.clear();
        _pageBounds.clear();
        _tiles = Collections.emptyList();
        // Until the next updateWindowSize, lifecycle calls for this article do nothing.
        Arrays.fill(_pageAtLocation, -1);
    }

    // ---------------------------------------------------------------------------------------------
    // Reading position

    private int focusPage()
    {
        // Clamps the stored index: focus 7 with 5 pages gives 4, and a negative index gives 0.
        // With no pages it also gives 0, so callers check for emptiness before indexing.
        return Math.max(0, Math.min(_pageContent.size() - 1, _article.getScrollPosition().getFocusIndex()));
    }

    private void scrollToArticlePosition()
    {
        if (_pageBounds.isEmpty())
        {
            return;
        }
        Rect bounds = _pageBounds.get(focusPage());
        // Ends any running scroll animation so it can't carry on after the jump.
        _scrollView.finishAnimation();
        // Scrolls only along the article's axis and sets the other axis to 0.
        _scrollView.scrollToScaledPosition(_horizontal ? bounds.left : 0, _horizontal ? 0 : bounds.top);
    }

    /** The page at a chunk (a page-sized step of the scroll view). */
    private int pageAtChunk(int chunk)
    {
        // For vertical pages 1024 high at tops 0, 1024 and 2048, chunk 1 gives position 1024. Page
        // 0's bottom is not past that, but page 1's bottom of 2048 is, so the result is page 1.
        int position = chunk * (_horizontal ? _pageSize.width : _pageSize.height);
        for (int i = 0; i < _pageBounds.size(); i++)
        {
            if ((_horizontal ? _pageBounds.get(i).right : _pageBounds.get(i).bottom) > position)
            {
                return i;
            }
        }
        // A position past every page gives the last page, or -1 when there are no pages; callers
        // check for that first.
        return _pageBounds.size() - 1;
    }

    /**
     * The pages under the viewport's edges become the article's first and last visible pages. The focus
     * page moves only once both edges are past it, as FolioViewController moves the focus article.
     */
    @Override
    public void onScrollChanged(View scrolledView, int l, int t, int oldl, int oldt)
    {
        if (!_enabled || _pageBounds.isEmpty())
        {
            return;
        }
        int first = pageAtChunk(_scrollView.getChunkIndex(_horizontal ? ScrollView2D.ViewportRegion.LEFT : ScrollView2D.ViewportRegion.TOP));
        // Clamped so last never comes before first.
        int last = Math.max(first, pageAtChunk(_scrollView.getChunkIndex(_horizontal ? ScrollView2D.ViewportRegion.RIGHT : ScrollView2D.ViewportRegion.BOTTOM)));
        int focus = focusPage();
        // With focus on page 2, edges on pages 3 and 4 move it to 3, and edges on 0 and 1 move it
        // to 1. Edges on 1 and 3, which straddle it, keep 2.
        if (first >= focus && last > focus)
        {
            focus = first;
        }
        else if (first < focus && last <= focus)
        {
            focus = last;
        }
        Rect bounds = _pageBounds.get(focus);
        // The stored offset is the focus page's leading edge, not the exact scroll offset. Sending
        // with this controller as sender makes the handler ignore it.
        _article.setScrollPosition(new ScrollPosition(_horizontal ? bounds.left : bounds.top, first, last, focus), this, false);
        updateAnalytics();
    }

    private void updateAnalytics()
    {
        // Only the focus article reports, using the first content of its focus page: the tile's
        // content, else an overlay, else null.
        if (_distanceFromFocusArticle == 0 && !_pageContent.isEmpty())
        {
            List<IContent> page = _pageContent.get(focusPage());
            _analyticsFolioController.updateAnalyticsContentInformation(_article, _isHtml, page.isEmpty() ? null : page.get(0));
        }
    }

    /** Jumps an HTML article on screen to a named anchor; false if it has no HTML content. */
    boolean navToNamedAnchor(String anchor)
    {
        // Uses the first HtmlAssetView in page order and stops there.
        for (List<IContent> page : _pageContent)
        {
            for (IContent content : page)
            {
                if (content instanceof HtmlAssetView)
                {
                    ((HtmlAssetView) content).navToNamedAnchor(anchor);
                    return true;
                }
            }
        }
        return false;
    }

    public void setContentScaleToDefault()
    {
        _scrollView.setScaleToDefault();
    }

    // ---------------------------------------------------------------------------------------------
    // Focus, visibility and lifecycle

    public void setDistanceFromFocusArticle(int distance, boolean visibleToUser)
    {
        // Focus changes only when the distance crosses zero: going from 1 to 2 changes nothing,
        // while going from 0 to 1 unfocuses.
        boolean focusChanged = (distance == 0) != (_distanceFromFocusArticle == 0);
        _distanceFromFocusArticle = distance;
        _visibleToUser = visibleToUser;
        if (focusChanged)
        {
            setFocus(distance == 0);
        }
        // Runs on every call, but reports only while the distance is 0.
        updateAnalytics();
    }

    private void setFocus(boolean focused)
    {
        for (List<IContent> page : _pageContent)
        {
            for (IContent content : page)
            {
                // Every content on every page gets the same call.
                if (focused) content.getLifecycleDelegate().onFocus();
                else content.getLifecycleDelegate().onUnfocus();
            }
        }
    }

    /** Content on the article's visible pages enters or leaves the screen at once. */
    public void setImmediateVisibility(boolean visible)
    {
        // Stored even when there are no pages, so the next build applies it.
        _visibleToUser = visible;
        if (_pageContent.isEmpty())
        {
            return;
        }
        ScrollPosition position = _article.getScrollPosition();
        // Covers the first index through the greater of the last and focus indices, clamped to
        // existing pages; first 1, last 0 and focus 2 with 5 pages give pages 1 and 2.
        int last = Math.min(_pageContent.size() - 1, Math.max(position.getLastIndex(), position.getFocusIndex()));
        for (int i = Math.max(0, Math.min(position.getFirstIndex(), last)); i <= last; i++)
        {
            for (IContent content : _pageContent.get(i))
            {
                // Only content implementing the listener is told.
                if (content instanceof OnImmediateScreenChangeListener)
                {
                    if (visible) ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
                    else ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
                }
            }
        }
    }

    /**
     * Maps each window location the article keeps to one of its pages: up and down (vertical articles) or
     * left and right (horizontal ones) of the page in view.
     */
    public void updateWindowSize(WindowSize windowSize)
    {
        Arrays.fill(_pageAtLocation, -1);
        int highest = _pageContent.size() - 1;
        int inView = focusPage();
        int[] range = new int[2];
        if (_horizontal)
        {
            windowSize.unconsumeAroundHorizontalSlice(range, inView, 0, highest);
        }
        else
        {
            windowSize.unconsumeAroundVerticalSlice(range, inView, 0, highest);
        }
        WindowLocation center = windowSize.getCenterLocation();
        for (WindowLocation location : WindowLocation.values())
        {
            if (windowSize.get(location))
            {
                // Horizontal articles offset the page by the location's distance minus the
                // center's: a location two steps from the view with the center one step away gives
                // inView+1. Vertical articles offset only when the center is IN_VIEW; otherwise
                // every set location maps to the page in view.
                int page = _horizontal ? inView + location.getDistanceFromInView() - center.getDistanceFromInView()
                        : center == WindowLocation.IN_VIEW ? inView + location.getDistanceFromInView() : inView;
                // Locations past either end of the article get -1, so the later calls skip them.
                _pageAtLocation[location.ordinal()] = page >= 0 && page <= highest ? page : -1;
            }
        }
    }

    /** Pages outside every window of this pass leave the window. */
    public void onLifecycleUpdateStarting()
    {
        // A page stays in the window if any location maps to it.
        boolean[] inWindow = new boolean[_pageContent.size()];
        for (int page : _pageAtLocation)
        {
            if (page >= 0) inWindow[page] = true;
        }
        for (int i = 0; i < inWindow.length; i++)
        {
            if (!inWindow[i])
            {
                for (IContent content : _pageContent.get(i))
                {
                    // Only content in a state declared after OUTSIDE in LifecycleState is moved
                    // out.
                    if (content.getLifecycleDelegate().getLifecycleState().compareTo(IContentLifecycle.LifecycleState.OUTSIDE) > 0)
                    {
                        content.getLifecycleDelegate().onOutside();
                    }
                }
            }
        }
    }

    public boolean addMemoryEstimate(WindowLocation windowLocation)
    {
        // An unmapped location adds nothing and succeeds.
        int page = _pageAtLocation[windowLocation.ordinal()];
        if (page >= 0)
        {
            for (IContent content : _pageContent.get(page))
            {
                if (!_memoryManager.addContent(content, windowLocation, windowLocation.getLifecycleState()))
                {
                    // Stops at the first content the manager refuses; earlier content on the page
                    // stays added.
                    return false;
                }
            }
        }
        return true;
    }

    public void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState)
    {
        int page = _pageAtLocation[windowLocation.ordinal()];
        if (page < 0)
        {
            return;
        }
        // This order is passed on to the near and far calls.
        int order = windowLocation.getSubPriorityWithinWindow();
        for (IContent content : _pageContent.get(page))
        {
            IContentLifecycle lifecycle = content.getLifecycleDelegate();
            // Content already in the target state is skipped, so repeated passes don't resend the
            // call.
            if (lifecycle.getLifecycleState() == lifecycleState)
            {
                continue;
            }
            switch (lifecycleState)
            {
                case IN_VIEW: lifecycle.onInView(); break;
                case NEAR: lifecycle.onNear(order, windowLocation); break;
                case FAR: lifecycle.onFar(order, windowLocation); break;
                case OUTSIDE: lifecycle.onOutside(); break;
                // Any other state sends onExitFar.
                default: lifecycle.onExitFar(); break;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // IOverlayDataStore: overlay state outlives the views while the article is rebuilt

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data)
    {
        _overlayData.put(overlay, data);
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay)
    {
        // Null when nothing was stored for the overlay.
        return _overlayData.get(overlay);
    }
}
