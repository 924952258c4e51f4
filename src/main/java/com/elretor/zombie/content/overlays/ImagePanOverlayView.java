package com.elretor.zombie.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.content.AssetView;
import com.elretor.zombie.content.CrossfadeView;
import com.elretor.zombie.content.IContent;
import com.elretor.zombie.content.LoadPriority;
import com.elretor.zombie.content.RendererFactory;
import com.elretor.zombie.content.delegates.ContentLifecycleDelegate;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.foliomodel.Asset;
import com.elretor.zombie.foliomodel.ImagePanOverlay;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.foliomodel.PdfAsset;
import com.elretor.zombie.foliomodel.RasterAsset;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.folioview.view.ScrollView2D;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * A type of overlay which involves panning/zooming a high-resolution image for up-close inspection.
 */
public class ImagePanOverlayView implements IOverlayView {
    final private ImagePanOverlay _overlay;
    final private Article _article;

    final private IContent _contentView;
    final private boolean _scalingEnabled;
    final private int _initialScrollX;
    final private int _initialScrollY;

    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject RendererFactory _rendererFactory;

    final private ScrollView2D _scrollView;
    final private ContentLifecycleDelegate _lifecycleDelegate;


    /**
     * Constructs an ImagePanOverlayView using the specified context and overlay
     * representation. All other fields are retrieved from the dependency injection framework.
     *
     * @param context the current context.
     * @param article the article that the overlay is data  of.
     * @param overlay the overlay representation to initialize the view with.
     * @param orientation the orientation of the overlay.
     * @throws java.lang.IllegalArgumentException if context, article, overlay or orientation is null
     */
    public ImagePanOverlayView(Context context, Article article, ImagePanOverlay overlay, Orientation orientation, SignalFactory signalFactory) {
        if ( context == null ||  article == null || overlay == null || orientation == null ) {
            throw new IllegalArgumentException( "Context, article, overlay, and orientation must not be null" );
        }
        // Injection must happen before the renderer, view and utility factories are used below.
        MainApplication.getApplication().getApplicationGraph().inject( this );

        // Cache the arguments
        _article = article;
        _overlay = overlay;

        // Retrieve the proper asset and initial viewport for the given orientation
        Asset asset;
        Rect initialViewport;
        if ( orientation == Orientation.LANDSCAPE ) {
            asset = _overlay.landscapeAsset;
            // When no initial viewport is given, the whole asset is used, so the initial scale
            // falls back to the overlay minimum.
            initialViewport = _overlay.landscapeInitialViewport != null
                    ? _overlay.landscapeInitialViewport
                    : new Rect(0, 0, asset.size.width, asset.size.height);
        } else if ( orientation == Orientation.PORTRAIT ) {
            asset = _overlay.portraitAsset;
            initialViewport = _overlay.portraitInitialViewport != null
                    ? _overlay.portraitInitialViewport
                    : new Rect(0, 0, asset.size.width, asset.size.height);
        } else {
            // Only LANDSCAPE and PORTRAIT are handled. Any other value fails before the asset is
            // read.
            throw new IllegalArgumentException("Unexpected orientation: " + orientation);
        }

        // Construct a view for the asset
        if ( asset instanceof RasterAsset ) {
            // A raster asset is shown directly. A PDF asset instead gets a downsampled view plus a
            // viewport-quality render, crossfaded over 200 ms.
            _contentView = new AssetView( context, asset, _rendererFactory.rendererForAsset( article, asset ),
                    LoadPriority.ContentType.OVERLAY, signalFactory );
        } else if ( asset instanceof PdfAsset ) {
            IContent downsampledView = new AssetView( context, asset, _rendererFactory.rendererForAsset( article, asset ),
                    LoadPriority.ContentType.OVERLAY, signalFactory );

            IContent viewportView = new AssetView( context, asset, _rendererFactory.rendererForPdfAsset( article, (PdfAsset)asset, true, true ),
                    LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory );

            _contentView = new CrossfadeView( context, LoadPriority.ContentType.OVERLAY, null, downsampledView, viewportView, signalFactory, 200 );
        } else {
            throw new IllegalArgumentException( "Unhandled asset type " + asset );
        }

        // Construct the lifecycle delegate that forwards lifecycle events to the content view
        _lifecycleDelegate = new OverlayLifecycleDelegate( this, null, signalFactory ) {

            @Override
            public void onInView() {
                super.onInView();
                // The base handler runs before each event is forwarded to the content view, so the
                // overlay's own state updates first.
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int page, WindowLocation loc) {
                super.onNear(page, loc);
                _contentView.getLifecycleDelegate().onNear(page, loc);
            }

            @Override
            public void onFar(int page, WindowLocation loc) {
                super.onFar(page, loc);
                _contentView.getLifecycleDelegate().onFar(page, loc);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
            }

            @Override
            public void onUnfocus() {
                // Losing focus always hides the content and resets zoom and scroll, so the overlay
                // is back in its initial state on return.
                super.onUnfocus();

                // Ensure that the overlay is disabled when unfocused
                setOverlayEnabled( false );
            }

            @Override
            public ReadyState getReadyState() {
                // The overlay always reports itself fully ready, whatever the load state of the
                // content view.
                return ReadyState.FULL;
            }
        };

        // Create the scrollview in which the asset will be rendered
        _scrollView = _viewFactory.createScrollView( context );
        _scrollView.setContentDescription( _overlay.contentDescriptionForAutomation );

        // Compute the scale limits by comparing the size of the view with the size of the overlay and asset
        Rect viewportForCurrentOrientation = _folioViewUtils.getCurrentOverlayBounds( _overlay, orientation );
        float viewportWidth = viewportForCurrentOrientation.width();
        float viewportHeight = viewportForCurrentOrientation.height();
        float overlayWidth = asset.size.width;
        float overlayHeight = asset.size.height;

        // This is the content size in units of the viewport size. For example, a 2048-wide asset
        // in a 1024-wide overlay gives 2.0. A zero-width or zero-height overlay would give
        // infinity or NaN here.
        float normalizedOverlayContentWidth = overlayWidth / viewportWidth;
        float normalizedOverlayContentHeight = overlayHeight / viewportHeight;
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE,
                viewportForCurrentOrientation.width(), normalizedOverlayContentWidth,
                viewportForCurrentOrientation.height(), normalizedOverlayContentHeight);

