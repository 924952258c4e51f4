package com.elretor.zombie.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elretor.zombie.InAppBrowserActivity;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.library.FolioOpenController;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.ScrollPosition;
import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.utils.UriUtils;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Moves the reader: sets folio and article reading positions (the folio and article controllers follow
 * the position signals) and follows links.
 * <ul>
 * <li>{@code navto://<articleId>} opens an article of the current folio at its beginning;
 * {@code navto://<articleId>#<page>} at a page (0-based, in reading order);
 * {@code navto://<articleId>#<anchor>} at a named anchor of an HTML article.</li>
 * <li>{@code goto://next}, {@code goto://previous}, {@code goto://first}, {@code goto://last} move through the
 * current folio in reading order; {@code goto://folio/<folioId>[/<articleId>]} opens a folio of the library.</li>
 * <li>Other links open in the in-app browser (http(s) and HTML files, when asked to open in the app) or
 * through ExternalIntentHandler.</li>
 * </ul>
 */
@Singleton
public class NavigationController
{
    /**
     * Page ends in visual order. FIRST is page 0 and LAST is the final page, so a right-to-left
     * article begins at LAST.
     */
    public enum ArticleBoundary
    {
        FIRST, LAST
    }

    /**
     * RESET_ARTICLE_POSITION also moves the article to its reading start before the folio moves to
     * it.
     */
    public enum SetFolioPositionOptions
    {
        NONE, RESET_ARTICLE_POSITION
    }

    @Inject FolioViewModel _folioViewModel;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject ThreadUtils _threadUtils;
    @Inject LibraryModel _libraryModel;
    @Inject FolioOpenController _folioOpenController;

    /** Live article content, so a named anchor can reach an HTML article already on screen (UI thread only). */
    private final Map<Article, ArticleContentViewController> _contentControllers = new HashMap<Article, ArticleContentViewController>();

    @Inject
    public NavigationController()
    {
    }

    /**
     * Replaces any controller already registered for the article. Call only on the UI thread, like
     * every other use of the map.
     */
    void registerContentController(Article article, ArticleContentViewController controller)
    {
        _contentControllers.put(article, controller);
    }

    void unregisterContentController(Article article, ArticleContentViewController controller)
    {
        // Compares by identity, so an old controller that unregisters late does not drop a newer
        // one registered for the same article.
        if (_contentControllers.get(article) == controller)
        {
            _contentControllers.remove(article);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Positions

    public void setFolioPosition(Article article)
    {
        setFolioPosition(article, SetFolioPositionOptions.NONE);
    }

    /**
     * Makes the article the folio's focus article (its visual index), optionally first moving the article to
     * its beginning.
     */
    public void setFolioPosition(Article article, SetFolioPositionOptions options)
    {
        Folio folio = article.getFolio();
        // -1 when the article is not in the list its folio returns. Nothing is moved then.
        int index = folio.getArticles().indexOf(article);
        if (index < 0)
        {
            DpsLog.w(DpsLogCategory.FOLIO_CONTROLLER, "Cannot navigate to %s: not in its folio", article);
            return;
        }
        if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION)
        {
            // A right-to-left article starts reading at its last visual page.
            setArticlePosition(article, isRightToLeft(article) ? ArticleBoundary.LAST : ArticleBoundary.FIRST);
        }
        int width = _folioViewUtils.getCurrentFolioDimensions(folio).width;
        // The offset is the slot width times the visual index. For example, width 768 and index 3
        // give x 2304, and every index of the position is 3.
        folio.setScrollPosition(new ScrollPosition(width * index, index, index, index), this, true);
    }

    /**
     * Moves the article to its first or last page (visual order). Does nothing until its manifest is loaded.
     */
    public void setArticlePosition(Article article, ArticleBoundary boundary)
    {
        // The page count is 0 until the manifest is loaded, so neither boundary can be set before
        // then.
        int pages = _folioViewUtils.getCurrentArticleNumberOfPages(article);
        if (pages > 0)
        {
            setArticlePage(article, boundary == ArticleBoundary.FIRST ? 0 : pages - 1);
        }
    }

    private void setArticlePage(Article article, int page)
    {
        Dimension pageSize = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
        // Pages follow each other across for a horizontal article and down otherwise. For example,
        // page 2 of a vertical article 1024 high starts at 2048.
        int offset = page * (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL ? pageSize.width : pageSize.height);
        article.setScrollPosition(new ScrollPosition(offset, page, page, page), this, true);
    }

    /** A right-bound folio lays a horizontal article's pages out right to left. */
    private boolean isRightToLeft(Article article)
    {
        return article.getFolio().isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL;
    }

    // ---------------------------------------------------------------------------------------------
    // Links

    public boolean handleNavToUri(Uri uri)
    {
        Folio folio = _folioViewModel.getCurrentFolio();
        // The authority is the article id, matched ignoring case. There is no match without an
        // open folio or without an authority.
        Article article = folio == null ? null : findArticle(folio.getArticles(), uri.getAuthority());
        if (article == null)
        {
            DpsLog.w(DpsLogCategory.HYPERLINKS, "navto target not found: %s", uri);
            return false;
        }
        String fragment = uri.getFragment();
        // An empty fragment counts as none: the article opens at its reading start.
        if (fragment == null || fragment.isEmpty())
        {
            setFolioPosition(article, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        }
        else if (fragment.matches("[0-9]+"))
        {
            int pages = _folioViewUtils.getCurrentArticleNumberOfPages(article);
            int page = Integer.parseInt(fragment);
            if (page < pages)
            {
                // The link counts pages in reading order. For a right-to-left article of 5 pages,
                // page 0 is visual page 4.
                setArticlePage(article, isRightToLeft(article) ? pages - 1 - page : page);
            }
            else
            {
                DpsLog.w(DpsLogCategory.HYPERLINKS, "navto page %d not available in %s (%d pages)", page, article.getId(), pages);
            }
            // The folio moves to the article even when the page is out of range; the article then
            // keeps its own position.
            setFolioPosition(article);
        }
        else
        {
            ArticleContentViewController live = _contentControllers.get(article);
            // When no content is on screen, or it cannot find the anchor, the anchor is kept on
            // the article instead.
            if (live == null || !live.navToNamedAnchor(fragment))
            {
                article.setNamedAnchor(fragment);
            }
            setFolioPosition(article);
        }
        // True means the article was found, whatever became of the page or anchor.
        return true;
    }

    public boolean handleGoToUri(Uri uri)
    {
        // Targets are matched ignoring case. A link without an authority falls through to the
        // unknown-target branch.
        String target = uri.getAuthority() == null ? "" : uri.getAuthority().toLowerCase(Locale.US);
        Folio folio = _folioViewModel.getCurrentFolio();
        if (target.equals("folio"))
        {
            return openFolio(uri.getPathSegments());
        }
        if (folio == null || folio.getArticles().isEmpty())
        {
            DpsLog.w(DpsLogCategory.HYPERLINKS, "goto without an open folio: %s", uri);
            return false;
        }
        List<Article> articles = folio.getArticles();
        int last = articles.size() - 1;
        // Reading order runs right to left through the visual list in a right-bound folio.
        int step = folio.isRightBinding() ? -1 : 1;
        // A focus index outside the list is clamped first. For example, 12 with 10 articles
        // becomes 9.
        int focus = Math.max(0, Math.min(last, folio.getScrollPosition().getFocusIndex()));
        int index;
        switch (target)
        {
            // In a right-bound folio the step is -1, so next lowers the visual index.
            case "next": index = focus + step; break;
            case "previous": index = focus - step; break;
            case "first": index = step > 0 ? 0 : last; break;
            case "last": index = step > 0 ? last : 0; break;
            default:
                DpsLog.w(DpsLogCategory.HYPERLINKS, "Unknown goto target: %s", uri);
                return false;
        }
        // Going past either end moves nothing and reports the link as not handled.
        if (index < 0 || index > last)
        {
            return false;
        }
        setFolioPosition(articles.get(index), SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        return true;
    }

    private boolean openFolio(List<String> segments)
    {
        // The first path segment is the folio id, looked up in the library's folio map.
        Folio folio = segments.isEmpty() ? null : _libraryModel.getFolios().get(segments.get(0));
        if (folio == null || !folio.isViewable())
        {
            DpsLog.w(DpsLogCategory.HYPERLINKS, "goto folio not available: %s", segments);
            return false;
        }
        Article article = segments.size() > 1 ? findArticle(folio.getArticles(), segments.get(1)) : null;
        // A folio already open only moves to the article. An unknown article id moves nothing but
        // still counts as handled.
        if (folio == _folioViewModel.getCurrentFolio())
        {
            if (article != null) setFolioPosition(article, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
            return true;
        }
        if (article != null)
        {
            // The reader opens the folio at its saved position.
            int index = folio.getArticles().indexOf(article);
            int width = _folioViewUtils.getCurrentFolioDimensions(folio).width;
            // Same offset rule as setFolioPosition: slot width times visual index.
            folio.setScrollPosition(new ScrollPosition(width * index, index, index, index), this, true);
        }
        _folioOpenController.openFolio(folio);
        return true;
    }

    /**
     * Returns the first id match ignoring case, or null for a null id or no match.
     */
    private static Article findArticle(List<Article> articles, String id)
    {
        if (id != null)
        {
            for (Article article : articles)
            {
                if (id.equalsIgnoreCase(article.getId()))
                {
                    return article;
                }
            }
        }
        return null;
    }

    /**
     * Opens a link outside the reader. May be called off the UI thread (the JavaScript bridge); the work is
     * posted to it.
     */
    public boolean handleUri(final Uri uri, final boolean openInApp)
    {
        // Off the UI thread the call reposts itself and reports true before the outcome is known.
        if (!_threadUtils.isMainThread())
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    handleUri(uri, openInApp);
                }
            });
            return true;
        }
        String mimeType = UriUtils.isFileUri(uri) ? UriUtils.getMimeType(uri) : null;
        // Only http(s) links and file URIs whose MIME type contains "html" go to the in-app
        // browser.
        if (openInApp && (UriUtils.isHttpUri(uri) || (mimeType != null && mimeType.contains("html"))))
        {
            Activity activity = MainApplication.getCurrentActivity();
            // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK,
            // which is added below.
            Context context = activity != null ? activity : MainApplication.getAppContext();
            Intent intent = new Intent(context, InAppBrowserActivity.class);
            intent.putExtra("url", uri.toString());
            if (activity == null)
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }
        return _externalIntentHandler.handleUri(uri);
    }
}
