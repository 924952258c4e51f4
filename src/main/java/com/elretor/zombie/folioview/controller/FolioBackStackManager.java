/*
 * Keeps a bounded stack of reading positions for one folio so the reader can jump back to where
 * they were. The constructor subscribes to the folio's scroll signal, to each article's change
 * signal and, for loaded horizontal articles, to the article's scroll signal. All these handlers
 * lead to saveCurrentReadingPosition, which compares the current focus article and page with the
 * top entry and pushes a new entry only when the position has moved. goBackToLastSavedLocation
 * pops the top entry and restores the one beneath it, passing itself as sender so its own handlers
 * ignore the changes that causes.
 */
package com.elretor.zombie.folioview.controller;

import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.LayoutType;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.model.ScrollPosition;
import com.elretor.zombie.signal.ChangeSignalMessage;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

public class FolioBackStackManager
{
    /**
     * Sentinel for "no article position recorded". goBackToLastSavedLocation compares against this
     * exact instance by reference, so entries that still hold it leave the article's scroll
     * position alone.
     */
    private final static ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);
    private Folio _folio = null;

    FolioViewUtils _folioViewUtils;

    /**
     * One stack entry: the folio position picks the focused article, and the article position
     * picks the page inside a horizontal article.
     */
    private class ReadingPosition
    {
        public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
        public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
    }

    /**
     * The top entry is the latest saved position; saveReadingPosition trims the oldest entries
     * from the bottom.
     */
    private Stack <ReadingPosition> _readingPositions = new Stack <ReadingPosition>();  

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler =
        new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
        {
            @Override
            public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
            {
                // Changes sent by this manager come from goBackToLastSavedLocation; saving them
                // would push the restored position back onto the stack.
                if(message.getSender() != FolioBackStackManager.this)
                    saveCurrentReadingPosition();
            }
        };    
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler =
        new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
        {
            @Override
            public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
            {
                if(message.getSender() != FolioBackStackManager.this)
                    saveCurrentReadingPosition();
            }
        };

    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> propertyChanges)
        {
            for(PropertyChange<Article> c : propertyChanges)
            {
                // The manifest must be loaded before the layout policy can be read, so
                // parsedArticle subscribes at that point. The break handles only the first
                // matching change in a batch.
                if(c.getPropertyName().equals("isArticleManifestLoaded") == true)
                {
                    parsedArticle(c.getChangedObject());
                    break;
                }
            }
        }
    };

    /**
     * Dispatched after a push only once two or more entries exist, that is, once going back has
     * become possible.
     */
    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
    public Signal<Void> getNewPositionSavedSignal()
    {
        return _newPositionSavedSignal;
    }

    private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;   
    public SignalFactory.SignalImpl<Void> getNavigatedBackSignal()
    {
        return _navigatedBackSignal;
    }

    /**
     * Only a null folio is rejected. The signals are created before the article loop, because
     * saveCurrentReadingPosition in that loop may dispatch _newPositionSavedSignal.
     */
    FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils)
    {
        if(folio == null)
            throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");

        _folioViewUtils = folioViewUtils;
        _newPositionSavedSignal = signalFactory.createSignal();
        _navigatedBackSignal = signalFactory.createSignal();
        
        _folio = folio;
        _folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);
        
        for(Article a : _folio.getArticles())
        {
            a.getChangedSignal().add(_changeHandler);
            if(a.isArticleManifestLoaded())
            {
                if(_folioViewUtils.getCurrentArticleLayoutPolicy(a) == LayoutType.HORIZONTAL)
                    a.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);

                if(_folio.getArticles().indexOf(a) == _folio.getScrollPosition().getFocusIndex())
                {
                    // The focus article is loaded, manually save the current reading position
                    saveCurrentReadingPosition();
                }
            }
        }
    }
    
    /**
     * Repeats the constructor's loaded-article branch for articles whose manifest finishes loading
     * after construction.
     */
    private void parsedArticle(Article article)
    {
        if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL)
            article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);

        if(_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex())
            saveCurrentReadingPosition();
    }
    
    private void saveReadingPosition(ReadingPosition readingPosition)
    {
        _readingPositions.push(readingPosition); 
        
        // Keep at most 26 reading positions, dropping the oldest
        if (_readingPositions.size() > 26)
            _readingPositions.remove(0);
        
        // The first push leaves a single entry, so no signal is sent; it starts firing from the
        // second entry on.
        if (canGoToPreviousReadingPosition())
            _newPositionSavedSignal.dispatch(null);
    }
    
    private void saveCurrentReadingPosition()
    {
        ReadingPosition oldPosition;
        boolean valueSaved = false;

        // With an empty stack a baseline entry is built from the current folio position and marked
        // for saving. The old and new focus are then equal, so this first call records the current
        // position as is, unless the right-binding check or a null layout policy below clears the
        // flag.
        if (_readingPositions.isEmpty())
        {
            oldPosition = new ReadingPosition();
            oldPosition.folioPosition = _folio.getScrollPosition();
            valueSaved = true;
        }
        else
        {
            oldPosition = _readingPositions.peek();
        }
        
        ScrollPosition oldScrollPosition = oldPosition.folioPosition;
        int oldFocusIndex = oldScrollPosition.getFocusIndex();
        int newFocusIndex = _folio.getScrollPosition().getFocusIndex();

        ReadingPosition newPosition = new ReadingPosition();
        // Defaults to the previous folio position, so an unchanged focus article carries the old
        // entry's exact position forward.
        newPosition.folioPosition = oldScrollPosition;

        Dimension internalDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);

        if (_folio.isRightBinding() == true && ScrollPosition.BEGINNING.equals(oldScrollPosition) == true)
        {
            // A right-bound folio whose saved position is still the beginning: don't save state.
            valueSaved = false;
        }
        else if (newFocusIndex != oldFocusIndex)
        {
            // Snaps to the start of the newly focused article. For example, width 768 and focus 4
            // give x = 3072, with first, last and focus indexes all 4.
            int x = internalDimensions.width * newFocusIndex;
            newPosition.folioPosition = new ScrollPosition(x, newFocusIndex, newFocusIndex, newFocusIndex);
            valueSaved = true;
        }

        // The folio's focus index must be a valid article index; List.get throws otherwise.
        final Article focusArticle = _folio.getArticles().get(newFocusIndex);
        LayoutType layoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(focusArticle);

        // A missing layout policy cancels any save, including a focus change detected above.
        if (layoutPolicy == null)
        {
            valueSaved = false;
        }
        else if (layoutPolicy == LayoutType.HORIZONTAL)
        {
            // For the sentinel this is -1, so any visible range at page 0 or later counts as
            // moving forward and is saved at its first page.
            int oldFirstIndex = oldPosition.articlePosition.getFirstIndex();

            ScrollPosition scrollPosition = focusArticle.getScrollPosition();
            int newFirstIndex = scrollPosition.getFirstIndex();
            int newLastIndex = scrollPosition.getLastIndex();

            if (_folio.isRightBinding() == true && ScrollPosition.BEGINNING.equals(scrollPosition) == true)
            {
                // A right-bound article back at the beginning must not overwrite the old position.
                valueSaved = false;
            }
            else if (newFirstIndex < oldFirstIndex && newLastIndex < oldFirstIndex)
            {
                // The visible range lies wholly before the old page, meaning the reader scrolled
                // back, so it snaps to the last visible page. For example, old page 5 and visible
                // pages 2..3 save page 3 at x = width * 3.
                int x = internalDimensions.width * newLastIndex;
                newPosition.articlePosition = new ScrollPosition(x, newLastIndex, newLastIndex, newLastIndex);
                valueSaved = true;
            }
            else if (newFirstIndex > oldFirstIndex && newLastIndex > oldFirstIndex)
            {
                // The visible range lies wholly after the old page, so it snaps to the first
                // visible page. For example, old page 5 and visible pages 6..7 save page 6.
                int x = internalDimensions.width * newFirstIndex;
                newPosition.articlePosition = new ScrollPosition(x, newFirstIndex, newFirstIndex, newFirstIndex);
                valueSaved = true;
            }
            else
            {
                // The range still covers the old page, so the raw position is kept but no save is
                // triggered here. It is stored only if the focus article changed.
                newPosition.articlePosition = scrollPosition;
            }
        }

        if (valueSaved == true)
        {
            saveReadingPosition(newPosition);
        }
    }
    
    public void goBackToLastSavedLocation()
    {
        // The top entry is the current position, so at least two entries are needed to go back.
        if (canGoToPreviousReadingPosition())
        {
            // Drops the current position. The entry beneath stays on the stack and becomes the new
            // current position.
            _readingPositions.pop();
            ReadingPosition position = _readingPositions.peek();
            if (position.articlePosition != DEFAULT_ARTICLE_POSITION)
            {
                // The article's page is restored before the folio scrolls. Passing this as sender
                // makes _horizontalArticlePositionChangedHandler skip the change.
                Article a = _folio.getArticles().get(position.folioPosition.getFocusIndex());
                a.setScrollPosition(position.articlePosition, this, true);
            }
            _folio.setScrollPosition(position.folioPosition, this, true);
            _navigatedBackSignal.dispatch(null);
        }
    }
    
    public boolean canGoToPreviousReadingPosition()
    {
        return _readingPositions.size() >= 2;
    }
}
