package com.elretor.zombie.analytics;

import com.elretor.zombie.content.HtmlAssetView;
import com.elretor.zombie.content.IContent;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.ScrollPosition;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is responsible for tracking when pages are viewed in Folios.  This class is used for
 * both Smoothscroll and Screens layout policies.  It has logic for calculating pages viewed for
 * both HTML articles and non-HTML articles.
 */

@Singleton
public class AnalyticsFolioController {
    /**
     * Singleton state: the position fields describe one folio view at a time and are shared across
     * activity recreation.
     */
    @Inject TrackerService _trackerService;
    @Inject FolioViewUtils _folioViewUtils;

    // Variables maintained about the current screen:
    private int _currentStackIndex = -1;                                     // Current article index
    private int _currentScreenIndex = -1;                                    // Current screen index of article
    private Article _currentArticle = null;                                  // Current article object
    private BitSet _pagesViewedForCurrentArticle = null;                     // Pages viewed for the current article
    /**
     * MAX_VALUE means the page count is unknown, so end of article is never reported until it
     * becomes known.
     */
    private int _currentArticleNumberOfPages = Integer.MAX_VALUE;            // Number of pages of current article
    private HtmlAssetView _htmlView = null;                                  // Webview to calculate scroll position

    private int _htmlViewHeight = 0;                                         // Height of the article viewport

    // Used to determine when to update variables in the TrackerService -- When switching to a new folio, we wipe out all variables.
    private String _folioId = null;



    /**
     * Clear out all variables relating to the current position within the folio.  This is used
     * when switching to a different folio and when the folio view is exited.
     */
    private void clearCurrentPosition() {
        _folioId                          = null;
        _currentStackIndex                = -1;
        _currentScreenIndex               = -1;
        _currentArticle                   = null;
        _pagesViewedForCurrentArticle     = null;
        _currentArticleNumberOfPages      = Integer.MAX_VALUE;
        _htmlViewHeight                   = 0;

        // The tracker is detached before the view reference is dropped, so the old view stops
        // calling back into this controller.
        if (_htmlView != null) {
            _htmlView.detachAnalyticsContentTracker();
        }
        _htmlView = null;
    }

    
    private void updateFolioInformation(Folio folio) {
        // Only retrieve variables from the Folio object when the folio changes.
        if (_folioId == null || !_folioId.equals(folio.getId())) {
            // Switching to a new folio - update the TrackerService.

            clearCurrentPosition();

            _folioId = folio.getId();
            _trackerService.setFolio(
                    _folioId,
                    folio.getIssueId(),
                    PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                    folio.getSubscriberId(),
                    folio.getSubscriberType(),
                    folio.getSupportedOrientations());
        }
    }

    
    /** 
     * To be called when a new article/screen is viewed.  This will track that the article/screen is 
     * viewed for a folio view event with the TrackerService.  This will also keep track of the
     * current article, and current screen, so that additional information about the position within
     * the Folio can be tracked if needed.
     * 
     * @param article       The article that is front presented, and whose content is displayed.
     * @param isHtmlArticle Whether or not the article is an HTML article, or Tiles article.
     * @param content       The IContent corresponding to the article.
     */
    public void updateAnalyticsContentInformation(Article article, boolean isHtmlArticle, IContent content) {
        Folio folio = article.getFolio();
        updateFolioInformation(folio);

        int articleIndex = article.getIndex();

        if (folio.isRightBinding()) {
            // Folio index is the opposite for a right-binding folio.
            articleIndex = folio.getArticles().size() - 1 - articleIndex;
        }


        // Only update analytics for the article that is focused/front presented in the Folio.
        if (articleIndex == folio.getScrollPosition().getFocusIndex()) {
            // Compares the raw index, which is the index updateArticleInformation stores.
            boolean articleChanged = (_currentStackIndex != article.getIndex());

            if (articleChanged) {
                updateArticleInformation(article.getIndex(), isHtmlArticle, content, article, folio);
            }

            updatePageInformation(articleChanged, isHtmlArticle, folio);
        }
    }


    private void updateArticleInformation(int articleIndex, boolean isHtmlArticle, IContent content, Article article, Folio folio) {
        // Detach HTML view tracker if one is already attached.
        if (_htmlView != null) {
            _htmlView.detachAnalyticsContentTracker();
        }

        _trackerService.setArticleInformation(
                article.getTitle(),
                article.isAdvertisement(),
                articleIndex,
                _folioViewUtils.getCurrentArticleLayoutPolicy(article));

        _currentStackIndex = articleIndex;
        _currentArticle = article;

        if (isHtmlArticle) {
            processHtmlArticle(content);
        } else {
            _htmlView = null;
            _currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle);
        }

