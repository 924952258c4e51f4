package com.elretor.zombie.folioview.controller;

import android.graphics.Rect;

import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.HtmlAsset;
import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.foliomodel.TargetDimension;
import com.elretor.zombie.foliomodel.Tile;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.utils.DeviceUtils;

import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helpers for reading folio and article properties according to the current orientation.
 * 
 * The device orientation is only used when the folio supports both landscape and portrait
 * orientations; otherwise the folio's single supported orientation is used.
 */
@Singleton
public class FolioViewUtils
{
    @Inject
    static DeviceUtils _deviceUtils;

    @Inject
    public FolioViewUtils()
    {
    }
    
    // ************ Orientation Methods *************
    /**
     * This gets the current orientation of the folio, taking into account
     * that it could support both landscape and portrait orientations and
     * switch based on the device orientation, or if it only supports a single orientation
     * simply returns that value
     */
    public Orientation getCurrentFolioOrientation(Folio folio)
    {
        // Portrait is the fallback for any supported-orientations value other than BOTH or
        // LANDSCAPE_ONLY.
        Orientation orientation = Orientation.PORTRAIT;
        if (folio.getSupportedOrientations() == SupportedOrientations.BOTH)
            orientation = _deviceUtils.getCurrentOrientation();
        else if (folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY)
            orientation = Orientation.LANDSCAPE;

        return orientation;
    }
    
    // ************ Rect/Bounds Methods *************
    public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation)
    {
        // Any orientation other than portrait is treated as landscape.
        return orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;
    }
    
    public Rect getCurrentOverlayBounds(Overlay overlay, Article article)
    {
        return getCurrentOverlayBounds(overlay, getArticleOrientation(article));
    }
    
    /**
     * An article's orientation always follows its folio, never its own settings.
     */
    public Orientation getArticleOrientation(Article article)
    {
        return getCurrentFolioOrientation(article.getFolio());
    }

    public boolean articleIsPortrait(Article article)
    {
        return getArticleOrientation(article) == Orientation.PORTRAIT;
    }

    /**
     * This gets the dimensions of the current folio, taking into account
     * the orientation
     */
    public Dimension getCurrentFolioDimensions(Folio folio)
    {
        TargetDimension dimensions = folio.getTargetDimensions();
        // Portrait puts the narrow side as width; for example narrow 768 and wide 1024 gives 768
        // by 1024 in portrait and 1024 by 768 in landscape.
        return getCurrentFolioOrientation(folio) == Orientation.PORTRAIT
            ? new Dimension(dimensions.narrowDimension, dimensions.wideDimension)
            : new Dimension(dimensions.wideDimension, dimensions.narrowDimension);
    }
    
    // ************ Article Methods *************
     
    /**
     * Returns the list of tiles for the current article
     * based on the current orientation
     */
    public List<Tile> getCurrentArticleTiles(Article article)
    {
        boolean portrait = articleIsPortrait(article);       
        return portrait ? article.getPortraitTiles() : article.getLandscapeTiles();
    }
    
    /**
     * This gets the number of pages in the current article taking into account the current 
     * orientation. If the page count is -1, the number of tiles is used instead; -1 is
     * returned when there are no tiles either
     */
    public int getCurrentArticleNumberOfPages(Article article)
    {
        int numPages;
        if (articleIsPortrait(article))
        {
            numPages = article.getPortraitPages();
            // -1 marks an unset page count; with null tiles the result stays -1, while an empty
            // tile list gives 0.
            if (numPages == -1)
            {
                // Hmm, pages is unset, use the number of tiles in the tiles array
                List<Tile> tiles = article.getPortraitTiles();
                if (tiles != null)
                    numPages = tiles.size();
            }
        }
        else
        {
            numPages = article.getLandscapePages();
            if (numPages == -1)
            {
                // Hmm, pages is unset, use the number of tiles in the tiles array
                List<Tile> tiles = article.getLandscapeTiles();
                if (tiles != null)
                    numPages = tiles.size();
            }
        }
        return numPages;
    }
    
    /**
     * May return null when the article's layout policy for that orientation is unset.
     */
    public LayoutType getCurrentArticleLayoutPolicy(Article article)
    {
        return articleIsPortrait(article) ? article.getPortraitLayoutPolicy() : article.getLandscapeLayoutPolicy();
    }
    
    public boolean isCurrentArticleSmoothscrolling(Article article)
    {
        return articleIsPortrait(article) ? article.isPortraitSmoothscrolling() : article.isLandscapeSmoothscrolling();
    }

    /**
     * Returns the dimensions of the current article based on the current orientation
     */
    public Dimension getCurrentArticleDimensions(Article article)
    {
        TargetDimension dimensions = article.getTargetDimensions();
        return articleIsPortrait(article)
            ? new Dimension(dimensions.narrowDimension, dimensions.wideDimension)
            : new Dimension(dimensions.wideDimension, dimensions.narrowDimension);
    }
    
    
    /**
     * True as soon as any tile in the current orientation holds HTML content; null or empty tiles
     * give false.
     */
    public boolean isCurrentArticleHTML(Article article)
    {
        List<Tile> tiles = getCurrentArticleTiles(article);
        if (tiles != null)
        {
            Iterator<Tile> iterator = tiles.iterator();
            while (iterator.hasNext())
            {
                if (iterator.next().content instanceof HtmlAsset)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
