/*
 * Creates the view controllers for a folio and its articles. The article, article content and
 * folio controllers are built only from the caller's arguments. The back stack manager and HUD
 * controller also receive the injected SignalFactory, FolioViewUtils or SettingsService, so those
 * two must not be created before field injection has filled them.
 */
package com.elretor.zombie.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewControllerFactory {
    @Inject
    public ViewControllerFactory() {

    }

    public ArticleViewController createArticleController(Article article, int articleIndex, Context activityContext,
                                                  int availableHeight, boolean fullScreen, float duration,
                                                  Dimension dimension) {
        return new ArticleViewController(article, articleIndex, activityContext, availableHeight, fullScreen, duration, dimension);
    }

    /**
     * Unlike createArticleController, this takes the context before the article index and has no
     * available height.
     */
    public ArticleContentViewController createArticleContentController(Article article, Context activityContext,
                                                               int articleIndex, boolean fullScreen, float duration,
                                                               Dimension dimension) {
        return new ArticleContentViewController(article, activityContext, articleIndex, fullScreen, duration, dimension);
    }

    public FolioViewController createFolioController(Folio folio, Context activityContext) {
        return new FolioViewController(folio, activityContext);
    }

    public FolioBackStackManager createBackStackManager(Folio folio) {
        return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
    }

    public HudViewController createHudViewController(Activity activity, Folio folio) {
        HudViewController hudViewController = new HudViewController(activity, _settingsService);
        // The HUD is set up with the folio before it is returned, so callers get it ready to use.
        hudViewController.initWithFolio(folio);

        return hudViewController;
    }

    /**
     * Package-private so the injection adapter in this package can assign them.
     */
    @Inject
    SignalFactory _signalFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    SettingsService _settingsService;
}
