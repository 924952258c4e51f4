/*
 * Plays an image-sequence overlay by decoding one frame at a time on the background executor and
 * drawing the newest decoded bitmap in onDraw, scaled to fit and centred. Three
 * BitmapFactory.Options slots guarded by _swapLock pass bitmaps between the decoder and onDraw so
 * that older bitmaps are reused or recycled. The lifecycle delegate loads frames when near or in
 * view, and unloads and recycles them when far, outside or exiting. Playback is a _tick runnable
 * on the UI thread that advances _frame and counts passes. Overlay actions, taps and swipes all go
 * through startPlayback, the play delegate and showFrame.
 */
package com.elretor.zombie.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.analytics.overlays.ITrackableOverlay;
import com.elretor.zombie.analytics.overlays.OverlayStartTracker;
import com.elretor.zombie.analytics.overlays.OverlayTracker;
import com.elretor.zombie.content.IPlayableContent;
import com.elretor.zombie.content.delegates.ContentPlayDelegate;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.content.delegates.IPlayable;
import com.elretor.zombie.content.overlays.binding.IOverlayActionTarget;
import com.elretor.zombie.content.overlays.binding.OverlayBindingActionService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Asset;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.ImageSequenceOverlay;
import com.elretor.zombie.foliomodel.OnEventOverlayBinding;
import com.elretor.zombie.foliomodel.OverlayAction;
import com.elretor.zombie.foliomodel.PauseOverlayAction;
import com.elretor.zombie.foliomodel.ResetOverlayAction;
import com.elretor.zombie.foliomodel.StartOverlayAction;
import com.elretor.zombie.foliomodel.StopOverlayAction;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.folioview.gesture.HasOnDoubleTapListener;
import com.elretor.zombie.folioview.gesture.HasOnGestureListener;
import com.elretor.zombie.folioview.gesture.OnGestureListener;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ActivityLifecycleService;
import com.elretor.zombie.utils.BitmapUtils;
import com.elretor.zombie.utils.UiUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * View of an image sequence ("360") overlay: its frames, one decoded at a time off the UI
 * thread, are played at framesPerSecond, scrubbed by horizontal swipes and toggled by taps, as the
 * overlay allows. Frames are decoded only while near or in view.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, IOverlayActionTarget, ITrackableOverlay,
        IPlayableContent, HasOnGestureListener, HasOnDoubleTapListener {

    @Inject SignalFactory _signalFactory;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject com.elretor.zombie.image.BitmapFactory _bitmapFactory;
    @Inject OverlayBindingActionService _bindingService;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    /**
     * Frames in play order: a copy of the orientation's assets, reversed when reverseImageOrder is
     * set.
     */
    private final List<Asset> _frames;
    private final long _framePeriodMs;
    /**
     * Bytes for at most two bitmaps of the first frame's size, or 0 when there are no frames or no
     * size. A one-frame sequence counts one bitmap.
     */
    private final int _memoryEstimate;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycle;
    private final ContentPlayDelegate _playDelegate;
    private final GestureListener _gestureListener = new GestureListener();
    private final Rect _canvasRect = new Rect();

    /* Decoding, guarded by _swapLock: the decoder fills _nextOptions, onDraw moves them to
     * _currentOptions, and the options drawn before become _swapOptions, whose bitmap the next
     * decode reuses.
     */
    private final Object _swapLock = new Object();
    private BitmapFactory.Options _currentOptions = null;
    private BitmapFactory.Options _nextOptions = null;
    private BitmapFactory.Options _swapOptions = null;
    /**
     * True between load and unload. When false, the decoder stops and any bitmap it produced is
     * recycled.
     */
    private boolean _loaded = false;
    /**
     * True from the moment a decode is queued until the decoder exits, so showFrame never queues a
     * second decoder; the running one picks up the newest _frame instead.
     */
    private boolean _decoding = false;
    /**
     * The frame shown, or to be shown once decoded.
     */
    private volatile int _frame = 0;

    // Playback, on the UI thread: passes left (none or less: endless), and how it ends.
    private int _passesLeft;
    private boolean _stopAtEnd;
    /**
     * Delegate of the action that started the current playback; finishPlayback answers and clears
     * it.
     */
    private IOverlayActionTarget.ExecutionDelegate _playbackDelegate;

    ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context, Orientation orientation,
                             BitmapUtils bitmapUtils, ActivityLifecycleService activityLifecycleService) {
        super(context);
        // Injection must come first: _bindingService, _executor and _signalFactory are passed to
        // the lifecycle delegate below and would otherwise be null.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        List<Asset> assets = orientation == Orientation.PORTRAIT ? overlay.portraitAssets : overlay.landscapeAssets;
        // Null assets leave the sequence empty. showFrame then never decodes, and startPlayback
        // answers its delegate at once.
        _frames = assets == null ? new ArrayList<Asset>() : new ArrayList<>(assets);
        if (overlay.reverseImageOrder)
            Collections.reverse(_frames);
        // A missing or non-positive rate falls back to 16 frames per second. The max keeps very
        // high rates usable: at 3000 fps the division gives 0, which becomes a 1 ms period.
        _framePeriodMs = Math.max(1, Math.round(1000 / (overlay.framesPerSecond > 0 ? overlay.framesPerSecond : 16)));

        // At most two frames are held at once: the one drawn and the one decoded next.
        Dimension size = _frames.isEmpty() ? null : _frames.get(0).size;
        _memoryEstimate = size == null ? 0
                : Math.min(_frames.size(), 2) * bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height);
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);

        if (overlay.contentDescriptionForAutomation != null)
            setContentDescription(overlay.contentDescriptionForAutomation);

        // play schedules the first tick only when the base delegate reports a start. pause and
        // reset first remove any pending tick and cancel the running action's delegate, because
        // playback was cut short.
        _playDelegate = new ContentPlayDelegate(this) {
            @Override
            public boolean play() {
                boolean started = super.play();
                if (started)
                    _threadUtils.postOnUiThread(_tick, _framePeriodMs, true);
                return started;
            }

            @Override
            public boolean pause() {
                _threadUtils.removeUiThreadRunnable(_tick);
                finishPlayback(false);
                return super.pause();
            }

            @Override
            public boolean reset() {
                _threadUtils.removeUiThreadRunnable(_tick);
                finishPlayback(false);
                boolean changed = super.reset();
                // After the base reset, the first frame is requested so the view shows it once
                // decoded.
                showFrame(0);
                return changed;
            }
        };

        // The lifecycle overrides keep frames loaded while near or in view and release them on
        // far, outside or exit; unload also pauses playback.
        _lifecycle = new OverlayLifecycleDelegate(this, _bindingService, overlay.autoStart, overlay.autoStartDelay,
                _executor, activityLifecycleService, _signalFactory) {
            @Override
            public void onNear(int order, WindowLocation location) {
                super.onNear(order, location);
                load();
            }

            @Override
            public void onInView() {
                // Read before the base call changes the state, so trackView fires only on entering
                // the view, not on repeated onInView calls.
                boolean entering = getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW;
                super.onInView();
                load();
                if (entering)
                    _tracker.trackView();
            }

            @Override
            public void onFar(int order, WindowLocation location) {
                super.onFar(order, location);
                unload();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                unload();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
                // Leaving the far zone ends the tracked start, as does losing focus below.
                _tracker.trackStop();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                _playDelegate.pause();
                _tracker.trackStop();
            }

            /**
             * Runs on the executor; plays from the first frame.
             */
            @Override
            public void onAutoStart() {
                // Posted to the UI thread because playback fields are only touched there.
                _threadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _tracker.trackStart(true);
                        showFrame(0);
                        playAsConfigured();
                    }
                }, 0, false);
            }
        };
    }

    // PLAYBACK (UI thread)

    private final Runnable _tick = new Runnable() {
        @Override
        public void run() {
            // With 10 frames and _frame at 9, next becomes 10, which ends a pass.
            int next = _frame + 1;
            if (next >= _frames.size()) {
                // Checked before the decrement. With 3 passes, the count goes 3→2 and 2→1 at the
                // first two ends, and at the third end lastPass is true. A count of 0 or less is
                // never 1, so playback never ends on its own.
                boolean lastPass = _passesLeft == 1;
                if (_passesLeft > 0)
                    _passesLeft--;
                if (lastPass) {
                    // The delegate is answered as done before pause or reset, so their own
                    // finishPlayback finds nothing left to cancel.
                    finishPlayback(true);
                    if (_stopAtEnd)
                        _playDelegate.pause();
                    else
                        _playDelegate.reset();
                    return;
                }
                next = 0;
            }
            showFrame(next);
            // Re-posts itself every period; only pause and reset, which remove it, stop the chain.
            _threadUtils.postOnUiThread(_tick, _framePeriodMs, true);
        }
    };

    /**
     * Autostart and taps play loopCount passes, or one that stops on the last frame.
     */
    private void playAsConfigured() {
        // With autoPlayStopAtLast, one pass that pauses on the last frame; otherwise loopCount
        // passes that end with a reset to the first frame.
        startPlayback(_overlay.autoPlayStopAtLast ? 1 : _overlay.loopCount, _overlay.autoPlayStopAtLast, null);
    }

    /**
     * Plays from the current frame, from the first when at the last. The delegate, which a later
     * start, pause or reset cancels, is done when the passes have run out.
     */
    private void startPlayback(int passes, boolean stopAtEnd, IOverlayActionTarget.ExecutionDelegate delegate) {
        // Any earlier action's delegate is cancelled before the new one is taken.
        finishPlayback(false);
        // With fewer than two frames there is nothing to animate, so the delegate is answered as
        // done at once.
        if (_frames.size() < 2) {
            if (delegate != null)
                delegate.done();
            return;
        }
        _passesLeft = passes;
        _stopAtEnd = stopAtEnd;
        _playbackDelegate = delegate;
        // Starting at or past the last frame would end the pass immediately, so playback restarts
        // from frame 0.
        if (_frame >= _frames.size() - 1)
            showFrame(0);
        _playDelegate.play();
    }

    private void finishPlayback(boolean completed) {
        // The delegate is taken and cleared before it is answered, so it hears exactly once.
        IOverlayActionTarget.ExecutionDelegate delegate = _playbackDelegate;
        _playbackDelegate = null;
        if (delegate != null) {
            if (completed)
                delegate.done();
            else
                delegate.cancel();
        }
    }

    // DECODING

    private void showFrame(int index) {
        // Set even when not loaded or while decoding, so a later load, or the running decoder's
        // next loop, decodes this frame.
        _frame = index;
        synchronized (_swapLock) {
            // When a decode is already running, it loops until it has decoded the newest _frame,
            // so no second task is queued.
            if (!_loaded || _decoding || _frames.isEmpty())
                return;
            _decoding = true;
        }
        _executor.execute(_decodeRunnable);
    }

    private void load() {
        synchronized (_swapLock) {
            // A second load while loaded does nothing. showFrame runs outside the lock because it
            // takes the lock itself.
            if (_loaded)
                return;
            _loaded = true;
        }
        showFrame(_frame);
    }

    private void unload() {
        // Playback stops first so no tick asks for frames after unloading.
        _playDelegate.pause();
        synchronized (_swapLock) {
            if (!_loaded)
                return;
            _loaded = false;
            // All three slots are recycled and cleared. A decoder still running sees _loaded false
            // and recycles its own result.
            recycle(_nextOptions);
            recycle(_currentOptions);
            recycle(_swapOptions);
            _nextOptions = _currentOptions = _swapOptions = null;
        }
        // onDraw finds no bitmap afterwards and draws nothing.
        _lifecycle.setReadyState(IContentLifecycle.ReadyState.NONE);
        postInvalidate();
    }

    private static void recycle(BitmapFactory.Options options) {
        // The decoded bitmap lives in the options' inBitmap, which onDraw also draws from.
        if (options != null && options.inBitmap != null)
            options.inBitmap.recycle();
    }

    /**
     * Decodes the wanted frame until it is the one last decoded, and keeps its options as next.
     */
    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public void run() {
            for (;;) {
                int frame;
                BitmapFactory.Options options;
                synchronized (_swapLock) {
                    if (!_loaded) {
                        _decoding = false;
                        return;
                    }
                    frame = _frame;
                    // The spare options, possibly null, are handed to the decode so their bitmap
                    // can be reused. Clearing the slot keeps them from being handed out twice.
                    options = _swapOptions;
                    _swapOptions = null;
                }
                // Decoding runs outside the lock so onDraw is not blocked meanwhile.
                BitmapFactory.Options decoded = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay,
                        _lifecycle.getLifecycleState(), _frames.get(frame), options);
                synchronized (_swapLock) {
                    if (!_loaded) {
                        recycle(decoded);
                        _decoding = false;
                        return;
                    }
                    // A decoded frame not drawn yet gives its bitmap for reuse.
                    if (_nextOptions != null) {
                        // Only one spare is kept; any extra is recycled.
                        if (_swapOptions == null)
                            _swapOptions = _nextOptions;
                        else
                            recycle(_nextOptions);
                    }
                    _nextOptions = decoded;
                    // If _frame moved on during the decode, as in a fast scrub from 3 to 7, the
                    // loop decodes 7 next. The 3 result, never drawn, becomes the spare.
                    if (frame == _frame) {
                        _decoding = false;
                        break;
                    }
                }
            }
            // Readiness and redraw are signalled only once the wanted frame is ready.
            _lifecycle.setReadyState(IContentLifecycle.ReadyState.FULL);
            UiUtils.postInvalidateWithCompatibility(ImageSequenceOverlayView.this);
        }
    };

    @Override
    public void onDraw(Canvas canvas) {
        synchronized (_swapLock) {
            // The frame drawn until now becomes the spare, or is recycled when a spare is already
            // held.
            if (_nextOptions != null) {
                if (_swapOptions == null)
                    _swapOptions = _currentOptions;
                else
                    recycle(_currentOptions);
                _currentOptions = _nextOptions;
                _nextOptions = null;
            }
            Bitmap bitmap = _currentOptions == null ? null : _currentOptions.inBitmap;
            // Nothing is drawn before the first decode or after unload.
            if (bitmap != null && _loaded) {
                // Aspect fit, centred.
                float scale = Math.min(getMeasuredWidth() / (float) bitmap.getWidth(),
                        getMeasuredHeight() / (float) bitmap.getHeight());
                int width = Math.round(bitmap.getWidth() * scale);
                int height = Math.round(bitmap.getHeight() * scale);
                int left = (getMeasuredWidth() - width) / 2;
                int top = (getMeasuredHeight() - height) / 2;
                _canvasRect.set(left, top, left + width, top + height);
                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }

    // IOverlayActionTarget

    @Override
    public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate,
                              final OnEventOverlayBinding.Type event) {
        // Actions may arrive off the UI thread; playback state is changed only on it.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Image sequence %s executes %s", _overlay.id,
                        action.getClass().getSimpleName());
                if (action instanceof StartOverlayAction) {
                    // A start counts as automatic only when an ENTERVIEW binding triggered it.
                    _tracker.trackStart(event == OnEventOverlayBinding.Type.ENTERVIEW);
                    startPlayback(action.loopCount, ((StartOverlayAction) action).stopAtEnd, delegate);
                } else {
                    if (action instanceof PauseOverlayAction)
                        _playDelegate.pause();
                    else if (action instanceof StopOverlayAction || action instanceof ResetOverlayAction)
                        _playDelegate.reset();
                    // Pause, stop and reset finish at once. Any other non-start action is answered
                    // as done without effect.
                    delegate.done();
                }
            }
        });
    }

    // GESTURES

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /**
     * Horizontal swipes scrub through the frames, a view's width for the whole sequence; a swipe
     * to the left (a positive scroll) moves forward. Taps toggle playback.
     */
    private class GestureListener extends OnGestureListener.SimpleOnGestureListener {
        private float _scrubDistance;
        private boolean _scrubbing;

        private boolean isInView() {
            return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            _scrubDistance = 0;
            _scrubbing = false;
            // The gesture is claimed only in view, and only when swiping or tapping is enabled.
            return isInView() && (_overlay.swipeEnabled || _overlay.tapEnabled);
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            // Only mostly-horizontal moves over two or more frames are taken. Just the x part is
            // consumed, leaving vertical scrolling to the page.
            if (!_overlay.swipeEnabled || _frames.size() < 2 || delta.x == 0 || Math.abs(delta.y) > Math.abs(delta.x))
                return null;
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta = new Vector2D(delta);
            descriptor.consumed = new Vector2D(delta.x, 0);
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D pointerCurrent, Vector2D pointerOrigin, ScrollDescriptor descriptor) {
            // The first scroll of a gesture pauses playback and tracks one manual start.
            if (!_scrubbing) {
                _scrubbing = true;
                _playDelegate.pause();
                _tracker.trackStart(false);
            }
            // A 360 px view with 36 frames gives 10 px per frame. A 25 px scroll steps 2 frames
            // and keeps 5 px for the next scroll; the max keeps at least 1 px per frame.
            float perFrame = Math.max(1f, getWidth() / (float) _frames.size());
            _scrubDistance += descriptor.consumed.x;
            // The cast truncates toward zero, so backward scrolls step the same way and the
            // remainder keeps its sign.
            int steps = (int) (_scrubDistance / perFrame);
            if (steps != 0) {
                _scrubDistance -= steps * perFrame;
                int count = _frames.size();
                int target = _frame + steps;
                // Circular view wraps, so with 36 frames a target of -2 becomes 34; otherwise the
                // target is clamped to the first or last frame.
                target = _overlay.circularViewEnabled ? ((target % count) + count) % count
                        : Math.max(0, Math.min(count - 1, target));
                if (target != _frame)
                    showFrame(target);
            }
            return descriptor.consumed;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!_overlay.tapEnabled || !isInView())
                return false;
            _lifecycle.manuallyStart();
            // A tap pauses running playback, otherwise it tracks a start and plays as configured.
            if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
                _playDelegate.pause();
            } else {
                _tracker.trackStart(false);
                playAsConfigured();
            }
            return true;
        }
    }

    // IOverlayView, IPlayableContent, ITrackableOverlay

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public ImageSequenceOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Always reports that no layer type was changed.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        switch (lifecycleState) {
            // Memory is counted only near or in view, the states in which frames are loaded.
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }
}
