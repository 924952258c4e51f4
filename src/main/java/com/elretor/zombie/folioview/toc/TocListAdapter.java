/*
 * Backs the table-of-contents list with a filtered view of a folio's articles: articles flagged
 * hideFromToc are dropped, and for right-bound folios the order is reversed. The constructor
 * subscribes to the article list's add, remove and reorder signals and builds the filtered list,
 * which also subscribes to each article's change signal. A list change, or an article change to
 * title, kicker, thumbnail or visibility, posts one shared runnable to the UI thread. That
 * runnable rebuilds the list and notifies observers. onDestroy undoes the subscriptions.
 */
package com.elretor.zombie.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.collection.SignalingList;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class TocListAdapter extends BaseAdapter {

	// === FIELDS ===========================================================

	private static final String[] DATA_SET_CHANGE_PROPERTIES =
		{ "title", "kicker", "tocThumbnail", "hideFromToc" };
	
	/**
	 * Rows actually shown; adapter position N maps to index N here, not to an index in _articles.
	 */
	private final List<Article>			_filteredArticles = new ArrayList<Article>();
	private final SignalingList<Article>	_articles;
	private final LayoutInflater 			_layoutInflater;
	private final boolean					_isRightBinding;

	@Inject
	ThreadUtils	_threadUtils;
	
	// === METHODS ==========================================================

	public TocListAdapter(Context context, SignalingList<Article> articles, boolean isRightBinding) {
		if ( context == null )
			throw new IllegalArgumentException("Expected a non-null context.");
		if ( articles == null )
			throw new IllegalArgumentException("Expected a non-null list of articles.");
		
		// Injection comes before the signal subscriptions below, because the handlers use
		// _threadUtils when a signal fires.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_articles = articles;
		_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_isRightBinding = isRightBinding;
		
		_articles.getAddSignal().add(_articleListChangeHandler);
		_articles.getRemoveSignal().add(_articleListChangeHandler);
		_articles.getReorderSignal().add(_articleListChangeHandler);
		
		updateFilteredArticles();
	}
	
	public void onDestroy() {
		_articles.getAddSignal().remove(_articleListChangeHandler);
		_articles.getRemoveSignal().remove(_articleListChangeHandler);
		_articles.getReorderSignal().remove(_articleListChangeHandler);
		
		// Copying into an array lets the loop walk a snapshot rather than the live signaling list.
		Article[] allArticles = new Article[_articles.size()];
		_articles.toArray(allArticles);
		for ( Article article : allArticles )
			article.getChangedSignal().remove(_articleChangeHandler);
	}

	@Override
	public int getCount() {
		return _filteredArticles.size();
	}
	

	@Override
	public Object getItem(final int position) {
		// Valid positions run from 0 to size-1, so with an empty list every position is rejected.
		if ( position < 0 || position > ( _filteredArticles.size() - 1 ) )
			throw new IllegalArgumentException("Requested item that doesn't exist!");
		
		return _filteredArticles.get(position);
	}
	

	@Override
	public long getItemId(int position) {
		if ( position < 0 || position > ( _filteredArticles.size() - 1 ) )
			throw new IllegalArgumentException("Requested id for item that doesn't exist!");
		
		// The id is just the row position, so ids shift whenever the filtered list is rebuilt.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TocListItemView view;
		// Recycled rows are reused as they are, and the inflated layout root must be a
		// TocListItemView or the cast throws.
		if ( convertView != null )
			view = (TocListItemView)convertView;
		else
			view = (TocListItemView)_layoutInflater.inflate(R.layout.toc_list_item, parent, false);

		view.setArticle(_filteredArticles.get(position));
		return view;
	}
	
	private void updateFilteredArticles() {
		_filteredArticles.clear();
		
		Article[] allArticles = new Article[_articles.size()];
		_articles.toArray(allArticles);
		for ( Article article : allArticles ) {
			// The change handler is added on every rebuild, so articles added since the last
			// rebuild also start reporting property changes.
			article.getChangedSignal().add(_articleChangeHandler);
			if ( !article.hideFromToc() )
				_filteredArticles.add(article);
		}
		
        // Reversal happens after filtering: for example, visible articles A, B, C become rows C,
        // B, A.
        if(_isRightBinding)
            Collections.reverse(_filteredArticles);
	}
	
	// === EVENT HANDLERS ===================================================

	private final Runnable _updateArticlesRunnable = new Runnable() {
		@Override
		public void run() {
			updateFilteredArticles();
			notifyDataSetChanged();
		}
	};
	
	private final Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>() {
		@Override
		public void onDispatch(final List<Article> argument) {
			// The argument is ignored; any list change triggers a full rebuild on the UI thread
			// with zero delay.
			_threadUtils.postOnUiThread(_updateArticlesRunnable, 0L, true);
		}
	};
	
	private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(final List<PropertyChange<Article>> changes) {
			// Is this property change relevant to us?
			for ( PropertyChange<Article> change : changes ) {
				// The handler returns on the first relevant property, so a batch of changes posts
				// at most one rebuild.
				final String propertyName = change.getPropertyName();
				for ( String dataSetProperty : DATA_SET_CHANGE_PROPERTIES ) {
					if ( dataSetProperty.equals(propertyName) ) {
						_threadUtils.postOnUiThread(_updateArticlesRunnable, 0L, true);
						return;
					}
				}
			}
		}
	};
}