        _pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();

        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[Get Pages Viewed] Pages viewed bitset is null!");
        }
    }


    private void processHtmlArticle(IContent content) {
        // If an article is an HTML article, then the IContent will be of subtype HtmlAssetView.  The
        // height of the content, and the height of the viewport can be used to get the number of
        // pages in the article.  If the content or viewport height is not ready, just set the number
        // of pages for the current article to unbounded.

        if (content instanceof HtmlAssetView) {
            _htmlView = (HtmlAssetView) content;

            final int htmlContentHeight = _htmlView.getContentHeight();
            _htmlViewHeight = _htmlView.getHeight();

            // Check to see if both HTML content and viewport have been initialized
            if (htmlContentHeight > 0 && _htmlViewHeight > 0) {
                // Rounds up, e.g. content 2500 over a viewport of 1000 gives 3 pages.
                _currentArticleNumberOfPages = (int) Math.ceil(((double) htmlContentHeight) / _htmlViewHeight);
            } else {
                _currentArticleNumberOfPages = Integer.MAX_VALUE;
                // A zero height turns off marking by scroll until htmlContentHeightUpdated
                // provides real sizes.
                _htmlViewHeight = 0;
            }

            // The flag is true when the content height is not yet known, so the view should report
            // it later.
            _htmlView.setAnalyticsContentTracker(this, (htmlContentHeight > 0 ? false : true));
        } else {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Article %d expected to be an HTML article, but the content was not HtmlAssetView!", _currentStackIndex);
            _htmlView = null;
        }
    }


    public void htmlContentHeightUpdated(int htmlContentHeight, int viewportHeight) {
        // The content height and viewport height have been updated, so recompute the number of
        // pages and mark the currently scrolled-to page as viewed.
        _htmlViewHeight = viewportHeight;
        // A viewportHeight of 0 gives an unbounded double, which the int cast turns into
        // MAX_VALUE.
        _currentArticleNumberOfPages = (int) Math.ceil(((double) htmlContentHeight) / _htmlViewHeight);
        markPageViewedForHtmlContent(_htmlView.getScrollY());
    }


    public void markPageViewedForHtmlContent(int scrollY) {
        if (_htmlViewHeight != 0) {
            float currentSlideNumFloat = ((float) scrollY) / _htmlViewHeight;
            // Rounds to the nearest page, e.g. scrollY 1600 with a 1000 viewport gives page 2.
            int idx = Math.round(currentSlideNumFloat);

            // Only mark pages within the article's page count
            if (idx <= (_currentArticleNumberOfPages - 1)) {
                markPageViewed(idx);

                // This check is to support the greater than 0.5 scroll to pass the last page number
                if (currentSlideNumFloat > idx && (Math.ceil(currentSlideNumFloat) == (_currentArticleNumberOfPages - 1))) {
                    markPageViewed(_currentArticleNumberOfPages - 1);
                }
            }
        }
    }


    private void updatePageInformation(boolean articleChanged, boolean isHtmlArticle, Folio folio) {
        // If article has changed, or screen has changed, then track view
        int newCurrentFocusedScreenIndex;
        boolean isArticleSmoothScrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
        ScrollPosition scrollPosition = _currentArticle.getScrollPosition();

        if (isArticleSmoothScrolling) {
            // Just set the screen index to 0 for any smooth-scroll view.
            newCurrentFocusedScreenIndex = 0;
        } else {
            newCurrentFocusedScreenIndex = scrollPosition.getFocusIndex();

            if (folio.isRightBinding()) {
                // For Right Bound Screen Layouts, the scroll positions are reversed.
                newCurrentFocusedScreenIndex = AnalyticsEventHelper.adjustScreenIndexForRightBinding(
                        newCurrentFocusedScreenIndex,
                        _currentArticle,
                        _folioViewUtils.articleIsPortrait(_currentArticle));
            }
        }

        // A view is tracked once per change of article or screen; repeat calls with the same
        // position do nothing.
        if (articleChanged || (_currentScreenIndex != newCurrentFocusedScreenIndex)) {
            // A new page is viewed within articles - track that.
            _trackerService.trackFolioContentView(newCurrentFocusedScreenIndex);
            _currentScreenIndex = newCurrentFocusedScreenIndex;
        }


        if (!isHtmlArticle) {
            if (!isArticleSmoothScrolling) {
                // If the article is a normal tiles article, then update that the page was viewed.
                markPageViewed(newCurrentFocusedScreenIndex);
            } else {
                // If it's a non-HTML smoothscrolling article, then mark the focused page.
                markPageViewed(scrollPosition.getFocusIndex());
            }

            // If it's smooth-scrolling, and they've viewed the last page, then just mark the last
            // page in the article as viewed.
            if (isArticleSmoothScrolling && (scrollPosition.getLastIndex() == (_currentArticleNumberOfPages - 1))) {
                markPageViewed(_currentArticleNumberOfPages - 1);
            }
        } else {
            // If it's an HTML article, then use the WebView to determine where it thinks it's
            // scrolled to, to get an index, and then mark that page as viewed.
            if (_htmlView != null) {
                markPageViewedForHtmlContent(_htmlView.getScrollY());
            }
        }
    }

    
    private void markPageViewed(int page) {
        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Pages viewed bitset is null!");
            return;
        }

        // Only newly set bits mark the article as modified and run the end-of-article check, so
        // repeats cause no duplicate events.
        if (!_pagesViewedForCurrentArticle.get(page)) {
            _pagesViewedForCurrentArticle.set(page);
            _currentArticle.pagesViewedWasModified();
            trackEndOfArticleIfNecessary();
        }
    }


    private void trackEndOfArticleIfNecessary() {
        // This method should be called every time a tile is viewed.  This will check if all tiles have
        // been viewed, and if so, track that all tiles have been viewed for an article.

        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[End of Article] Pages viewed bitset is null!");
        } else {
            // The first unviewed page is at or past the page count only when every page below it
            // has been viewed.
            int nextUnviewedPage = _pagesViewedForCurrentArticle.nextClearBit(0);

            // Check if end of article has been reached.
            if (nextUnviewedPage >= _currentArticleNumberOfPages) {
                _trackerService.trackFolioEndOfArticleReached();
            }
        }
    }


    public void notifyOfRemovingFolio() {
        // If a rotation occurs, we don't need to clear out the values for the current article.
        // When a Folio view is finished and destroyed, clear out the current article information.
        if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Clearing current article information as folio view is exited.");
            clearCurrentPosition();
        }
    }

}
