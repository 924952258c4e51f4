/*
 * Builds the folio screen's views from a Context supplied by the caller. It inflates the article
 * and folio layouts from resources and constructs ArticleView directly. createFolioView also wires
 * the table-of-contents list to its drawer before returning.
 */
package com.elretor.zombie.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.elretor.zombie.R;
import com.elretor.zombie.folioview.toc.TocListView;
import com.elretor.zombie.folioview.view.ArticleView;
import com.elretor.zombie.folioview.view.FolioDrawerLayout;
import com.elretor.zombie.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory {
    @Inject
    public ViewFactory() {
    }

    public ScrollView2D createScrollView(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent leaves the view unattached and ignores the root's layout
        // params; the cast assumes the article_view root is a ScrollView2D.
        ScrollView2D view = (ScrollView2D)layoutInflater.inflate(R.layout.article_view, null);

        return view;
    }

    public ArticleView createArticleView(Context context) {
        ArticleView v = new ArticleView(context);
        return v;
    }

    public FolioDrawerLayout createFolioView(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast assumes folio_view's root is a FolioDrawerLayout, returned unattached for the
        // caller to add.
        FolioDrawerLayout folioView = (FolioDrawerLayout)layoutInflater.inflate(R.layout.folio_view, null);

        // Give the TOC list a reference to the drawer that hosts it
        TocListView tocListView = (TocListView)folioView.findViewById(R.id.desktop_toc_list_view);
        // Wiring here means every folio view this factory returns already has its list linked to
        // the drawer.
        tocListView.setDrawerLayout(folioView);
        return folioView;
    }

}
