package com.elretor.zombie.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.content.MemoryManager;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.folioview.view.ArticleInfoView;
import com.elretor.zombie.folioview.view.ArticleView;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.model.ScrollPosition;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.concurrent.ThreadUtils;
import com.elretor.zombie.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * Manages one article's view. It shows a placeholder info view until the article manifest is
 * loaded, then replaces it with a content controller. It also forwards visibility, lifecycle and
 * memory calls to that content controller.
 */
public class ArticleViewController 
{
    @Inject ViewControllerFactory   _controllerFactory;
    @Inject ViewFactory             _viewFactory;
    @Inject FolioViewUtils          _folioViewUtils;
    @Inject ThreadUtils             _threadUtils;
    @Inject MemoryManager           _memoryManager;
    @Inject NavigationController    _navController;
    
    private Article                 _article = null;
    private int                     _index = -1;
    private Context                 _context = null;
    private ArticleView             _articleView;
    private ArticleContentViewController _contentController = null;
    private ArticleInfoView         _articleInfoView;
    /**
     * MAX_VALUE marks the article as infinitely far from focus until the constructor sets the
     * distance.
     */
    private int                     _distanceFromFocusArticle = Integer.MAX_VALUE;
    private boolean                 _visibleToUser = false;
    private Dimension               _scaleHtmlArticlesToFillDimension = null;

    private WindowSize              _windowSize = new WindowSize();
    private float                   _scale = 1.0f;
    
    /**
     * Constructor
     * @param article - Article containing the data to display.
     * @param context - Context that may have needed objects.  
     */
    ArticleViewController(final Article article, final int index, final Context context,
        final int distanceFromFocusArticle, final boolean visibleToUser, final float scale,
        final Dimension scaleHtmlArticlesToFillDimension)
    {
        if(article == null || context == null)
        {
            throw new IllegalArgumentException("Article and Context must not be null");
        }
        
        // Injection must happen before _viewFactory is used below. Otherwise the injected fields
        // are still null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        _article = article;
        _index = index;
        _context = context;
        _scale = scale;
        
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        
        _articleView = _viewFactory.createArticleView(_context);
        initContentViews();
    }
    
    private void initContentViews()
    {
        // The flag is read once before the handler is registered. A load that completes in the gap
        // is caught by the second check below, so the article is not left without content.
        boolean articleManifestLoaded = _article.isArticleManifestLoaded();
        if(articleManifestLoaded)
        {
            displayArticleContent();
        }
        
        if(ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding())
        {
            resetRightBindingPositionToBeginning();
        }
        
        addSignalHandlers();
        
        // The manifest loaded between the first check and registering the handler. The handler
        // would never fire for that load, so content is displayed here.
        if(!articleManifestLoaded && _article.isArticleManifestLoaded())
        {
            displayArticleContent();
        }
        
        // Synchronized with displayArticleContent. This stops the info view from being added after
        // a content controller has been created on another thread.
        synchronized(this)
        {
            // The placeholder is used only while no content exists. displayArticleContent removes
            // it later.
            if(_contentController == null)
            {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                _articleInfoView = (ArticleInfoView) inflater.inflate(R.layout.article_info, null);
                _articleInfoView.setArticle(_article);
                _articleView.addView(_articleInfoView);
            }
        }       
    }
    
