package com.elretor.zombie.content;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.elretor.zombie.foliomodel.Asset;
import com.elretor.zombie.foliomodel.PdfAsset;
import com.elretor.zombie.foliomodel.RasterAsset;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.pdf.PdfLibrary;
import com.elretor.zombie.pdf.PdfManager;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.PrioritizedTaskScheduler;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory {	
	private final BackgroundExecutor _executor;
	private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
	private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;
	
	@Inject PdfManager _pdfManager;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject FileUtils _fileUtils;
	/**
	 * @param executor The BackGroundExecutor to specify which thread pools to 
	 * use when scheduling tasks.
	 */
	@Inject
	public RendererFactory(BackgroundExecutor executor) {
		_executor = executor;
		// A concurrency of 1 each means PDF renders run one at a time, which keeps renderers from
		// sharing the PDF library concurrently. Rasters get their own queue so they never wait
		// behind PDFs.
		_pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
		_rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
	}
	
	/**
	 * Get a Render for an Asset.
	 * @param article The article this asset belongs to.
	 * @param asset The asset to render.
	 * @return A Renderer (either {@link RasterAssetRenderer} or {@link PdfAssetRenderer}).
	 */
    public AbstractRenderer rendererForAsset(Article article, Asset asset) {
		
		AbstractRenderer renderer;
		if (asset instanceof PdfAsset) {
			// The generic path always makes non-scalable PDF renderers. Use rendererForPdfAsset
			// for viewport-scalable ones.
			renderer = new PdfAssetRenderer(article, (PdfAsset)asset, _pdfScheduler, _pdfManager, 
					false,
					_folioViewUtils,
                    _threadUtils,
                    _bitmapFactory,
                    _fileUtils);
			renderer.setContentDeclaredSize(asset.size);
		} else if (asset instanceof RasterAsset){
			renderer = new RasterAssetRenderer((RasterAsset)asset, _rasterScheduler, _bitmapFactory);
		} else {
			// A null asset reaches this branch and throws NullPointerException from getClass().
			throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
		}
		
		return renderer;
	}
    
    /**
     * Get a Renderer for an {@link PdfAsset}.
     * @param article The article this asset belongs to.
     * @param pdfAsset The PdfAsset to render.
     * @param isOverlay If this Renderer's asset is an Overlay.
     * @param isViewportScalable If this Renderer will be a Viewport Scalable renderer.
     * @return A PdfAssetRenderer to render the given PdfAsset.
     */
    public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset pdfAsset, boolean isOverlay, boolean isViewportScalable) {
        
        AbstractRenderer renderer = new PdfAssetRenderer(article, pdfAsset, _pdfScheduler, _pdfManager, isViewportScalable,
                _folioViewUtils,
                _threadUtils,
                _bitmapFactory,
                _fileUtils);
        renderer.setContentDeclaredSize(pdfAsset.size);
        
        return renderer;
    }

	/**
	 * Pending work is canceled first. The library release is then queued on the PDF scheduler, so
	 * it runs after any in-flight PDF render instead of concurrently with one.
	 */
	public void releaseResources() {
		_pdfScheduler.cancelAll();
		_rasterScheduler.cancelAll();

		final ListenableFutureTask<Boolean> task =
				ListenableFutureTask.create(newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));
		_pdfScheduler.schedule(task, null);
	}

	private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				pdfLib.releaseResources();
				return true;
			}
		};
	}
}
