/*
 * Turns folio overlay model objects into the views that display them, choosing the view class by
 * the overlay's runtime type and handing each view the shared services it needs. contentForOverlay
 * is the entry point. Image overlays may be wrapped in a crossfade view that layers a thumbnail,
 * the main rendering and a PDF viewport background. Hyperlink overlays are rebuilt as button
 * overlays before being rendered. Multi-state views receive this factory so they can call back
 * into createStateView for their states. All services arrive through field injection, so an
 * instance is only usable after the injector has filled them.
 */
package com.elretor.zombie.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.analytics.overlays.OverlayTracker;
import com.elretor.zombie.content.LoadPriority;
import com.elretor.zombie.content.MediaPlaybackManager;
import com.elretor.zombie.content.RendererFactory;
import com.elretor.zombie.content.overlays.binding.OverlayBindingActionService;
import com.elretor.zombie.content.overlays.web.WebOverlayView;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Asset;
import com.elretor.zombie.foliomodel.AudioOverlay;
import com.elretor.zombie.foliomodel.ButtonOverlay;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.HyperlinkOverlay;
import com.elretor.zombie.foliomodel.ImageOverlay;
import com.elretor.zombie.foliomodel.ImagePanOverlay;
import com.elretor.zombie.foliomodel.ImageSequenceOverlay;
import com.elretor.zombie.foliomodel.MultiStateOverlay;
import com.elretor.zombie.foliomodel.OnEventOverlayBinding;
import com.elretor.zombie.foliomodel.OpenLinkAction;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.foliomodel.PdfAsset;
import com.elretor.zombie.foliomodel.RasterAsset;
import com.elretor.zombie.foliomodel.ScrollableFrameOverlay;
import com.elretor.zombie.foliomodel.VideoOverlay;
import com.elretor.zombie.foliomodel.WebviewOverlay;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.folioview.model.VideoOverlayViewModel;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.pdf.PdfManager;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ActivityLifecycleService;
import com.elretor.zombie.utils.BitmapUtils;
import com.elretor.zombie.utils.MediaUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OverlayFactory {

    /**
     * These fields are null in an instance made with new OverlayFactory() until the injector's
     * injectMembers assigns them. They are package-private so the injector in the same package can
     * set them directly.
     */
    @Inject RendererFactory _rendererFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject PdfManager _pdfManager;
    @Inject FolioViewModel _folioViewModel;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject OverlayBindingActionService _bindingService;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject MediaUtils _mediaUtils;

    public IOverlayView contentForOverlay(Context context, Article article,
                                          Overlay overlay, IOverlayDataStore store, Orientation orientation) {
        // Branches are tested in this order, so an overlay matching more than one instanceof test
        // takes the first matching branch. Any type not listed falls through to null, which
        // callers must handle.
        if (overlay instanceof ImageOverlay) {
            return contentForImageOverlay(context, article, (ImageOverlay)overlay, orientation);
        } else if (overlay instanceof HyperlinkOverlay) {
            return contentForHyperlinkOverlay(context, article, (HyperlinkOverlay)overlay, store, orientation);
        } else if (overlay instanceof MultiStateOverlay) {
            return contentForContainerOverlay(context, article, (MultiStateOverlay)overlay, store, orientation);
        } else if (overlay instanceof ButtonOverlay) {
            return contentForButtonOverlay(context, article, (ButtonOverlay)overlay, store, orientation);
        } else if (overlay instanceof WebviewOverlay) {
            return new WebOverlayView(context, article, (WebviewOverlay)overlay, store,
                    _activityLifecycleService, _signalFactory);
        } else if (overlay instanceof VideoOverlay) {
            // Video views are built from the view model that FolioViewModel keeps for this overlay
            // and article, not from the overlay itself; the cast requires that model to be a
            // VideoOverlayViewModel.
            VideoOverlayViewModel viewModel = (VideoOverlayViewModel)_folioViewModel.getOverlay(overlay, article);
            return new VideoOverlayView(context, article, viewModel, orientation, _bindingService,
                    _activityLifecycleService, _signalFactory);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            return new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay)overlay,
                    orientation, _signalFactory);
        } else if (overlay instanceof ImageSequenceOverlay) {
            return new ImageSequenceOverlayView(article, (ImageSequenceOverlay)overlay, context,
                    orientation, _bitmapUtils, _activityLifecycleService);
        } else if (overlay instanceof ImagePanOverlay) {
            return new ImagePanOverlayView(context, article, (ImagePanOverlay)overlay, orientation, _signalFactory);
        } else if (overlay instanceof AudioOverlay) {
            return new AudioOverlayView(context, article, (AudioOverlay)overlay, orientation,
                    _bindingService, _executor, _activityLifecycleService, _threadUtils, _mediaUtils,
                    _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory);
        } else {
            // Also the result for a null overlay, since instanceof is false for null.
            return null;
        }
    }

    // INTERNAL

    private IOverlayView contentForImageOverlay(Context context, Article article,
                                                ImageOverlay overlay, Orientation orientation) {
        // get asset info
        Asset asset;
        Asset pdfThumbnail;
        // Any orientation other than PORTRAIT, not only LANDSCAPE, selects the landscape asset and
        // thumbnail.
        if (orientation == Orientation.PORTRAIT) {
            asset = overlay.portraitAsset;
            pdfThumbnail = overlay.portraitPdfThumbnail;
        } else {
            asset = overlay.landscapeAsset;
            pdfThumbnail = overlay.landscapePdfThumbnail;
        }

        IOverlayView overlayView = null;
        // With no asset for the current orientation, only a warning is logged and null is
        // returned, even if a thumbnail exists.
        if (asset == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", orientation);
        } else {
            final boolean isPdf = asset instanceof PdfAsset;

            // When the main asset is a PDF, the thumbnail view uses the thumbnail's own renderer;
            // otherwise it uses the main asset's renderer. It is loaded under the
            // OVERLAY_BACKGROUND content type rather than OVERLAY.
            ImageOverlayView thumbnailOverlayView = null;
            if (pdfThumbnail != null) {
                // Create a placeholder thumbnail overlay view if it exists
                thumbnailOverlayView = new ImageOverlayView(
                        context,
                        article,
                        overlay,
                        pdfThumbnail,
                        orientation,
                        isPdf ? _rendererFactory.rendererForAsset(article, pdfThumbnail) : _rendererFactory.rendererForAsset(article, asset),
                        LoadPriority.ContentType.OVERLAY_BACKGROUND,
                        _signalFactory,
                        !isPdf);
            }

            // For the main view, a PDF asset gets a PDF renderer whose last flag is false and any
            // other asset gets the generic renderer. The final argument is true only for non-PDF
            // assets.
            overlayView = new ImageOverlayView(
                    context,
                    article,
                    overlay,
                    asset,
                    orientation,
                    isPdf ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, false) :
                            _rendererFactory.rendererForAsset(article, asset),
                    LoadPriority.ContentType.OVERLAY,
                    _signalFactory,
                    !isPdf);


            ImageOverlayView viewportBgOverlayView = null;
            // Only PDF assets get this third view: a second rendering of the same asset, loaded as
            // OVERLAY_VIEWPORT, whose renderer differs from the main one only in the last flag.
            // Its final argument is always false here because isPdf is true.
            if (isPdf) {
                viewportBgOverlayView = new ImageOverlayView(
                        context,
                        article,
                        overlay,
                        asset,
                        orientation,
                        _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, true),
                        LoadPriority.ContentType.OVERLAY_VIEWPORT,
                        _signalFactory,
                        !isPdf);
            }

            // A raster asset with no thumbnail stays a plain ImageOverlayView. A raster asset with
            // a thumbnail is wrapped together with the thumbnail and a null viewport view. A PDF
            // asset is always wrapped, with or without a thumbnail, because the viewport view
            // exists. The wrapper replaces overlayView, so callers receive the crossfade view.
            if (viewportBgOverlayView != null || thumbnailOverlayView != null) {
                overlayView = new CrossfadeOverlayView(context,
                        LoadPriority.ContentType.OVERLAY,
                        thumbnailOverlayView,
                        overlayView,
                        viewportBgOverlayView,
                        _signalFactory,
                        article,
                        overlay,
                        -1);
            }

            // Set on whichever view is returned, which is the crossfade wrapper when one was made,
            // not the inner main view.
            if (overlay.contentDescriptionForAutomation != null) {
                overlayView.getView().setContentDescription(overlay.contentDescriptionForAutomation);
            }
        }

        return overlayView;
    }

    private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article,
                                 HyperlinkOverlay overlay, IOverlayDataStore store, Orientation orientation) {
        // get bounds info
        Rect bounds;
        // Only the current orientation's bounds decide whether a view is made, so a hyperlink with
        // landscape bounds but no portrait bounds yields null when shown in portrait.
        if (orientation == Orientation.PORTRAIT) {
            bounds = overlay.portraitBounds;
        } else {
            bounds = overlay.landscapeBounds;
        }

        if (bounds == null) {
            return null;
        } else {
            // The hyperlink is rebuilt as a button overlay with the same id and the bounds of both
            // orientations, so it goes through the ordinary button view path.
            ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
            buttonOverlay.portraitBounds = overlay.portraitBounds;
            buttonOverlay.landscapeBounds = overlay.landscapeBounds;
            buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;

            // A single click binding carries an OpenLinkAction built from the hyperlink's URI,
            // navigation-confirmation flag and open-in-application flag.
            OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            binding.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
            buttonOverlay.bindings.add(binding);

            if (overlay.upStateAssetUri != null) {
                // The asset size comes from the current orientation's bounds, and the same asset
                // is used for both orientations. For bounds of 200 by 50 pixels, the asset is
                // declared as 200 by 50 in portrait and in landscape alike.
                RasterAsset asset = new RasterAsset(overlay.upStateAssetUri,
                        new Dimension(bounds.width(), bounds.height()));

                buttonOverlay.portraitNormalAsset = asset;
                buttonOverlay.landscapeNormalAsset = asset;
            }

            if (overlay.downStateAssetUri != null) {
                RasterAsset asset = new RasterAsset(overlay.downStateAssetUri,
                        new Dimension(bounds.width(), bounds.height()));

                buttonOverlay.portraitDownAsset = asset;
                buttonOverlay.landscapeDownAsset = asset;
            }

            // Uses the same construction path as an authored button, with the synthetic overlay's
            // assets and click binding.
            ButtonOverlayView view = contentForButtonOverlay(context, article, buttonOverlay, store, orientation);

            // turn off tracking for this view, do not report it in this case
            view.getTracker().setOwnTrackingEnabled(false);
            return view;
        }
    }

    private ButtonOverlayView contentForButtonOverlay(Context context,
                                          Article article, ButtonOverlay overlay, IOverlayDataStore store, Orientation orientation) {
        return new ButtonOverlayView(article, overlay, store, context, orientation, _bindingService, _rendererFactory,
                _signalFactory, _threadUtils, _bitmapUtils);
    }

    private MultiStateOverlayView contentForContainerOverlay(Context context, Article article,
                               MultiStateOverlay overlay, IOverlayDataStore store, Orientation orientation) {
        // Passes this factory so the multi-state view can create its state views through
        // createStateView, together with a new slideshow task factory for each view.
        return new MultiStateOverlayView(article, overlay, store, context,
                orientation, this, _activityLifecycleService, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory,
                _threadUtils, _bindingService);
    }

    /**
     * Called back by multi-state views for each state; it passes this factory on again and hands
     * the caller's tracker through unchanged.
     */
    StateView createStateView(Context context, Article article, final MultiStateOverlay.State state,
                              IOverlayDataStore store, Orientation orientation, OverlayTracker tracker) {
        return new StateView(context, article, state, store, orientation, this, _folioViewUtils,
                _threadUtils, tracker, _signalFactory);
    }

    RemoteViews getViewForAudioNotification() {
        // Builds the notification layout from the application context's package name rather than
        // from a caller's context, so no context argument is needed.
        final Context context = MainApplication.getAppContext();
        return new RemoteViews(context.getPackageName(), R.layout.audio_overlay_notification);
    }

    NotificationCompat.Builder getBuilderForAudioNotification(Context context) {
        // Returns a new builder on every call; nothing is cached or configured here.
        return new NotificationCompat.Builder(context);
    }

}