    private void addSignalHandlers()
    {
        _article.getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandlers()
    {
        _article.getChangedSignal().remove(_changeHandler);
    }

    private void resetRightBindingPositionToBeginning()
    {
        // In a right-bound folio with horizontal layout, the beginning of the article is its last
        // page. In every other case the beginning is the first page.
        _navController.setArticlePosition(_article,
            (_article.getFolio().isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL)
                ?
                    NavigationController.ArticleBoundary.LAST
                :
                    NavigationController.ArticleBoundary.FIRST);
    }
    
    void displayArticleContent()
    {
        // A controller already exists, so only its content is refreshed. No second controller is
        // created.
        if (_contentController != null)
        {
            // With no controller yet, one is created only once tiles exist. If
            // getCurrentArticleTiles returns null, nothing changes.
            _contentController.updateContent();
        }
        else if (_folioViewUtils.getCurrentArticleTiles(_article) != null)
        {
            // The manifest is loaded, so display the content.
            synchronized( this )
            {
                if(_articleInfoView != null)
                {
                    // The placeholder info view is removed before the content view is added, so
                    // the two never appear together.
                    _articleView.removeAllViews();
                    _articleInfoView.removeContent();
                    _articleInfoView = null;
                }
                // The current distance, visibility and scale are passed in, so the new controller
                // starts in sync with any updates received before it existed.
                _contentController = _controllerFactory.createArticleContentController(
                    _article,
                    _context,
                    _distanceFromFocusArticle,
                    _visibleToUser,
                    _scale,
                    _scaleHtmlArticlesToFillDimension);

                View articleErrorView = _contentController.getView();
                _articleView.addView( articleErrorView );
            }
        }
    }
    
    private final Runnable _updateArticleContentRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            displayArticleContent();
            // Memory windows are invalidated after new content appears, because its memory
            // estimate has changed.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };
    
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
        new Signal.Handler<List<PropertyChange<Article>>>()
    {
        public void onDispatch(List<PropertyChange<Article>> changes)
        {
            for (PropertyChange<Article> change : changes)
            {
                if (change.getPropertyName().equals("isArticleManifestLoaded"))
                {
                    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", change.getChangedObject());
                    
                    // Repeats the right-binding reset from initContentViews, because the layout
                    // policy may only be known once the manifest has loaded.
                    if(ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding())
                    {
                        resetRightBindingPositionToBeginning();
                    }
                    
                    // Signals may be dispatched off the UI thread, and view changes must run on
                    // it.
                    _threadUtils.runOnUiThread(_updateArticleContentRunnable);
                    
                    // Stops after the first manifest change, so one dispatch schedules at most one
                    // update.
                    break;
                }
            }
        }
    };
    
    public Article getArticle()
    {
        return _article;
    }

    /**
     * Removes the content references and disables the controller
     */
    public void removeContentAndDisableController()
    {
        // The handler is removed first, so a late manifest load cannot recreate content while the
        // controller is disabled.
        removeSignalHandlers();
        
        if(_contentController != null)
        {
            _contentController.removeContentAndDisableController();
        }
    }
    
    public void enableController()
    {
        // The handler is registered again before content is displayed, so a load that lands during
        // enabling is still seen.
        addSignalHandlers();
        displayArticleContent();
        
        if(_contentController != null)
        {
            _contentController.enableController();
        } 
    }

    /**
     * Sets the distance from the focus article.  Informs
     * the pager engine of changes.
     * @param distance - distance from the focus article
     * @param visibleToUser - flag to see if a container can be seen by users
     */
    void setDistanceFromFocusArticle( int distance, boolean visibleToUser )
    {
        // The values are stored even when there is no content controller yet, so a controller
        // created later picks them up.
        _distanceFromFocusArticle = distance;
        _visibleToUser = visibleToUser;

        if (_contentController != null)
        {
            _contentController.setDistanceFromFocusArticle(distance, visibleToUser);
        }
        else if (_articleInfoView != null)
        {
            _articleInfoView.setDistanceFromFocusArticle(distance);
        }
    }

    /**
     * <p>
     * Tells an article view to go into immediate transition to visible or
     * invisible, where it will restore or undo transient changes to the
     * underlying derivative model.
     * </p>
     * <p>
     * The canonical example of this would be where a SlideshowView may
     * response to this by running its boundary animations, and force a brief
     * transition to a selected slide and back, without losing its place.
     * </p>
     * <p>
     * Something that should not respond (especially in the case of visible
     * ==> true) is a scrollable article - obviously we do not want to
     * change the scroll position of an article just because it is transitioning
     * (as might other articles above it also transitioning.)
     * </p>
     * <p>
     * Note: No sanity checking is done here, so some internal code which
     * has slightly strange logic needs to be careful primarily when
     * calling this with another value of <code>true</code> where there has
     * not been an earlier call of <code>false</code>.
     * </p>
     *
     * @param visible Visible (true) or invisible (false)
     */
    void setImmediateVisibility(boolean visible)
    {
        // Every call reaches the content controller, including a repeat of the same value.
        _visibleToUser = visible;

        if (_contentController != null)
        {
            _contentController.setImmediateVisibility(visible);
        }
    }

    int getIndex()
    {
        return _index;
    }

    void onLifecycleUpdateStarting()
    {
    	if(_contentController != null)
    	{
    		_contentController.onLifecycleUpdateStarting();
    	}
    }
    
    void updateWindowSize(WindowSize windowSize)
    {
    	// Update the lifecycle contents for this controller if it exists
    	if(_contentController == null)
    	{
    		windowSize.consumeVerticalSlice();
    	}
    	else
    	{
    		_contentController.updateWindowSize(windowSize);
    	}
    }
    
    WindowSize getWindowSize()
    {
    	return _windowSize;
    }
    
	/**
	 * Add memory estimates for WebView based lifecycle content in this 
	 * article controller's lifecycle content sets.
	 * 
	 * @param windowLocation Window key to estimate for
	 * @return <code>true</code> if everything was processed, otherwise
	 *         <code>false</code>.
	 */
    boolean addMemoryEstimate(WindowLocation windowLocation)
    {
    	// No content controller means there is nothing to estimate, so this counts as fully
    	// processed.
    	return (_contentController == null || _contentController.addMemoryEstimate(windowLocation));
    }

	/**
	 * Updates any content on the element at the given window location.
	 * 
	 * @param windowLocation Window location to transition.
	 * @param lifecycleState What state to switch to.
	 */
    void setContentLifecycle(final WindowLocation windowLocation, final IContentLifecycle.LifecycleState lifecycleState)
    {
    	if(_contentController != null)
    	{
    		_contentController.setContentLifecycle(windowLocation, lifecycleState);
    	}
    }

    public View getView()
    {
        return _articleView;
    }

    /** 
     * Sets pan and zoom related properties to their defaults for the
     * associated article contents
     */
    public void setArticleScaleToDefault()
    {
        if(_contentController != null )
        {
            _contentController.setContentScaleToDefault();
        }
    }
}
