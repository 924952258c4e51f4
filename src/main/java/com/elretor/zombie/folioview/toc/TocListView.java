/*
 * Lists the current folio's table of contents inside the folio drawer and keeps the entry for the
 * article being read checked. The constructor reads the current folio from the injected view model
 * and wraps its articles in a TocListAdapter. A tap moves navigation to the tapped article and
 * closes the drawer. setDrawerLayout hooks the drawer so the checked row is refreshed as the
 * drawer starts to open, and onDestroy must be called to release the adapter's subscriptions.
 */
package com.elretor.zombie.folioview.toc;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.folioview.controller.NavigationController;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.folioview.view.FolioDrawerLayout;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;

import javax.inject.Inject;

public class TocListView extends ListView {
	
	// === FIELDS ===========================================================
	
	private Folio _folio = null;
	private final TocListAdapter _adapter;

	private FolioDrawerLayout	_drawerLayout = null;
	
	@Inject NavigationController	_navController;
	@Inject FolioViewModel			_viewModel;
	@Inject FolioViewUtils			_folioViewUtils;
	
	// === METHODS ==========================================================

	public TocListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Injection must come first, because _viewModel is read on the next line.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_folio = _viewModel.getCurrentFolio();

		if ( _folio == null )
			throw new IllegalStateException("Folio must be set before creating the ToC");

		// The adapter gets the live article list, so later additions or removals reach the ToC
		// without rebuilding this view.
		_adapter = new TocListAdapter(context, _folio.getArticles(), _folio.isRightBinding());
		setAdapter(_adapter);
		
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Jump to the tapped article in the folio view.
				final TocListItemView tocView = (TocListItemView)view;
				// The article is taken from the row itself rather than from the position, which
				// stays correct when right binding has reversed the row order.
				final Article article = tocView.getArticle();
				
				_navController.setFolioPosition(article,
												NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);
				
				// A tap before setDrawerLayout still navigates; only closing the drawer is
				// skipped.
				if ( _drawerLayout != null )
					_drawerLayout.closeDrawers();
			}
		});
		
		setContentDescription(getResources().getString(R.string.toc_title));
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The initial check follows the folio's current focus index.
		updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
	}

	public void setDrawerLayout(FolioDrawerLayout drawerLayout) {
		_drawerLayout = drawerLayout;
		
		_drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener() {
			@Override
            public void onDrawerStateChanged(int newState) {
				switch ( newState ) {
				case DrawerLayout.STATE_DRAGGING:
					// Only a drag that begins while the left drawer is hidden refreshes the
					// selection, so dragging an already visible drawer keeps the current
					// highlight.
					if ( ! _drawerLayout.isDrawerVisible(Gravity.LEFT) ) {
						// When the user starts to open the drawer, highlight the
						// article they're currently viewing
						updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
					}
					break;
					
				case DrawerLayout.STATE_IDLE:
				default:
					break;
				}
			}
			
            @Override
            public void onDrawerOpening(int drawerGravity) {
                updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
            }
		});
	}
	
	private void updateSelectedArticle(int focusIndex) {
		Article[] allArticles = new Article[_folio.getArticles().size()];
		_folio.getArticles().toArray(allArticles);
		
		// Clamps the focus index into the article range: for example, 12 with 10 articles becomes
		// 9, and -3 becomes 0.
		int articleIndex = Math.max(0, Math.min(allArticles.length - 1, focusIndex));
		final int numItems = _adapter.getCount();

		// Step back to the nearest article that is listed in the ToC.
		Article currentArticle = allArticles[articleIndex];
		// Advertisements and hidden articles have no row, so the walk moves to earlier articles.
		// It stops at index 0 even if that article is also unlisted.
		while ( ( currentArticle.isAdvertisement() || currentArticle.hideFromToc() )&& articleIndex > 0 ) {
			articleIndex--;
			currentArticle = allArticles[articleIndex];
		}
		
		final String currentArticleId = currentArticle.getId();
		
		// Searches adapter rows rather than folio indexes, because filtering and reversal change
		// positions.
		int i = 0;
		for ( i = 0; i < numItems; ++i ) {
			final Article article = (Article)_adapter.getItem(i);
			if ( article.getId() == currentArticleId )
				break;
		}
		// If no row matches, the first row is checked instead.
		if ( i == numItems )
			i = 0;
		
		// Under single-choice mode, setItemChecked drives the row's setChecked highlight, and
		// setSelection scrolls the row into view.
		setItemChecked(i, true);
		setSelection(i);
	}
	
	public void onDestroy() {
		_adapter.onDestroy();
	}
}
