/*
 * Abstract WebView that shows one piece of folio content and decides, gesture by gesture, whether
 * touches go to the page or to a shared central gesture detector used for folio navigation. The
 * constructor injects dependencies before initViews configures settings, JavaScript bridges and
 * clients. loadContent and unloadContent form a load cycle that adds and removes activity
 * pause/resume handlers and moves the lifecycle delegate's ready state between FULL and NONE.
 * onTouchEvent stores copies of down and up events, flags the central detector as owning the
 * pointer, and passes each event to routeEvent, which picks central or WebView handling. On API 15
 * events are also cached until JavaScript answers through setDownReturned, with a count-based or
 * timed fallback.
 */
package com.elretor.zombie.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.content.IContent;
import com.elretor.zombie.content.IScalableContent;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.folioview.FolioActivity;
import com.elretor.zombie.folioview.gesture.FolioViewGestureDetector;
import com.elretor.zombie.folioview.gesture.FolioViewGestureListener;
import com.elretor.zombie.folioview.gesture.HasOnDoubleTapListener;
import com.elretor.zombie.folioview.gesture.HasOnGestureListener;
import com.elretor.zombie.folioview.gesture.OnGestureListener;
import com.elretor.zombie.folioview.gesture.VisibilityOverrider;
import com.elretor.zombie.jsapi.JsApiMediator;
import com.elretor.zombie.jsapi.ReadingApiMediator;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ActivityLifecycleService;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.UriUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.web.DpsWebChromeClient;
import com.elretor.zombie.web.WebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Implements the content, scaling, gesture-listener and visibility-override interfaces the folio
 * viewer uses; getView returns the view itself.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView implements IContent, IScalableContent,
        HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {
    /**
     * Direction the view itself last moved on screen during a central gesture, not the direction
     * of the finger.
     */
    private enum Direction {
        NONE, LEFT, RIGHT,
    }

    /**
     * Tracks the view's on-screen x across one gesture: offsetXPos is where the view sat at the
     * down, prevXPos where it sat at the previous move. routeEvent watches for the view crossing
     * back over offsetXPos.
     */
    private class GestureMotionState {
        public int offsetXPos = 0;
        public int prevXPos = 0;
        public Direction direction = Direction.NONE;

        /**
         * Called from resetGestureState on each down; reads the current on-screen position into
         * the shared _viewLocation buffer so both x values start at the view's resting spot.
         */
        public void reset() {
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            direction = Direction.NONE;
        }
    }

    @Inject
    protected SignalFactory _signalFactory;
    @Inject
    protected FolioViewGestureDetector _centralGestureDetector;
    @Inject
    protected FolioViewGestureListener _centralGestureListener;
    @Inject
    protected BackgroundExecutor _backgroundExecutor;
    @Inject
    protected NetworkUtils _networkUtils;
    @Inject
    WebViewUtils _webViewUtils;
    /**
     * Supplies the activity paused/resumed signals; handlers are added in loadContent and removed
     * in unloadContent.
     */
    protected final ActivityLifecycleService _activityLifecycleService;
    /**
     * Created at the end of the constructor, after initViews, and returned by both
     * gesture-listener getters.
     */
    protected DpsWebViewGestureListener _localGestureListener = null;
    /**
     * Not assigned in this class; it must be set before onCreateInputConnection, loadContent,
     * unloadContent or makeVisible run, since they call it without a null check.
     */
    protected IContentLifecycle _lifecycleDelegate = null;
    /**
     * Read on the first loadContent of a cycle: when true the page loads in overview mode with a
     * wide viewport so it fits the view.
     */
    protected boolean _scaleContentToFit = true;
    /**
     * When true, loadContent clears the background colour and uses a software layer on API 15 and
     * on API 19+.
     */
    protected boolean _useTransparentBackground = false;
    /**
     * When false, onTouchEvent refuses every event and nothing is routed.
     */
    protected boolean _userInteractionEnabled = true;
    protected Uri _uri = null;
    /**
     * Fragment for the next load; loadContent takes it with getAndSet(null), so an anchor is
     * applied to one load only.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference(null);

    /**
     * Set once the URL has been requested in this cycle; cleared by forceNextReload and
     * unloadContent.
     */
    protected boolean _hasLoaded = false;
    /**
     * Set by onPageFinished and cleared by unloadContent; onTouchEvent routes nothing until it is
     * true.
     */
    protected boolean _loadCompleted = false;
    private float _latestX;
    private float _latestY;
    /**
     * Only FolioActivity pause/resume events are forwarded to the WebView's onResume/onPause;
     * signals from other activities are ignored.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                onResume();
            }
        }
    };
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                onPause();
            }
        }
    };
    //
    // Gesture Handling
    //
    private volatile boolean _downReturned;
    /**
     * Posted 100 ms after an up on API 15 while the target is still unknown. If JavaScript still
     * has not answered the down, the cached events go to the central detector so navigation still
     * works; setDownReturned removes the pending post.
     */
    private Runnable _replayToCentral = new Runnable() {
        public void run() {
            if (!DpsAbstractWebView.this._downReturned) {
                for (MotionEvent event : DpsAbstractWebView.this._motionEventCache) {
                    DpsLog.w(DpsLogCategory.WEBVIEW, "JavaScript is unable to process events, so now replaying events to viewer.");
                    DpsAbstractWebView.this._centralGestureDetector.onTouchEvent(event);
                }
            }
        }
    };
    /**
     * Cleared on each down in resetGestureState.
     */
    protected boolean _hasSentDownToWebView = false;
    /**
     * UNKNOWN after each down until a second pointer, the API 15 fallback or routeEvent picks a
     * target. Any target other than CENTRAL, including UNKNOWN, gets the WebView's own handling.
     */
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    /**
     * Copies made with MotionEvent.obtain. resetGestureState recycles the previous ones, and the
     * retrieve...ForConsumption methods hand them over and clear the field.
     */
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;
    /**
     * API 15 only: copies of events seen while JavaScript has not answered the down; cleared on
     * each down.
     */
    private List<MotionEvent> _motionEventCache = new ArrayList();
    /**
     * Counts the cached events; once it exceeds 3, onTouchEvent runs the fallback.
     */
    private int _numUnansweredEvents = 0;
    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    /**
     * Scratch buffer for getLocationOnScreen, shared by routeEvent and GestureMotionState.reset.
     */
    private final int[] _viewLocation = new int[2];

    /**
     * Injection must come first because initViews uses _webViewUtils. The application context must
     * be a MainApplication or the cast throws.
     */
    public DpsAbstractWebView(Context context, String folioHashCode, ActivityLifecycleService activityLifecycleService) {
        super(context);

        //
        // Inject dependencies
        //
        MainApplication app = (MainApplication) context.getApplicationContext();
        app.getApplicationGraph().inject(this);

        //
        // Save off the activity lifecycle service for use later
        //
        _activityLifecycleService = activityLifecycleService;

        //
        // Initialize
        //
        initViews(folioHashCode);

        //
        // Create the gesture listener for this web view
        //
        _localGestureListener = new DpsWebViewGestureListener(this);
    }

    /**
     * On API 19+, while the content is in view and the keyboard is accepting text, the layer type
     * is set to software and then hardware before the default input connection is created.
     */
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if ((Build.VERSION.SDK_INT >= 19)
                && (IContentLifecycle.LifecycleState.IN_VIEW == this._lifecycleDelegate.getLifecycleState())) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService("input_method");
            if ((imm != null) && (imm.isAcceptingText())) {
                DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", this._uri);
                setLayerType(1, null);
                setLayerType(2, null);
            }
        }
        return super.onCreateInputConnection(outAttrs);
    }

    /**
     * Returns true for every event it routes. Returns false when interaction is off, the page has
     * not finished loading, or a new down arrives while the central detector already owns a
     * pointer, so that event is left for other handlers.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (Build.VERSION.SDK_INT > 15) {
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }

        boolean drain = true;

        if ((this._userInteractionEnabled) && (this._loadCompleted)) {
            int action = event.getActionMasked();
            //
            // A new down while DPS is already handling a pointer is not consumed here.
            //

            if ((this._centralGestureDetector.isDpsHandlingPointer()) && (action == 0)) {
                drain = false;
            } else {
                //
                // A second finger going down hands the gesture to the WebView (most likely a zoom).
                //
                if (action == 5) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                    // On API 15 the WebView gets a cancel copy of the saved down and then the down
                    // itself, so its own handling restarts the two-finger gesture from that down.
                    if (Build.VERSION.SDK_INT == 15) {
                        MotionEvent cancelDownEvent = MotionEvent.obtain(this._latestDownEvent);
                        cancelDownEvent.setAction(3);
                        super.onTouchEvent(cancelDownEvent);
                        super.onTouchEvent(this._latestDownEvent);
                    }
                }
                // Update local gesture values and raw values for central gesture manager
                int[] localLocation = new int[2];
                getLocationOnScreen(localLocation);

                if (action == 0) {
                    // DPS handles the pointer for the rest of this gesture.
                    this._centralGestureDetector.setDpsHandlingPointer(true);
                    // Recycles the old down/up copies, stores a copy of this down, resets the
                    // target to UNKNOWN, clears the API 15 cache and counter, and records the
                    // view's on-screen x.
                    resetGestureState(event, localLocation);
                } else if (action == 1) {
                    // Release the pointer and keep the up event.
                    this._centralGestureDetector.setDpsHandlingPointer(false);
                    // A copy is kept because the event passed in belongs to the caller;
                    // retrieveLatestUpEventForConsumption hands it over.
                    setLatestUpEvent(MotionEvent.obtain(event));
                } else if (action == 3) {
                    // Release the pointer on cancel.
                    this._centralGestureDetector.setDpsHandlingPointer(false);
                }

                //
                // On Android 4.0.x (ICE CREAM SANDWICH), events are cached until JavaScript answers. When too many
                // go unanswered, the gesture goes to the WebView if it can scroll in the direction of motion, and
                // otherwise the cached events are replayed to the central gesture detector.
                //
                if (Build.VERSION.SDK_INT == 15) {
                    if (this.getGestureTarget() == GestureTarget.UNKNOWN) {
                        // Worked count: the down sets the counter to 0 and caching raises it to 1;
                        // the next three events raise it to 4. So the fifth event after an
                        // unanswered down triggers this branch.
                        if (this._numUnansweredEvents > 3) {
                            DpsLog.w(DpsLogCategory.WEBVIEW, "Too many unanswered events so cutting our losses to allow folio navigation.");
                            // Deltas are first cached position minus last, so a finger moving
                            // right gives a negative dX; for example, first x 100 and last x 160
                            // give dX = -60.
                            int dX = Math.round(this._motionEventCache.get(0).getX() - this._motionEventCache.get(this._motionEventCache.size() - 1).getX());
                            int dY = Math.round(this._motionEventCache.get(0).getY() - this._motionEventCache.get(this._motionEventCache.size() - 1).getY());
                            // If the page can scroll that way it takes the gesture. Otherwise the
                            // cache is replayed to the central detector, and the WebView gets a
                            // cancel built from the saved down so it drops its own gesture.
                            if (canWebViewScroll(dX, dY)) {
                                setGestureTarget(GestureTarget.WEBVIEW);
                            } else {
                                setGestureTarget(GestureTarget.CENTRAL);
                                for (MotionEvent cachedEvent : this._motionEventCache) {
                                    DpsLog.d(DpsLogCategory.WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].",
                                        new Object[]{
                                                Integer.valueOf(action),
                                                        Float.valueOf(cachedEvent.getRawX()),
                                                        Float.valueOf(cachedEvent.getRawY())
                                });

                                    this._centralGestureDetector.onTouchEvent(cachedEvent);
                                }
                                if (this._latestDownEvent != null) {
                                    MotionEvent cancelEvent = MotionEvent.obtain(this._latestDownEvent);
                                    cancelEvent.setAction(3);

                                    consumeTouchEvent(cancelEvent);
                                }
                            }
                        } else if (event.getActionMasked() == 1) {
                            // An up before the fallback gives JavaScript 100 ms to answer before
                            // _replayToCentral replays the cache.
                            postDelayed(this._replayToCentral, 100L);
                        }
                        if (!this._downReturned) {
                            this._numUnansweredEvents += 1;
                            this._motionEventCache.add(MotionEvent.obtain(event));
                        }
                    }
                }

                // Raw screen coordinates, exposed through getLatestX and getLatestY.
                this._latestX = event.getRawX();
                this._latestY = event.getRawY();

                DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", new Object[]{
                        Integer.valueOf(action),
                                Float.valueOf(event.getRawX()),
                                Float.valueOf(event.getRawY()),
                                this._gestureTarget
                });

                routeEvent(event);
            }
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", new Object[]{
                    Boolean.valueOf(this._userInteractionEnabled),
                            Boolean.valueOf(this._loadCompleted)
            });
            drain = false;
        }


        return drain;
    }

    /**
     * Both gesture getters return the same listener, which is created in the constructor.
     */
    public OnGestureListener getOnGestureListener() {
        return this._localGestureListener;
    }

    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return this._localGestureListener;
    }

    public View getView() {
        return this;
    }

    public IContentLifecycle getLifecycleDelegate() {
        return this._lifecycleDelegate;
    }

    /**
     * Accepts only the software (1) and hardware (2) layer types. Any other value, including none
     * (0), is ignored and returns false.
     */
    public boolean setLayerType(int layerType) {
        boolean validLayerType = (layerType == 1) || (layerType == 2);

        if (validLayerType) {
            super.setLayerType(layerType, null);
        }

        return validLayerType;
    }

    /**
     * Reports 0 for every lifecycle state.
     */
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        return 0;
    }

    public boolean actingVisible() {
        return true;
    }

    public void setScalingFactor(float scalingFactorX, float scalingFactorY,
                                 Rect translationsToApply, boolean ignoreLogicalDimensions) {
        // Only acts on API 15 with unequal x and y factors, switching to a software layer if one
        // is not already set.
        if ((Build.VERSION.SDK_INT == 15) && (Float.compare(scalingFactorX, scalingFactorY) != 0) && (getLayerType() != 1)) {
            DpsLog.i(DpsLogCategory.WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
            setLayerType(1, null);
        }
    }

    /**
     * Hands the stored down copy to the caller and clears the field, so resetGestureState will not
     * recycle it. The caller then owns it and may receive null.
     */
    public MotionEvent retrieveLatestDownEventForConsumption() {
        MotionEvent event = getLatestDownEvent();

        setLatestDownEvent(null);
        return event;
    }

    /**
     * Same hand-over as for the down event; returns null if no up has been seen since the last
     * down.
     */
    public MotionEvent retrieveLatestUpEventForConsumption() {
        MotionEvent event = getLatestUpEvent();

        setLatestUpEvent(null);
        return event;
    }

    public float getLatestX() {
        return this._latestX;
    }

    public float getLatestY() {
        return this._latestY;
    }

    /**
     * Records whether JavaScript answered the down and cancels any pending replay either way. A
     * true value also stops further caching in onTouchEvent.
     */
    public void setDownReturned(boolean downReturned) {
        this._downReturned = downReturned;
        removeCallbacks(this._replayToCentral);
    }

    /**
     * Feeds the event straight to the WebView's own handling, skipping routing and state updates
     * here.
     */
    public void consumeTouchEvent(MotionEvent event) {
        if (event != null) {
            super.onTouchEvent(event);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    public boolean isOffsetX() {
        return getScrollX() > 0;
    }

    public boolean isOffsetY() {
        return getScrollY() > 0;
    }

    public boolean isUserInteractionEnabled() {
        return this._userInteractionEnabled;
    }

    public GestureTarget getGestureTarget() {
        return this._gestureTarget;
    }

    public void setGestureTarget(GestureTarget gt) {
        this._gestureTarget = gt;
    }

    public MotionEvent getLatestDownEvent() {
        return this._latestDownEvent;
    }

    /**
     * Public wrappers around the protected compute...Scroll methods; canWebViewScroll reads its
     * offsets, extents and ranges through them.
     */
    public int getVerticalScrollExtent() {
        return computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    public int getHorizontalScrollExtent() {
        return computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset() {
        return computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange() {
        return computeHorizontalScrollRange();
    }

    /**
     * Returns true when _hasLoaded was false on entry. On that call it applies per-instance
     * settings, requests the URL if UriUtils says it is resolvable, and registers the pause/resume
     * handlers. _hasLoaded only becomes true if the URI was resolvable. Every call removes the
     * visibility blocker and marks the delegate FULL.
     */
    public boolean loadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", new Object[]{
                Boolean.valueOf(this._hasLoaded),
                        this._uri
        });

        // Saved so that on API 19+ the layer type in place before this call is restored at the
        // end, undoing the software layer set below for a transparent background.
        int currentLayerType = getLayerType();
        boolean hasLoaded = false;
        // Enable pinch zoom without on-screen zoom controls
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);


        if (!this._hasLoaded) {
            //
            // Apply settings that are specific to this web view instance
            //
            if (this._scaleContentToFit) {
                getSettings().setLoadWithOverviewMode(true);
                getSettings().setUseWideViewPort(true);
            }

            if (this._useTransparentBackground) {
                setBackgroundColor(0);
                if (Build.VERSION.SDK_INT == 15) {
                    setLayerType(1, null);
                } else if (Build.VERSION.SDK_INT >= 19) {
                    setLayerType(1, null);
                }
            }

            //
            // Now load content into the web view
            //
            if (UriUtils.isResolvableUri(this._uri, this._networkUtils)) {
                Uri.Builder uriBuilder = this._uri.buildUpon();

                // Attaches the pending anchor as the URL fragment and clears it in one atomic
                // step.
                uriBuilder.encodedFragment(this._namedAnchor.getAndSet(null));
                String uriStr = uriBuilder.build().toString();


                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", new Object[]{uriStr});
                loadUrl(uriStr);

                this._hasLoaded = true;
            }
            this._activityLifecycleService.getActivityPausedSignal().add(this._activityPausedHandler);
            this._activityLifecycleService.getActivityResumedSignal().add(this._activityResumedHandler);

            hasLoaded = true;
        }

        makeVisible();

        this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        if (Build.VERSION.SDK_INT >= 19) {
            setLayerType(currentLayerType, null);
        }

        return hasLoaded;
    }

    /**
     * Only clears _hasLoaded: the current page stays shown, and the next loadContent requests the
     * URL again and re-adds the handlers.
     */
    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", new Object[]{
                Boolean.valueOf(this._hasLoaded),
                        this._uri
        });

        this._hasLoaded = false;
    }

    /**
     * Blocks visibility before swapping in about:blank. It then clears both load flags, so touches
     * are refused until a new page finishes, sets the ready state to NONE and removes the
     * pause/resume handlers added in loadContent.
     */
    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", new Object[]{
                Boolean.valueOf(this._hasLoaded),
                        this._uri
        });

        this._lifecycleDelegate.addVisibilityBlocker(this);

        loadUrl("about:blank");

        this._hasLoaded = false;
        this._loadCompleted = false;
        this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

        this._activityLifecycleService.getActivityPausedSignal().remove(this._activityPausedHandler);
        this._activityLifecycleService.getActivityResumedSignal().remove(this._activityResumedHandler);
    }

    /**
     * Sets the flag that onTouchEvent needs before it routes any event.
     */
    public void onPageFinished() {
        this._loadCompleted = true;
    }

    /**
     * Removes the visibility blocker added by unloadContent, then reports a scroll change with
     * unchanged coordinates.
     */
    void makeVisible() {
        this._lifecycleDelegate.removeVisibilityBlocker(this);
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }


    /**
     * Runs from the constructor after injection. The id is passed to the JavaScript interface that
     * links page events to viewer gestures. Universal file-URL access is turned off on API 16+,
     * where the setting exists.
     */
    @SuppressLint("NewApi")
    void initViews(String businessId) {
        this._webViewUtils.applyViewerConfig(this);
        //
        // Do not let file URLs access content from any origin
        //
        if (Build.VERSION.SDK_INT >= 16) {
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        JavascriptEventToViewerGesture gestureBridge = new JavascriptEventToViewerGesture(this);
        DpsWebViewJavascriptInterface scrollInterface = new DpsWebViewJavascriptInterface(gestureBridge, businessId);

        addJavascriptInterface(scrollInterface, "_adobedps_native_overlay");
        //
        // Set the view client for the web view to receive callbacks
        //
        setWebViewClient(new DpsWebViewClient());
        // Both clients are set here once; this class replaces neither later.
        setWebChromeClient(new DpsWebChromeClient());

    }


    private void setLatestDownEvent(MotionEvent latestDownEvent) {
        this._latestDownEvent = latestDownEvent;
    }

    private MotionEvent getLatestUpEvent() {
        return this._latestUpEvent;
    }

    private void setLatestUpEvent(MotionEvent _latestUpEvent) {
        this._latestUpEvent = _latestUpEvent;
    }

    /**
     * Only CENTRAL gestures are inspected; any other target gets the WebView's handling. For
     * CENTRAL, each move compares the view's on-screen x with its position at the previous move
     * and at the down.
     */
    private void routeEvent(MotionEvent event) {
        if (this._gestureTarget == GestureTarget.CENTRAL) {
            int action = event.getActionMasked();
            if (action == 2) {
                getLocationOnScreen(this._viewLocation);
                if (this._viewLocation[0] < this._gestureMotionState.prevXPos) {
                    this._gestureMotionState.direction = Direction.LEFT;
                } else if (this._viewLocation[0] > this._gestureMotionState.prevXPos) {
                    this._gestureMotionState.direction = Direction.RIGHT;
                }
                // Example: offsetXPos 0, prevXPos 30, view now at -5. The direction is LEFT and
                // the view has come back past its start, so if the page is not at its right edge
                // the WebView takes over from this event on.
                if ((this._gestureMotionState.direction == Direction.LEFT)
                        && (this._gestureMotionState.prevXPos > this._gestureMotionState.offsetXPos)
                        && (this._viewLocation[0] <= this._gestureMotionState.offsetXPos)
                        && (willWebViewScroll(this._gestureMotionState))) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                } else if ((this._gestureMotionState.direction == Direction.RIGHT)
                        && (this._gestureMotionState.prevXPos < this._gestureMotionState.offsetXPos)
                        && (this._viewLocation[0] >= this._gestureMotionState.offsetXPos)
                        && (willWebViewScroll(this._gestureMotionState))) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }
                // Stored after the checks so the next move compares against this one.
                this._gestureMotionState.prevXPos = this._viewLocation[0];
            }
            if (this._gestureTarget == GestureTarget.CENTRAL) {
                sendToCentral(event);
                // The up or cancel also reaches the WebView so its own gesture state ends, even
                // though the central detector handled the gesture.
                if ((event.getActionMasked() == 1)
                        || (event.getActionMasked() == 3)) {
                    super.onTouchEvent(event);
                }
            } else {
                super.onTouchEvent(event);
            }
        } else {
            super.onTouchEvent(event);
        }
    }

    private void sendToCentral(MotionEvent event) {
        // The central detector works in screen coordinates, so the event's location is overwritten
        // in place with its raw x/y, which changes the caller's event too.
        event.setLocation(event.getRawX(), event.getRawY());
        this._centralGestureDetector.onTouchEvent(event);
    }

    /**
     * Picks the dominant axis by the slope |dY/dX|; a slope of at most 1 counts as horizontal.
     * With first-minus-last deltas, a negative dX needs a positive horizontal offset, and a
     * positive dX needs offset plus extent below the range; the vertical checks mirror this.
     * Example: dX -60, dY 20 gives slope 0.33, so the result is true only if the page is scrolled
     * right of its left edge.
     */
    private boolean canWebViewScroll(int deltaX, int deltaY) {
        boolean canWebViewSroll = false;
        float slope;


        if (deltaX != 0) {
            slope = Math.abs((float) deltaY / deltaX);
        } else {
            if (deltaY != 0) {
                slope = Float.MAX_VALUE;
            } else {
                // No movement at all counts as horizontal and ends in the dX = 0 branch below,
                // which returns false.
                slope = 1.0F;
            }
        }
        if (slope <= 1.0F) {
            int hScrollOffset = getHorizontalScrollOffset();


            if (deltaX < 0) {
                if (hScrollOffset > 0) {
                    canWebViewSroll = true;
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.", new Object[]{
                            Integer.valueOf(hScrollOffset)
                    });
                }
            } else if (deltaX > 0) {
                int hScrollExtent = getHorizontalScrollExtent();
                int hScrollRange = getHorizontalScrollRange();


                int availableHScroll = hScrollOffset + hScrollExtent;


                if ((hScrollExtent + hScrollOffset < hScrollRange)) {
                    int availableX = hScrollRange - availableHScroll;


                    canWebViewSroll = true;
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.", new Object[]{
                            Integer.valueOf(availableX)
                    });
                }
            } else {

                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", new Object[]{
                        Float.valueOf(slope)
                });
            }
        } else {
            int vScrollOffset = getVerticalScrollOffset();

            if (deltaY < 0) {
                if (vScrollOffset > 0) {
                    canWebViewSroll = true;
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.", new Object[]{
                            Integer.valueOf(vScrollOffset)
                    });
                }
            } else if (deltaY > 0) {
                int vScrollExtent = getVerticalScrollExtent();
                int vScrollRange = getVerticalScrollRange();
                int availableVScroll = vScrollOffset + vScrollExtent;


                if (vScrollExtent + vScrollOffset < vScrollRange) {
                    int availableY = vScrollRange - availableVScroll;


                    if (availableY > 0) {
                        canWebViewSroll = true;
                        DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Returning true since availableY =%d.", new Object[]{
                                Integer.valueOf(availableY)
                        });
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", new Object[]{
                        Float.valueOf(slope)
                });
            }
        }


        return canWebViewSroll;
    }

    /**
     * The previous up and down copies are recycled before being replaced. An event already handed
     * out by a retrieve method has been cleared from its field and so is not recycled here.
     */
    private void resetGestureState(MotionEvent event, int[] localLocation) {
        MotionEvent upEvent = getLatestUpEvent();


        setLatestUpEvent(null);
        if (upEvent != null) {
            upEvent.recycle();
        }
        MotionEvent downEvent = getLatestDownEvent();


        setLatestDownEvent(MotionEvent.obtain(event));
        if (downEvent != null) {
            downEvent.recycle();
        }


        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        this._hasSentDownToWebView = false;
        setGestureTarget(GestureTarget.UNKNOWN);
        this._downReturned = false;
        this._numUnansweredEvents = 0;
        this._motionEventCache.clear();
        this._gestureMotionState.reset();
    }

    /**
     * Exposes either ReadingApiMediator or JsApiMediator to page scripts under the same bridge
     * name, chosen by the flag.
     */
    protected void setReadingApiEnabled(boolean readingApiEnabled) {
        if (readingApiEnabled) {
            ReadingApiMediator rd = new ReadingApiMediator(this);
            addJavascriptInterface(rd, "_adobedps_native_bridge");
        } else {
            JsApiMediator api = new JsApiMediator(this);
            addJavascriptInterface(api, "_adobedps_native_bridge");
        }
    }

    /**
     * For LEFT, returns true unless the view width plus scrollX equals the horizontal range,
     * meaning the page is at its right edge; for RIGHT, true unless scrollX is 0; for NONE, false.
     * Example: width 800, scrollX 200, range 1000 sum to 1000, so LEFT returns false.
     */
    private boolean willWebViewScroll(GestureMotionState gestureMotionState) {
        boolean willScroll = false;
        int computeHorizontalScrollRange = computeHorizontalScrollRange();
        int webViewWidth = getWidth();
        int x = getScrollX();

        if (gestureMotionState.direction == Direction.LEFT) {
            if (webViewWidth + x != computeHorizontalScrollRange) {
                willScroll = true;
            }
        } else if (gestureMotionState.direction == Direction.RIGHT) {
            if (x != 0) {
                willScroll = true;
            }
        }

        return willScroll;
    }
}
