/*
 * Adds overlay identity to a CrossfadeView: the constructor passes the view arguments to the
 * superclass and keeps the article and overlay, which getData and getArticle return to
 * IOverlayView callers.
 */
package com.elretor.zombie.content.overlays;

import android.content.Context;

import com.elretor.zombie.content.CrossfadeView;
import com.elretor.zombie.content.IContent;
import com.elretor.zombie.content.LoadPriority;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {
    private final Article _article;
    private final Overlay _overlay;

    public CrossfadeOverlayView(Context context, LoadPriority.ContentType contentType, IContent independentImageView, IContent rotationView, IContent positionView, SignalFactory signalFactory, Article article, Overlay overlay, int screenWidthByContentType) {
        // Only the article and overlay stay here; every other argument goes to CrossfadeView.
        super(context, contentType, independentImageView, rotationView, positionView, signalFactory, screenWidthByContentType);

        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
