package com.elretor.zombie.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.content.delegates.ContentLifecycleDelegate;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Asset;
import com.elretor.zombie.foliomodel.PdfAsset;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.BitmapUtils;
import com.elretor.zombie.utils.UiUtils;
import com.elretor.zombie.utils.concurrent.CalledFromWrongThreadException;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

@SuppressWarnings("UnusedDeclaration")
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {

	@Inject MemoryManager _memoryManager;
	@Inject FolioViewModel _folioViewModel;
	@Inject ThreadUtils _threadUtils;
	@Inject BitmapUtils _bitmapUtils;

	// TODO: Do not render when viewport is outside of view bounds.
	// If my viewport is outside of my bounds, I should never draw.

	// TODO: Handle setting a viewport whose rect is larger than view bounds, ie
	// a tile at 50% zoom.

	// TODO: Determine if there's way to protect against renderer circular
	// dependencies. Never return a bitmap with mismatched scaling factor or
	// viewport. Render can trigger a size change, check size in render, return
	// null if a mismatch occurs.
	protected final Rect _currentViewport = new Rect();
	private ListenableFuture<RefCountedBitmap> _future = null;
	protected RefCountedBitmap _postedBitmap = null;
	protected RefCountedBitmap _canvasBitmap = null;
	protected float _scalingFactor = 1.0f;
	protected float _scalingFactorAdjuster = 1.0f;
	protected float _anchorScalingFactor = 1.0f;
	private boolean _scaleActive = false;
	protected boolean _isBitmapRendered = false;
	protected final Rect _canvasBitmapRect = new Rect();

	public enum ThreadPreference {
		MAIN, BACKGROUND
	}

	protected final Asset _asset;
	protected final AbstractRenderer _renderer;
	protected final LoadPriority.ContentType _contentType;
	private final int _memoryEstimate;
	protected final ContentLifecycleDelegate _lifecycleDelegate;
	private boolean _shouldRenderAsset = false;
	private boolean _loadRunnableCompleted = true;
	/**
	 * Reads _shouldRenderAsset when it runs, not when it was posted, so a lifecycle change between
	 * posting and running decides whether it loads or unloads.
	 */
	private final Runnable _loadAndUnloadRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (_shouldRenderAsset) {
					loadContent(ThreadPreference.BACKGROUND);
				} else {
					cancelAndReset();
				}
			} finally {
				// Cleared in finally so an exception in load or cancel cannot leave
				// postLoadContent believing a runnable is still queued, which would block every
				// later deferred load.
				_loadRunnableCompleted = true;
			}
		}
	};

	// TODO Support device rotation for Images at non-default resolutions.
	// TODO Handle scaleFactor and pan by updating viewport. Re-take snapshot
	// when zoom exceeds level?
	public AssetView(final Context pContext, final Asset pAsset, final AbstractRenderer pRenderer,
			final LoadPriority.ContentType pContentType, final SignalFactory pSignalFactory) {
		super(pContext);
		((MainApplication) pContext.getApplicationContext()).getApplicationGraph().inject(this);

		if (pRenderer == null) {
			throw new IllegalArgumentException("Renderer is null");
		}
		if (pAsset == null) {
			throw new IllegalArgumentException("Asset is null");
		}
		if (pAsset.size == null) {
			throw new IllegalArgumentException("Asset size is null");
		}

		_asset = pAsset;
		_renderer = pRenderer;
		_contentType = pContentType;

		// If TILE_FOREGROUND in Pdf, we reduce memory by using RGB_565.
		// IF this is a PdfAsset, scale the memory estimate by the current
		// anchor scalingFactor.
		float highestFolioAnchorScale = 1f;
		// TODO: superclass or interface with getCurrentFolioAnchorScale method?
		if (_asset instanceof PdfAsset) {
			highestFolioAnchorScale = _folioViewModel.getCurrentFolioAnchorScale();
		}
		// PDF foreground tiles use RGB_565, two bytes per pixel against four for ARGB_8888, which
		// halves the estimate.
		final Bitmap.Config config = _asset instanceof PdfAsset && pContentType == LoadPriority.ContentType.TILE_FOREGROUND
				? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		// Estimate is computed once at construction. For example a 1000x800 PDF asset at anchor
		// scale 2 in ARGB_8888 is sized as 2000x1600 pixels.
		_memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(
				Math.round(_asset.size.width * highestFolioAnchorScale),
				Math.round(_asset.size.height * highestFolioAnchorScale), config);

		_lifecycleDelegate = new ContentLifecycleDelegate(this, pContentType, pSignalFactory) {

			@Override
			public void onNear(final int pLifeSignaTransitionFlags, final WindowLocation pLocation) {
				super.onNear(pLifeSignaTransitionFlags, pLocation);
				_renderer
						.setLoadPriority(new LoadPriority(pContentType, IContentLifecycle.LifecycleState.NEAR, pLifeSignaTransitionFlags));
				// Drop any pending deferred load/unload so it cannot run after this state change
				// and undo it.
				_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
				_loadRunnableCompleted = true;
				_shouldRenderAsset = true;
				loadContent(ThreadPreference.BACKGROUND);
			}

			@Override
			public void onInView() {
				super.onInView();
				_renderer.setLoadPriority(new LoadPriority(pContentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));
				_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
				_loadRunnableCompleted = true;
				_shouldRenderAsset = true;
				loadContent(ThreadPreference.BACKGROUND);
			}

			@Override
			public void onFar(final int pLifeSignalTransitionFlags, final WindowLocation pLocation) {
				super.onFar(pLifeSignalTransitionFlags, pLocation);
				// Background content stays loaded while FAR; all other types unload.
				switch (pContentType) {
					case OVERLAY_BACKGROUND:
					case TILE_BACKGROUND: {
						_renderer.setLoadPriority(new LoadPriority(pContentType, IContentLifecycle.LifecycleState.FAR,
								pLifeSignalTransitionFlags));
						_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
						_loadRunnableCompleted = true;
						_shouldRenderAsset = true;
						loadContent(ThreadPreference.BACKGROUND);
						break;
					}
					default:
						_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
						_loadRunnableCompleted = true;
						_shouldRenderAsset = false;
						unloadInternal();
				}
			}

			@Override
			public void onOutside() {
				super.onOutside();
				_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
				_loadRunnableCompleted = true;
				_shouldRenderAsset = false;
				unloadInternal();
			}

			@Override
			public void onExitFar() {
				super.onExitFar();

				_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
				_loadRunnableCompleted = true;
				_shouldRenderAsset = false;
				unloadInternal();

			}
		};

		// Starts blocked; the blocker is lifted only when a bitmap is posted and the ready state
		// becomes FULL.
		_lifecycleDelegate.addVisibilityBlocker(this);
	}

	@Override
	public ContentLifecycleDelegate getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	// Update the loading state for assets in RIVER mode, when transitioning
	// between zoom levels
	// TODO add support more than one zoom transition
	@Override
	public void onImmediateScreenEnter() {
		// TODO determine if TILE_FOREGROUND needs to be added here
		switch (_contentType) {
			case OVERLAY_BACKGROUND:
			case TILE_BACKGROUND:
				//TODO: Review other instances of load from main thread and consider forcing to background
				loadContent(ThreadPreference.MAIN);
				break;
			default:
				break;
		}
	}

	@Override
	public void onImmediateScreenExit() {
	// TODO cancel and unload contents
	}

	private void postLoadContent(final boolean pImmediate) {
		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
		}

		if (pImmediate) {
			_isBitmapRendered = false;
			_loadRunnableCompleted = false;

			if (_future != null) {
				_future.cancel(true);
			}

			_threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
		} else if (_loadRunnableCompleted) {
			_loadRunnableCompleted = false;
			_isBitmapRendered = false;
			_threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
		}
	}

	private void loadContent(final ThreadPreference pThread) {
		if (_isBitmapRendered) {
			return;
		}

		// A scalable renderer only renders when scaled away from the anchor scale
		//TODO: Clean this up
		//TODO: What happens when isViewportScalable is false?
		if (_renderer.isViewportScalable() && _scalingFactor == _anchorScalingFactor) {
			return;
		}

		if (pThread == ThreadPreference.MAIN) {
			DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(),
					hashCode());

			// The synchronous render supersedes any async one still running.
			if (_future != null) {
				_future.cancel(true);
			}

			try {
				DpsLog.d(
						DpsLogCategory.FOLIO_VIEW,
						"Rendering on ui thread: %s : %d : %s  : %s",
						getClass().getSimpleName(),
						hashCode(),
						_contentType,
						_asset.uri);
				// Could throw InterruptedException  or ExecutionException here
				postBitmap(_renderer.render());

			} catch (final InterruptedException e) {
				DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Interrupted while synchronously displaying poster!");
				cancelAndReset();
			} catch (final ExecutionException e) {
				DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Exception thrown while synchronously displaying poster!");
				cancelAndReset();
			} catch (final OutOfMemoryError e) {
				DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s",
						pThread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
				// Release state before reporting, so this view's bitmaps are already gone when the
				// memory manager reacts.
				cancelAndReset();
				_memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
			}
		} else {
			DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s",
					SystemClock.uptimeMillis(), hashCode(), _asset.uri);
			// Only one async render at a time; a live future is left running rather than replaced.
			// Nothing starts once the view is OUTSIDE.
			if ((_future == null || _future.isDone())
					&& _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE) {
				_future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
					@Override
					public void onFailure(final Throwable pThrowable) {
						if (pThrowable instanceof OutOfMemoryError) {
							DpsLog.w(DpsLogCategory.MEMORY,
									"OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", pThread,
									_lifecycleDelegate.getLifecycleState(), _asset.uri);

							_memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
						} else if (!(pThrowable instanceof CancellationException)) {
							DpsLog.w(DpsLogCategory.FOLIO_VIEW, pThrowable,
									"Failed to render Asset, lifecycle state: %s, Asset: %s",
									_lifecycleDelegate.getLifecycleState(), _asset.uri);
						}
					}

					@Override
					public void onSuccess(final RefCountedBitmap pBitmap) {
						// May arrive on a worker thread; postBitmap hops to the UI thread itself.
						postBitmap(pBitmap);
					}
				});
			}
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean setLayerType(final int pLayerType) {
		// Do nothing. Never change the layer type of content. Especially
		// never change to LAYER_TYPE_NONE.
		return false;
	}

	/**
	 * For now, this is very simple, but based on content type, we can return
	 * different estimates
	 */
	@Override
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState pLifecycleState) {
		int memoryEstimate = 0;
		switch (pLifecycleState) {
			case IN_VIEW:
				memoryEstimate = _memoryEstimate;
				break;
			case NEAR:
				switch (_contentType) {
					case OVERLAY_VIEWPORT:
					case TILE_VIEWPORT:
						break;
					default:
						memoryEstimate = _memoryEstimate;
						break;
				}
				break;
			case FAR:
				switch (_contentType) {
					case OVERLAY_BACKGROUND:
					case TILE_BACKGROUND:
						memoryEstimate = _memoryEstimate;
						break;
					default:
						break;
				}
				break;
			case OUTSIDE:
			case EXIT_FAR:
				break;
			default:
				throw new IllegalArgumentException("Unhandled state: " + pLifecycleState);
		}

		return memoryEstimate;
	}

	@Override
	public void setScalingFactor(final float pAnchorScale, final float pTargetScaleFactor, final Rect pTargetViewport,
			final boolean pScaleEnded) {

		// The adjuster multiplies both the target and the anchor, so their ratio is unchanged.
		final float activeScalingFactor = pTargetScaleFactor * _scalingFactorAdjuster;
		_anchorScalingFactor = pAnchorScale * _scalingFactorAdjuster;
		_scaleActive = !pScaleEnded;

		//if renderer isViewportScalable
		if (_renderer.isViewportScalable()) {
			// Only checked for scalable renderers; the non-scalable branch accepts any value.
			if (activeScalingFactor <= 0) {
				throw new IllegalArgumentException("Scaling factor must be greater than 0");
			}

			if (activeScalingFactor != _scalingFactor) {
				_scalingFactor = activeScalingFactor;
				_renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
			}

			// A null target is stored as an empty rect but passed to the renderer as null.
			if (!_currentViewport.equals(pTargetViewport)) {
				if (pTargetViewport != null) {
					_currentViewport.set(pTargetViewport);
				} else {
					_currentViewport.setEmpty();
				}
				_renderer.setViewport(pTargetViewport);
			}

			// At the end of a gesture the old bitmap no longer matches the scale. Back at the
			// anchor the view stays blocked; otherwise it renders at once if the viewport overlaps
			// the view and the view is IN_VIEW.
			if (pScaleEnded) {
				cancelAndReset();

				//if our scale factor equals the anchorScalingFactor, add a visibility blocker
				if (_scalingFactor == _anchorScalingFactor) {
					_lifecycleDelegate.addVisibilityBlocker(this);
				} else {
					if (isRelativeRectInViewBounds(pTargetViewport)
							&& _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
						postLoadContent(true);
					}
				}
			}
		} else {
			_scalingFactor = activeScalingFactor;
			_renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
		}
	}

	/**
	 * This is called when the viewport has changed and when pinch/zoom is
	 * enabled
	 */
	@Override
	public void setViewportWhenScaled(final Rect pViewport, final boolean pIsUpdatingViewport) {
		if (_renderer.isViewportScalable()) {
			//if the current viewport does not match our viewport, or target viewport is different..
			if (!_currentViewport.equals(pViewport) || !pIsUpdatingViewport) {
				if (pViewport != null) {
					_currentViewport.set(pViewport);
				} else {
					_currentViewport.setEmpty();
				}

				// While a render is in flight the renderer's viewport is left alone; postBitmap
				// compares the result with _currentViewport and re-renders if it drifted.
				if (_future == null || _future.isDone()) {
					_renderer.setViewport(pViewport);

					if (!_scaleActive && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW
							&& isRelativeRectInViewBounds(pViewport)) {
						postLoadContent(!pIsUpdatingViewport);
					} else {
						cancelAndReset();
					}
				}
			}
		}
	}

	/**
	 * Always completes on the UI thread; calls from other threads re-post themselves. Takes
	 * ownership of pBitmap and releases any earlier posted bitmap it replaces.
	 */
	private void postBitmap(final RefCountedBitmap pBitmap) {
		if (!_threadUtils.isMainThread()) {
			_threadUtils.postOnUiThread(new Runnable() {

				@Override
				public void run() {
					postBitmap(pBitmap);
				}

			}, 0, false);
		} else {
			DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), hashCode());
			_isBitmapRendered = true;
			_future = null;

			// The same bitmap posted again only refreshes the ready state and must not be
			// released.
			if (_postedBitmap == pBitmap) {
				setReadyState(IContentLifecycle.ReadyState.FULL);
			} else if (pBitmap != null) {
				if (_postedBitmap != null) {
					_postedBitmap.release();
					_postedBitmap = null;
				}

				_postedBitmap = pBitmap;

				setReadyState(IContentLifecycle.ReadyState.FULL);
				//schedule onDraw using UiUtils compat methods
				UiUtils.postInvalidateWithCompatibility(this);

				// Check viewport (null or empty)
				final boolean renderVpInvalid = _renderer.getViewport() == null || _renderer.getViewport().isEmpty();
				final boolean currentVpInvalid = _currentViewport == null || _currentViewport.isEmpty();

				// Re-render if the posted bitmap's viewport is off from the current one
				if (_renderer.isViewportScalable() && !renderVpInvalid && !currentVpInvalid
						&& !equalRectWithinThreshold(_currentViewport, pBitmap.getViewport())) {
					_renderer.setViewport(_currentViewport);
					postLoadContent(false);
				}
			}
		}
	}

	/**
	 * Rect is relative to this view; it counts when it is non-empty and overlaps the view by at
	 * least one pixel.
	 */
	protected boolean isRelativeRectInViewBounds(final Rect pRelativeRect) {
		if (pRelativeRect == null || pRelativeRect.isEmpty() || pRelativeRect.right <= 0 || pRelativeRect.bottom <= 0
				|| pRelativeRect.left >= getWidth() || pRelativeRect.top >= getHeight()) {
			return false;
		}

		return true;
	}

	/**
	 * Released the loading bitmap and stops the loading process.
	 */
	private void cancelAndReset() {
		_isBitmapRendered = false;
		setReadyState(IContentLifecycle.ReadyState.NONE);

		if (_future != null) {
			_future.cancel(true);
			_future = null;
		}

		_renderer.cancel();

		if (_postedBitmap != null) {
			_postedBitmap.release();
			_postedBitmap = null;
		}

		if (_canvasBitmap != null) {
			_canvasBitmap.release();
			_canvasBitmap = null;
			setBackgroundColor(Color.TRANSPARENT);

			// force a redraw
			if (getVisibility() == View.VISIBLE) {
				setVisibility(View.INVISIBLE);
				setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Cancels loading, releases the bitmaps and unloads the renderer.
	 */
	private void unloadInternal() {
		cancelAndReset();
		_renderer.unload();
	}

	private void setReadyState(final IContentLifecycle.ReadyState pReadyState) {
		_lifecycleDelegate.setReadyState(pReadyState);
		if (pReadyState == IContentLifecycle.ReadyState.FULL) {
			_lifecycleDelegate.removeVisibilityBlocker(this);
		} else {
			_lifecycleDelegate.addVisibilityBlocker(this);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " - " + _asset.uri;
	}

	/**
	 * True when left, top, width and height each differ by less than 3 px. For example
	 * (0,0,100,100) and (2,1,102,100) match.
	 */
	private boolean equalRectWithinThreshold(final Rect pRect, final Rect pRect2) {
		return Math.abs(pRect.left - pRect2.left) < 3 && Math.abs(pRect.top - pRect2.top) < 3
				&& Math.abs(pRect.width() - pRect2.width()) < 3 && Math.abs(pRect.height() - pRect2.height()) < 3;
	}

	@Override
	public void onDraw(final Canvas pCanvas) {

		// Ownership moves from the posted slot to the canvas slot; the previous canvas bitmap is
		// released here.
		if (_postedBitmap != null) {
			if (_canvasBitmap != null) {
				_canvasBitmap.release();
				_canvasBitmap = null;
			}

			_canvasBitmap = _postedBitmap;
			_postedBitmap = null;
		}

		if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
			// TODO viewport may EXCEED view bounds, this enforces BB to reduce
			// image precision. NOT ideal
			// If the renderer can scale, and the received ref bitmap has a
			// viewport... take viewport path
			if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null) {
				// Exact float match. A bitmap rendered at another scale is not stretched; the view
				// draws nothing instead.
				if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
					// onDraw into the asset rect which should always be <= view rect
					pCanvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getViewport(), null);
					DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s",
							_canvasBitmap.getViewport(), _asset.uri);

				} else {
					pCanvas.drawColor(Color.TRANSPARENT);
					DpsLog.v(DpsLogCategory.FOLIO_VIEW,
							"AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s",
							_asset.uri);
				}
			} else {
				final int viewWidth = getWidth();
				final int viewHeight = getHeight();

				// draws from original asset bitmap into view size
				_canvasBitmapRect.set(0, 0, viewWidth, viewHeight);
				pCanvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
				DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s",
						_canvasBitmapRect, _asset.uri);
			}
		} else {
			pCanvas.drawColor(Color.TRANSPARENT);
			DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s",
					_asset.uri);
		}
	}
}
