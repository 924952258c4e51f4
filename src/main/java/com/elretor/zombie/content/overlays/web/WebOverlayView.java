/*
 * A web-view overlay inside an article that shows a folio WebviewOverlay and scales with the
 * article zoom. The constructor copies the overlay's URI, fit, background and interaction settings
 * into inherited web-view state. It also creates an analytics tracker and builds a lifecycle
 * delegate from the injected factory. unloadContent stops the tracker after the superclass
 * unloads. setScalingFactor magnifies the content by zoom divided by base. It also shrinks the
 * layout size by the same factor, so the view's on-screen footprint stays the same while its
 * content grows. Scroll calls are dropped while the shared gesture detector reports a scale in
 * progress.
 */
package com.elretor.zombie.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import com.elretor.zombie.analytics.overlays.ITrackableOverlay;
import com.elretor.zombie.analytics.overlays.OverlayTracker;
import com.elretor.zombie.content.IScalableContent;
import com.elretor.zombie.content.delegates.ContentLifecycleDelegateFactory;
import com.elretor.zombie.content.overlays.IOverlayDataStore;
import com.elretor.zombie.content.overlays.IOverlayView;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.foliomodel.WebviewOverlay;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ActivityLifecycleService;
import com.elretor.zombie.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView
{
    private final OverlayTracker _tracker;

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    private final WebviewOverlay _overlay;
    private final Article _article;
    private float _localScalingFactor;
    private int _origHeight;
    private int _origWidth;

    public WebOverlayView(Context context, Article article, WebviewOverlay overlay, IOverlayDataStore dataStore,
            ActivityLifecycleService activityLifecycleService, SignalFactory sharedSignalFactory)
    {
        // The overlay id becomes the web view's identifier in the superclass.
        super(context, overlay.id, activityLifecycleService);

        _tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);

        _overlay = overlay;
        _article = article;

        // _uri and the three flags below are not declared here; they are inherited state the
        // superclass reads when it loads the page.
        _uri = _overlay.uri;
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;

        // Apply accessibility content description
        if (_overlay.contentDescriptionForAutomation != null)
        {
            this.setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // The delegate gets the overlay's autostart flag and delay, plus the superclass's
        // background executor and the shared signal factory.
        _lifecycleDelegate = this._contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this,
                overlay.autoStart, overlay.autoStartDelay, _backgroundExecutor, activityLifecycleService,
                sharedSignalFactory);
        _lifecycleDelegate.addVisibilityBlocker(this);

        // The reading API is switched on only for overlays marked as trusted content.
        this.setReadingApiEnabled(_overlay.isTrustedContent);

        // Pivoting at the top-left makes setScaleX/setScaleY grow the view rightward and downward
        // from its layout origin. That matches the layout-size change in setScalingFactor.
        this.setPivotX(0);
        this.setPivotY(0);
    }

    public WebviewOverlay getFolioOverlay()
    {
        return this._overlay;
    }

    @Override
    public OverlayTracker getTracker()
    {
        return this._tracker;
    }

    @Override
    public void unloadContent()
    {
        super.unloadContent();

        // Tracking stops only after the superclass has finished unloading.
        _tracker.trackStop();
    }

    @Override
    public Overlay getData()
    {
        // Returns the same object as getFolioOverlay, typed as the base Overlay.
        return this._overlay;
    }

    @Override
    public Article getArticle()
    {
        return this._article;
    }

    // Scrolling is ignored while a scale gesture is in progress.
    @Override
    public void scrollBy(int aX, int aY)
    {
        if (!this._centralGestureDetector.isScaling())
        {
            super.scrollBy(aX, aY);
        }
    }

    // Scrolling is ignored while a scale gesture is in progress.
    @Override
    public void scrollTo(int aX, int aY)
    {
        if (!this._centralGestureDetector.isScaling())
        {
            super.scrollTo(aX, aY);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect visibleContentBoundsInDips, boolean shouldAnimate)
    {
    }

    @Override
    public void setScalingFactor(float baseFactor, float newZoomFactor, Rect newTranslation,
                                 boolean shouldAnimate)
    {
        super.setScalingFactor(baseFactor, newZoomFactor, newTranslation, shouldAnimate);

        final float oldLocalFactor = this._localScalingFactor;
        // Example: base 2 and zoom 3 give 1.5. The field starts at 0, so the first call with a
        // non-zero ratio always applies the scale.
        this._localScalingFactor = newZoomFactor / baseFactor;

        // An exact float comparison skips the work when the ratio has not changed.
        if (Float.compare(this._localScalingFactor, oldLocalFactor) != 0)
        {
            this.setScaleX(this._localScalingFactor);
            this.setScaleY(this._localScalingFactor);

            if (this.getLayoutParams() != null)
            {
                // The original size is read from the layout params the first time they exist. It
                // is read again on later calls only while the stored value is below 1.
                if (this._origHeight < 1)
                {
                    this._origHeight = this.getLayoutParams().height;
                }
                if (this._origWidth < 1)
                {
                    this._origWidth = this.getLayoutParams().width;
                }

                // Example: an original height of 600 with factor 1.5 gives a layout height of 400.
                // scaleY 1.5 then draws that at 600, so the footprint is unchanged.
                this.getLayoutParams().height = Math.round(((float) this._origHeight) / this._localScalingFactor);
                this.getLayoutParams().width = Math.round(((float) this._origWidth) / this._localScalingFactor);
            }
        }
    }
}
