/*
 * Shows an HTML asset in a web view. The view scales content to fit, and a lifecycle delegate
 * comes from the injected factory. At construction the view places a visibility blocker on its own
 * delegate. Callers can attach an analytics tracker: invalidate reports the content height once,
 * and every scroll reports the vertical offset. Anchor navigation is done with JavaScript on the
 * UI thread.
 */
package com.elretor.zombie.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.elretor.zombie.analytics.AnalyticsFolioController;
import com.elretor.zombie.content.delegates.ContentLifecycleDelegateFactory;
import com.elretor.zombie.foliomodel.Asset;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ActivityLifecycleService;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.concurrent.CalledFromWrongThreadException;
import com.elretor.zombie.utils.concurrent.ThreadUtils;
import com.elretor.zombie.webview.DpsAbstractWebView;

import org.json.JSONObject;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent {

    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    @Inject
    ThreadUtils _threadUtils;

    private final Asset _asset;
    private final LoadPriority.ContentType _contentType;
    private AnalyticsFolioController _analyticsContentTracker;
    private boolean _shouldNotifyContentHeightChanges;

    public HtmlAssetView(Context context, Asset asset, LoadPriority.ContentType contentType, String initialNamedAnchor,
                         boolean readingApiEnabled, SignalFactory signalFactory,
                         ActivityLifecycleService activityLifecycleService) {
        super(context, "HTMLArticle", activityLifecycleService);
        // An asset and its size are both required; either being null throws before any state is
        // set.
        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        } else if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        _asset = asset;
        _contentType = contentType;

        _namedAnchor.set(initialNamedAnchor);
        _uri = _asset.uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        // Uses the injected factory, so it relies on injection having run by the time the
        // superclass constructor returns.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this,
                _contentType, signalFactory);

        // The view starts blocked with itself as key, and stays blocked until that key is removed.
        _lifecycleDelegate.addVisibilityBlocker(this);
        setReadingApiEnabled(readingApiEnabled);
    }

    @Override
    public void setViewportWhenScaled(Rect viewportRectRelativeToWindow, boolean willScale) {
        // viewports are ignored
    }

    @SuppressLint("NewApi")
    public void navToNamedAnchor(String namedAnchor) {
        // Must run on the UI thread; any other thread gets CalledFromWrongThreadException.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }
        // quote the anchor so it cannot break out of the JS string literal
        String js = "window.location.hash=" + JSONObject.quote(String.valueOf(namedAnchor)) + ";";
        // evaluateJavascript exists only from KitKat, so older versions use a javascript: URL. For
        // example, an anchor of intro gives window.location.hash="intro"; a null anchor becomes
        // the string "null".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadUrl("javascript:" + js);
        } else {
            evaluateJavascript(js, null);
        }
    }

    public void setAnalyticsContentTracker(AnalyticsFolioController analyticsContentTracker, boolean shouldNotifyContentHeightChanges) {
        _analyticsContentTracker = analyticsContentTracker;
        _shouldNotifyContentHeightChanges = shouldNotifyContentHeightChanges;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (_analyticsContentTracker != null && _shouldNotifyContentHeightChanges) {
            int contentHeightRelativeToCurrentScale = getContentHeight();
            int viewHeight = getHeight();
            if (contentHeightRelativeToCurrentScale > 0 && viewHeight > 0) {
                _shouldNotifyContentHeightChanges = false;
                _analyticsContentTracker.htmlContentHeightUpdated(contentHeightRelativeToCurrentScale, viewHeight);
            }
        }
    }

    @Override
    public void onScrollChanged(int currentHorizontalScroll, int currentVerticalScroll, int oldCurrentHorizontalScroll, int oldCurrentVerticalScroll) {
        // Every scroll change sends the new vertical offset while a tracker is attached.
        super.onScrollChanged(currentHorizontalScroll, currentVerticalScroll, oldCurrentHorizontalScroll, oldCurrentVerticalScroll);
        if (_analyticsContentTracker != null) {
            _analyticsContentTracker.markPageViewedForHtmlContent(currentVerticalScroll);
        }
    }

    public void detachAnalyticsContentTracker() {
        // Also clears the height flag, so re-attaching a tracker decides afresh whether to report
        // height.
        _analyticsContentTracker = null;
        _shouldNotifyContentHeightChanges = false;
    }
}
