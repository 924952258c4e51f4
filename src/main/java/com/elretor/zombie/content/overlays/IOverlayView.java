/*
 * Content view that exposes the overlay model it shows and its article.
 */
package com.elretor.zombie.content.overlays;

import com.elretor.zombie.content.IContent;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.model.Article;

public interface IOverlayView extends IContent {
	public Overlay getData();

	public Article getArticle();
}
