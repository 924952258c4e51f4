package com.elretor.zombie.folioview.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.signal.Signal;

import java.util.List;

import javax.inject.Inject;

/**
 * Placeholder shown in an article's slot until its manifest is parsed: title, kicker, the table of
 * contents thumbnail and a progress spinner. The thumbnail is only held while the article is next
 * to the one in focus.
 */
public class ArticleInfoView extends RelativeLayout {

    /** Articles at most this far from the focus article show their thumbnail. */
    private static final int THUMBNAIL_DISTANCE = 1;

    @Inject
    BitmapFactory _bitmapFactory;

    private Article _article = null;
    /**
     * Starts out of range, so no thumbnail is decoded before the distance is set.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private RefCountedBitmap _thumbnail = null;

    public ArticleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    }

    public void setArticle(Article article) {
        _article = article;
        // The handler stays on the article's signal until removeContent takes it off.
        _article.getChangedSignal().add(_changeHandler);
        syncWithArticle();
    }

    public void setDistanceFromFocusArticle(int distance) {
        _distanceFromFocusArticle = distance;
        syncWithArticle();
    }

    /**
     * Stops following the article and lets the thumbnail go; a refresh still queued then does
     * nothing.
     */
    public void removeContent() {
        if (_article != null) {
            _article.getChangedSignal().remove(_changeHandler);
            _article = null;
        }
        releaseThumbnail();
    }

    private void syncWithArticle() {
        if (_article == null) {
            return;
        }
        ((TextView) findViewById(R.id.article_info_title)).setText(_article.getTitle());
        ((TextView) findViewById(R.id.article_info_kicker)).setText(_article.getKicker());

        Uri thumbnailUri = _article.getTocThumbnail();
        // The distance may be negative for articles before the focus one, so only -1, 0 and 1 keep
        // a thumbnail.
        if (Math.abs(_distanceFromFocusArticle) > THUMBNAIL_DISTANCE || thumbnailUri == null) {
            releaseThumbnail();
        } else if (_thumbnail == null) {
            _thumbnail = _bitmapFactory.decodeFile(thumbnailUri.getPath());
            if (_thumbnail != null) {
                ((ImageView) findViewById(R.id.article_info_image)).setImageBitmap(_thumbnail.getBitmap());
            }
        }
    }

    private void releaseThumbnail() {
        if (_thumbnail != null) {
            ((ImageView) findViewById(R.id.article_info_image)).setImageBitmap(null);
            _thumbnail.release();
            _thumbnail = null;
        }
    }

    /** Article changes may come off the UI thread, so the refresh is posted. */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<Article>>>() {
                @Override
                public void onDispatch(List<PropertyChange<Article>> changes) {
                    // Posted to the view's thread. After removeContent the posted sync finds no
                    // article and returns.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            syncWithArticle();
                        }
                    });
                }
            };
}