        // Put a minimum limit on the scale so that we stretch out the asset to at least the bounds of the overlay
        float minimumScaleForOverlay = Math.max(
                viewportWidth / overlayWidth,
                viewportHeight / overlayHeight
        );
        // Capping at 1 means an asset smaller than the overlay in both dimensions is never shrunk.
        // For example, a 2048x1536 asset in a 1024x768 overlay gives max(0.5, 0.5) = 0.5, while a
        // 512x384 asset gives 2, capped to 1.
        minimumScaleForOverlay = Math.min(minimumScaleForOverlay, 1.0f);

        // The initial viewport may be smaller than the overlay's viewport.  Put a minimum limit on the scale so
        // that we stretch out the asset to at least the bounds of the initial viewport maintaining the aspect ratio
        float maximumScaleForAsset = Math.max( Math.max(
            viewportWidth / initialViewport.width(),
            viewportHeight / initialViewport.height()
        ), minimumScaleForOverlay );
        maximumScaleForAsset = Math.min(maximumScaleForAsset, 1.0f);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                asset.size.width, asset.size.height
        );

        _scrollView.addView( _contentView.getView(), 0, layoutParams );

        // Scaling is only enabled when the asset is larger than the overlay
        _scalingEnabled = minimumScaleForOverlay != 1.0f;
        _scrollView.setScalingEnabled( _scalingEnabled );
        _scrollView.setScalingLimits( minimumScaleForOverlay, 1.0f, maximumScaleForAsset, true );
        // Double tap is used by the gesture listener to leave overlay mode, so the scroll view's
        // own double-tap zoom is switched off.
        _scrollView.setDoubletapEnabled( false );

        // Calculate the initial scroll position from the initial viewport and the overlay's anchor point
        int initialScrollX = (int) (initialViewport.left + viewportWidth * _overlay.anchorPoint.x * ( maximumScaleForAsset - 1.0f ));
        int initialScrollY = (int) (initialViewport.top + viewportHeight * _overlay.anchorPoint.y * ( maximumScaleForAsset - 1.0f ));
        _initialScrollX = initialScrollX;
        _initialScrollY = initialScrollY;

        // The scrollbars are not shown
        _scrollView.setVerticalScrollBarEnabled( false );
        _scrollView.setHorizontalScrollBarEnabled( false );

        _scrollView.setGestureListener( new ScrollView2D.ScrollView2DGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // Enter overlay mode if the scrollview's content is hidden
                if ( _scrollView.getContentView().getVisibility() == View.INVISIBLE ) {
                    setOverlayEnabled(true);

                    return true;
                }

                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Exit overlay mode if the scrollview's content is visible
                if ( _scrollView.getContentView().getVisibility() == View.VISIBLE ) {
                    setOverlayEnabled(false);

                    return true;
                }

                return false;
            }
        } );

        // Initially the underlying asset should be hidden
        setOverlayEnabled( false );
    }

    private void setOverlayEnabled( boolean enabled ) {
        if ( enabled ) {
            // In overlay mode the asset is shown and can be scrolled and scaled
            _scrollView.getContentView().setVisibility( View.VISIBLE );
            _scrollView.setScrollingEnabled( true );
            // This restores the scaling choice from construction, so a zoom-disabled asset stays
            // unzoomable in overlay mode.
            _scrollView.setScalingEnabled( _scalingEnabled );
        } else {
            // The overlay is hidden and the underlying asset is reset back to its initial state
            _scrollView.getContentView().setVisibility( View.INVISIBLE );
            _scrollView.setScrollingEnabled( false );
            _scrollView.setScalingEnabled( false );
            // Scale is reset and any running animation is finished before scrolling, so the
            // initial offsets apply at the default scale.
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition( _initialScrollX, _initialScrollY );
        }
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return _contentView.setLayerType( layerType );
    }

    @Override
    public int getMemoryEstimate( IContentLifecycle.LifecycleState forState  ) {
        return _contentView.getMemoryEstimate( forState );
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
