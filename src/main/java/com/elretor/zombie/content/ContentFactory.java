/*
 * Turns a tile's content asset into a view that implements IContent, choosing the view by the
 * asset's runtime type. Raster and PDF assets become a CrossfadeView, which layers an optional
 * thumbnail background under the foreground, and PDF adds a viewport layer as well. HTML assets
 * become an HtmlAssetView. The renderers come from the injected RendererFactory, and every view
 * gets the shared SignalFactory. All fields are filled by injection after the empty constructor
 * runs, so no method here may be called before injection has finished.
 */
package com.elretor.zombie.content;

import android.content.Context;

import com.elretor.zombie.content.LoadPriority.ContentType;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.HtmlAsset;
import com.elretor.zombie.foliomodel.PdfAsset;
import com.elretor.zombie.foliomodel.RasterAsset;
import com.elretor.zombie.foliomodel.Tile;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.pdf.PdfManager;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {
	@Inject FolioViewModel _folioViewModel;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject RendererFactory _rendererFactory;
	@Inject BitmapFactory _bitmapFactory;
	@Inject PdfManager _pdfManager;
	@Inject SignalFactory _signalFactory;
	@Inject ActivityLifecycleService _activityLifecycleService;
	
	/**
	 * Left empty on purpose: the injector sets the fields only after construction.
	 */
	@Inject public ContentFactory () {}

	public IContent contentForTile( Article article, Tile tile, Context context ) {
		IContent content = null;
		// A null tile, or content of any other type, makes the method return null, so callers must
		// handle a missing view.
		if(tile != null ) {
			// A thumbnail that is not a RasterAsset counts as absent, and the background layer is
			// then dropped.
			RasterAsset browseThumbnail = (tile.browseThumbnail instanceof RasterAsset) ? (RasterAsset)tile.browseThumbnail : null;
			if(tile.content instanceof RasterAsset) {
				content = this.contentForRasterAsset(article, (RasterAsset)tile.content, browseThumbnail, context);
			} else if(tile.content instanceof PdfAsset) {
				content = this.contentForPdfAsset(article, (PdfAsset)tile.content, browseThumbnail, context);
			} else if(tile.content instanceof HtmlAsset) {
				content = this.contentForHtmlAsset(article, (HtmlAsset)tile.content, browseThumbnail, context);
			}
		}
		return content;
	}
	
	private CrossfadeView contentForRasterAsset( Article article, RasterAsset asset, RasterAsset thumbnail, Context context ) {
		// When there is no thumbnail, bg is null and CrossfadeView gets only the foreground.
		AssetView bg = ( thumbnail == null ) ? null : new AssetView( context, thumbnail, _rendererFactory.rendererForAsset(article, thumbnail), ContentType.TILE_BACKGROUND, _signalFactory );
		AssetView fg = new AssetView( context, asset, _rendererFactory.rendererForAsset(article, asset), ContentType.TILE_FOREGROUND, _signalFactory );
		// Raster content has no viewport layer, so the third view argument is null.
		CrossfadeView crossfadeView = new CrossfadeView( context, ContentType.TILE_BACKGROUND, bg, fg, null, _signalFactory, -1 );
		return crossfadeView;
	}

	/**
	 * As in the raster case, the background view is omitted when there is no thumbnail.
	 */
	private CrossfadeView contentForPdfAsset( Article article, PdfAsset asset, RasterAsset thumbnail, Context context ) {
		// asset.uri is dereferenced here, so a PDF asset without a URI fails before any view is
		// built.
		DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", asset.uri.toString(), ( thumbnail == null ) ? null : thumbnail.uri.toString() );
		AssetView bg = ( thumbnail == null ) ? null : new AssetView( context, thumbnail, _rendererFactory.rendererForAsset(article, thumbnail), ContentType.TILE_BACKGROUND, _signalFactory );
		// Both PDF layers render the same asset and differ only in the last boolean passed to
		// rendererForPdfAsset: false here for the foreground, true below for the viewport.
		AssetView fg = new AssetView( context, asset, _rendererFactory.rendererForPdfAsset(article, asset, false, false), ContentType.TILE_FOREGROUND, _signalFactory );
		AssetView viewport = new AssetView( context, asset, _rendererFactory.rendererForPdfAsset(article, asset, false, true), ContentType.TILE_VIEWPORT, _signalFactory );
		CrossfadeView crossfadeView = new CrossfadeView( context, ContentType.TILE_BACKGROUND, bg, fg, viewport, _signalFactory, -1 );
		return crossfadeView;
	}
	
	/**
	 * The thumbnail is ignored for HTML, so there is no background or crossfade layer.
	 */
	private IContent contentForHtmlAsset(Article article, HtmlAsset asset, RasterAsset thumbnail, Context context) {
		DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");
		// article is dereferenced here, unlike in the raster path, so it must be non-null; the
		// view also receives the article's named anchor and trusted-content flag.
		return new HtmlAssetView(context, asset, ContentType.TILE_FOREGROUND, article.getAndResetNamedAnchor(), article.isTrustedContent(), _signalFactory, _activityLifecycleService);
	}
	
}
