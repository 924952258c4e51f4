/*
 * Displays one ToC row, showing the thumbnail, kicker and title of an Article, and implements
 * Checkable so a single-choice ListView can highlight it. setArticle moves the change subscription
 * from the previous article to the new one and fills the child views. Each later change on that
 * article posts a runnable that re-reads all three fields on the view's thread. The child views
 * are looked up by id in the inflated row layout.
 */
package com.elretor.zombie.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

public class TocListItemView extends LinearLayout implements Checkable {

	// === FIELDS ===============================================================
	
	@Inject BitmapFactory _bitmapFactory;

	/**
	 * Resolved once, when the class loads, through the application object, so every row shares one
	 * highlight color.
	 */
	private static final int CHECKED_ITEM_COLOR =
		MainApplication.getApplication().getResources().getColor(R.color.toc_checked_item);

	private Article _article = null;
	private boolean	_isChecked = false;

	// === METHODS ==============================================================

    public TocListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
    }	
    
    public void setArticle(Article article) {
    	if ( article == null )
    		throw new IllegalArgumentException("Expected non-null article!");

        // Rows are recycled, so without this removal a reused row would keep receiving changes
        // from articles it no longer shows.
        if ( _article != null )
            _article.getChangedSignal().remove(_propertyChangedHandler);

        _article = article;
    	_article.getChangedSignal().add(_propertyChangedHandler);
    	
    	syncWithArticle();
    }
    
    public Article getArticle() {
    	return _article;
    }
    
    private void syncWithArticle() {
    	// These defaults blank the row when there is no article or no thumbnail, so a recycled row
    	// never keeps the previous image or text.
    	Bitmap bitmap = null;
    	String kicker = "";
    	String title = "";
    	
    	if ( _article != null ) {
    		final Uri tocThumbnail = _article.getTocThumbnail();
    		if ( tocThumbnail != null ) {
	    		// A null result from the factory leaves bitmap null, which clears the image view.
	    		final RefCountedBitmap refCountedBitmap = _bitmapFactory.decodeFile(tocThumbnail.getPath());
		    	if ( refCountedBitmap != null )
		    		bitmap = refCountedBitmap.getBitmap();
    		}
	    	
	    	kicker = _article.getKicker();
	    	title = _article.getTitle();
    	}

    	// Update ui components.
    	final ImageView imageView = (ImageView)findViewById(R.id.toc_list_item_image);
    	imageView.setImageBitmap(bitmap);
    	
    	final TextView kickerView = (TextView)findViewById(R.id.toc_list_item_kicker);
    	kickerView.setText(kicker);
    	// Content descriptions mirror the visible text for accessibility services.
    	kickerView.setContentDescription(kicker);
    	
    	final TextView titleView = (TextView)findViewById(R.id.toc_list_item_title);
    	titleView.setText(title);
    	titleView.setContentDescription(title);
    }

	// === IMPLEMENTATION: Checkable ============================================
	
	@Override
	public void setChecked(boolean checked) {
		// Unchecked rows get a transparent background, not any background they had before.
		setBackgroundColor(checked ? CHECKED_ITEM_COLOR : Color.TRANSPARENT);
		_isChecked = checked;
	}

	@Override
	public boolean isChecked() {
		return _isChecked;
	}

	@Override
	public void toggle() {
		setChecked(! _isChecked);
	}
	
	// === EVENT HANDLERS =======================================================

	private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler =
		new Signal.Handler<List<PropertyChange<Article>>>() {
			@Override
			public void onDispatch(List<PropertyChange<Article>> argument) {
				// Posting runs the refresh on the UI thread, whatever thread dispatched the
				// signal.
				post(new UpdateRunnable(TocListItemView.this));
			}
		};

	/**
	 * Holds the row only weakly, so a pending refresh does not keep a discarded row alive; if the
	 * row has been collected, run does nothing.
	 */
	static class UpdateRunnable implements Runnable {
		final WeakReference<TocListItemView> _view;
		
		public UpdateRunnable(TocListItemView view) {
			_view = new WeakReference<TocListItemView>(view);
		}

		@Override
		public void run() {
			TocListItemView view = _view.get();
			if ( view != null )
				view.syncWithArticle();
		}
	}
}
