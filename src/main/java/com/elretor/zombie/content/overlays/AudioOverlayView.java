/*
 * Shows an audio overlay as one frame from a sequence of images, picked by playback progress, and
 * toggles playback when tapped. The constructor picks the play and pause asset lists for the
 * orientation. It reuses a matching AudioPlayable held by the MediaPlaybackManager or creates a
 * new one, and wraps lifecycle events so progress updates switch on when the overlay is near or in
 * view and off when it is far or outside. Each progress callback picks an asset and queues
 * _decodeRunnable on the background executor. The decoded options land in _nextOptions, and onDraw
 * swaps them into _currentOptions. _swapLock guards every asset and options field shared by the UI
 * and background threads.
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

import com.elretor.zombie.analytics.overlays.ITrackableOverlay;
import com.elretor.zombie.analytics.overlays.OverlayTracker;
import com.elretor.zombie.content.IPlayableContent;
import com.elretor.zombie.content.MediaPlaybackManager;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.content.delegates.IPlayable;
import com.elretor.zombie.content.overlays.binding.IOverlayActionTarget;
import com.elretor.zombie.content.overlays.binding.OverlayBindingActionService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Asset;
import com.elretor.zombie.foliomodel.AudioOverlay;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.OnEventOverlayBinding;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.foliomodel.OverlayAction;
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
import com.elretor.zombie.utils.MediaUtils;
import com.elretor.zombie.utils.UiUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * View class for audio overlays.
 */
public class AudioOverlayView extends View
    implements ITrackableOverlay,
               IPlayableContent,
               IOverlayView,
               IOverlayActionTarget,
               HasOnDoubleTapListener,
               HasOnGestureListener {
  private final Article _article;
  private final AudioOverlay _overlay;
  private final ThreadUtils _threadUtils;
  private final com.elretor.zombie.image.BitmapFactory _bitmapFactory;
  private final BackgroundExecutor _executor;
  /**
   * Anonymous subclass built in the constructor; it ties visibility changes to
   * enableProgressUpdates and controls auto-start and unfocus behaviour.
   */
  private final OverlayLifecycleDelegate _lifecycle;
  /**
   * One instance serves as both the double-tap listener and the gesture listener.
   */
  private final GestureListener _gestureListener;

  /* Options used to decode each bitmap supplied as an asset.  Synchronized since they can be
   * updated on the UI thread, or background thread.
   */
  private BitmapFactory.Options _currentOptions = null;
  /**
   * Asset whose decoded bitmap sits in _currentOptions; onProgress compares against it to avoid
   * decoding the frame already shown.
   */
  private Asset _currentAsset = null;
  /**
   * Decode result waiting for onDraw to pick it up; while it is non-null, onProgress defers
   * updates into _pendingProgressUpdate.
   */
  private BitmapFactory.Options _nextOptions = null;
  /**
   * Asset chosen by onProgress and not yet shown; it stays set from the decode request until
   * onDraw swaps it in.
   */
  private Asset _nextAsset = null;
  /**
   * Options that were current before the last swap; the next decode takes them and clears this
   * slot under the lock.
   */
  private BitmapFactory.Options _swapOptions = null;
  private final Object _swapLock = new Object();

  /**
   * The play and pause lists come straight from the overlay for the chosen orientation and may be
   * null.
   */
  private final List<Asset> _playAssets;
  private final List<Asset> _pauseAssets;
  private final int _memoryEstimate;

  private final Rect _canvasRect = new Rect();

  /**
   * Latest progress received while a decode was in flight; onDraw replays it once the new frame is
   * in place.
   */
  private PendingProgressUpdate _pendingProgressUpdate = null;

  /**
   * Either shared with the MediaPlaybackManager, when it already plays this overlay, or owned by
   * this view.
   */
  private AudioPlayable _audioPlayable = null;

  public AudioOverlayView(Context context,
                          Article article,
                          AudioOverlay overlay,
                          Orientation orientation,
                          OverlayBindingActionService overlayBindingActionService,
                          BackgroundExecutor executor,
                          ActivityLifecycleService activityLifecycleService,
                          ThreadUtils threadUtils,
                          MediaUtils mediaUtils,
                          MediaPlaybackManager mediaPlaybackManager,
                          com.elretor.zombie.image.BitmapFactory bitmapFactory,
                          BitmapUtils bitmapUtils,
                          SignalFactory signalFactory) {
    super(context);

    _article = article;
    _overlay = overlay;
    _threadUtils = threadUtils;
    _bitmapFactory = bitmapFactory;
    _executor = executor;

    setContentDescription(_overlay.contentDescriptionForAutomation);

    // Only PORTRAIT and LANDSCAPE have asset lists; any other orientation fails construction.
    switch (orientation) {
      case PORTRAIT:
        _playAssets = _overlay.portraitPlayAssets;
        _pauseAssets = _overlay.portraitPauseAssets;
        break;
      case LANDSCAPE:
        _playAssets = _overlay.landscapePlayAssets;
        _pauseAssets = _overlay.landscapePauseAssets;
        break;
      default:
        throw new IllegalArgumentException("Unsupported orientation " + orientation +
                " for overlay " + _overlay.id);
    }

    // The estimate uses the first pause asset's size for at most two bitmaps; for example, five
    // 100x100 pause assets give 2 times the estimate for one 100x100 bitmap, and a missing size
    // gives 0.
    if (_pauseAssets != null &&
        !_pauseAssets.isEmpty()) {
      final Dimension assetSize = _pauseAssets.get(0).size;
      _memoryEstimate =
          assetSize == null
              ? 0
              : Math.min(_pauseAssets.size(), 2) *
                  bitmapUtils.getEstimatedBitmapSizeInBytes(assetSize.width, assetSize.height);
    } else {
      _memoryEstimate = 0;
    }

    // Background-capable audio reuses the manager's background playable only when both the article
    // id and the overlay id match, so playback state carries over.
    if (_overlay.continuePlayingInBackground) {
      final AudioPlayable audioPlayable = mediaPlaybackManager.getBackgroundAudioPlayable();
      if (audioPlayable != null &&
          audioPlayable.getArticle().getId().equals(_article.getId()) &&
          audioPlayable.getAudioOverlay().id.equals(_overlay.id)) {
        _audioPlayable = audioPlayable;
      }
    } else {
      // Otherwise the current focus content is reused under the same id checks.
      final IPlayableContent focusContent = mediaPlaybackManager.getFocusContent();
      if (focusContent instanceof AudioPlayable &&
          ((AudioPlayable) focusContent).getArticle().getId().equals(_article.getId()) &&
          ((AudioPlayable) focusContent).getAudioOverlay().id.equals(_overlay.id)) {
        _audioPlayable = (AudioPlayable) focusContent;
      }
    }
    // No match found, so a fresh playable is created, sized by the number of pause assets.
    if (_audioPlayable == null) {
      final OverlayTracker tracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);
      _audioPlayable = new AudioPlayable(_article,
                                         _overlay,
                                         _pauseAssets == null ? 0 : _pauseAssets.size(),
                                         tracker,
                                         threadUtils,
                                         mediaUtils,
                                         mediaPlaybackManager);
    }

    _lifecycle = new OverlayLifecycleDelegate(this,
                                              overlayBindingActionService,
                                              _overlay.autoStart,
                                              _overlay.autoStartDelay,
                                              executor,
                                              activityLifecycleService,
                                              signalFactory) {
      @Override
      public void onInView() {
        super.onInView();
        AudioOverlayView.this.enableProgressUpdates(true);
      }

      @Override
      public void onNear(int visiblePercent, WindowLocation windowLocation) {
        super.onNear(visiblePercent, windowLocation);
        AudioOverlayView.this.enableProgressUpdates(true);
      }

      @Override
      public void onFar(int visiblePercent, WindowLocation windowLocation) {
        super.onFar(visiblePercent, windowLocation);
        AudioOverlayView.this.enableProgressUpdates(false);
      }

      @Override
      public void onOutside() {
        super.onOutside();
        AudioOverlayView.this.enableProgressUpdates(false);
      }

      @Override
      public void onExitFar() {
        super.onExitFar();
        AudioOverlayView.this.enableProgressUpdates(false);
      }

      // Unless the audio may keep playing in the background, losing focus stops playback and frees
      // the player.
      @Override
      public void onUnfocus() {
        super.onUnfocus();
        if (!_overlay.continuePlayingInBackground) {
          _audioPlayable.getPlayDelegate().reset();
          _audioPlayable.getPlayDelegate().release();
        }
      }

      @Override
      public void onAutoStart() {
        super.onAutoStart();

        // Only start audio on auto-start if it hasn't been started already
        if (_audioPlayable.getProgress() <= 0) {
          // Playback must start on the UI thread, so an off-thread auto-start is posted there,
          // tracking the start before playing.
          if (!_threadUtils.isMainThread()) {
            _threadUtils.postOnUiThread(new Runnable() {
              @Override
              public void run() {
                _audioPlayable.getTracker().trackStart(true);
                _audioPlayable.getPlayDelegate().play();
              }
            }, 0, false);
          } else {
            _audioPlayable.getTracker().trackStart(true);
            _audioPlayable.getPlayDelegate().play();
          }
        }
      }

      @Override
      public IContentLifecycle.ReadyState getReadyState() {
        // Reports itself fully ready whatever the asset state.
        return IContentLifecycle.ReadyState.FULL;
      }

      @Override
      public boolean addVisibilityBlocker(Object blocker) {
        // While audio is playing, the blocker is refused and false is returned.
        if (_audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING) {
          return false;
        }
        return super.addVisibilityBlocker(blocker);
      }
    };

    _gestureListener = new GestureListener();
  }

  /**
   * Returns false without changing any layer type.
   */
  @Override
  public boolean setLayerType(int layerType) {
    return false;
  }

  /**
   * Safe to call repeatedly: the flag makes each direction act only on a real change.
   */
  private void enableProgressUpdates(boolean enable) {

    if (enable) {
      if (!_progressUpdatesEnabled) {
        _progressUpdatesEnabled = true;
        // This view is itself a visibility blocker while updates are off; enabling removes it.
        _lifecycle.removeVisibilityBlocker(this);

        if ((_playAssets != null && _playAssets.size() > 0) ||
            (_pauseAssets != null && _pauseAssets.size() > 0)) {
          // The listener is attached only when there is at least one frame to show.
          _audioPlayable.setProgressListener(_progressListener);
        }
      }
    } else {
      if (_progressUpdatesEnabled) {
        _progressUpdatesEnabled = false;
        // Disabling adds this view back as a visibility blocker; the lifecycle refuses it while
        // audio is playing.
        _lifecycle.addVisibilityBlocker(this);

        _audioPlayable.setProgressListener(null);
        // Every held bitmap is recycled under the lock, so a decode finishing at the same time
        // cannot publish into cleared slots unseen.
        synchronized (_swapLock) {
          _nextAsset = null;
          if (_nextOptions != null && _nextOptions.inBitmap != null) {
            _nextOptions.inBitmap.recycle();
            _nextOptions = null;
          }
          _nextOptions = null;

          _currentAsset = null;
          if (_currentOptions != null && _currentOptions.inBitmap != null) {
            _currentOptions.inBitmap.recycle();
            _currentOptions = null;
          }
          _currentOptions = null;

          if (_swapOptions != null && _swapOptions.inBitmap != null) {
            _swapOptions.inBitmap.recycle();
            _swapOptions = null;
          }
        }
      }
    }
  }

  // IOverlayView implementation

  @Override
  public IContentLifecycle getLifecycleDelegate() {
    return _lifecycle;
  }

  @Override
  public IPlayable getPlayDelegate() {
    // Playback control belongs to the AudioPlayable, which may outlive this view.
    return _audioPlayable.getPlayDelegate();
  }

  @Override
  public OverlayTracker getTracker() {
    return _audioPlayable.getTracker();
  }

  @Override
  public View getView() {
    return this;
  }

  @Override
  public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
    // Bitmaps are expected only while IN_VIEW or NEAR, so every other state reports 0 bytes.
    switch (lifecycleState) {
      case IN_VIEW:
      case NEAR:
        return _memoryEstimate;
      default:
        return 0;
    }
  }

  @Override
  public Overlay getData() {
    return _overlay;
  }

  @Override
  public Article getArticle() {
    return _article;
  }

  @Override
  public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
    return _gestureListener;
  }

  @Override
  public OnGestureListener getOnGestureListener() {
    return _gestureListener;
  }

  // IOverlayActionTarget implementation

  /**
   * Perform an action on this target.
   */
  @Override
  public void executeAction(final OverlayAction action,
                            final IOverlayActionTarget.ExecutionDelegate delegate,
                            final OnEventOverlayBinding.Type type) {
    // The action runs on the UI thread, and the delegate is told it is done only after the
    // playable has handled it.
    _threadUtils.postOnUiThread(new Runnable() {
      @Override
      public void run() {
        _audioPlayable.executeAction(action, delegate, type);
        delegate.done();
      }
    }, 0, false);
  }

  // View override

  @Override
  public void onDraw(Canvas canvas) {
    // Holds a bitmap while we modify the _currentOptions and _swapOptions, so GC can't clean up
    // the bitmaps.
    Bitmap bitmap = null;

    // A newly decoded frame rotates the three slots: the current options become the swap options,
    // the next options become current, and the next slots are cleared.
    synchronized (_swapLock) {
      if (_nextOptions != null) {
        /* Swap the bitmap options we'll use for decoding the next bitmap
         * with the options for the current bitmap.
         */
        bitmap = _nextOptions.inBitmap;

        _swapOptions = _currentOptions;
        _currentOptions = _nextOptions;
        _currentAsset = _nextAsset;

        _nextOptions = null;
        _nextAsset = null;

        // Because _nextAsset and _nextOptions were just cleared, the replayed update is no longer
        // deferred and may start the next decode at once; the lock is reentrant.
        if (_pendingProgressUpdate != null) {
          /* Update animation progress to:
           *  1. Fix play/pause icon, if it is out of date
           *  2. Reflect any progress updates that were blocked while waiting for the image asset
           *     decode
           */
          _progressListener.onProgress(_pendingProgressUpdate.isPlaying,
                                       _pendingProgressUpdate.currentProgress,
                                       _pendingProgressUpdate.maxProgress);
        }
      } else if (_currentOptions != null && _currentOptions.inBitmap != null) {
        bitmap = _currentOptions.inBitmap;
      }

      // Only draw if progress updates are enabled.  This prevents us from wasting time
      if (bitmap != null && _progressUpdatesEnabled) {
        // Fits the bitmap inside the view and centres it; e.g. a 50x50 bitmap in a 200x100 view
        // gives scales 4 and 2, uses 2, draws 100x100 at left 50, top 0.
        float widthScale = getMeasuredWidth() / (float) bitmap.getWidth();
        float heightScale = getMeasuredHeight() / (float) bitmap.getHeight();
        // Scale canvas rect for bitmap to preserve aspect ratio, centered in the view.
        final float scale = Math.min(widthScale, heightScale);
        int bitmapDrawWidth = Math.round(bitmap.getWidth() * scale);
        int bitmapDrawHeight = Math.round(bitmap.getHeight() * scale);
        int bitmapDrawLeft = Math.round((getMeasuredWidth() - bitmapDrawWidth) / 2);
        int bitmapDrawTop = Math.round((getMeasuredHeight() - bitmapDrawHeight) / 2);
        _canvasRect.set(bitmapDrawLeft, bitmapDrawTop,
                        bitmapDrawWidth + bitmapDrawLeft,
                        bitmapDrawHeight + bitmapDrawTop);

        canvas.drawBitmap(bitmap, null, _canvasRect, null);
      }
    }
  }

  /**
   * Called by the AudioPlayable with playback progress, then picks and requests the frame that
   * matches it.
   */
  private final AudioPlayable.ProgressListener _progressListener =
          new AudioPlayable.ProgressListener() {
    @Override
    public void onProgress(boolean isPlaying, int currentProgress, int maxProgress) {
      synchronized (_swapLock) {
        // Only one decode is in flight at a time; later updates overwrite the pending one, so only
        // the newest survives.
        if (_nextAsset != null || _nextOptions != null) {
          //Hold off on the most recent update until the current asset has finished decoding
          if (_pendingProgressUpdate == null) {
            _pendingProgressUpdate = new PendingProgressUpdate();
          }

          _pendingProgressUpdate.isPlaying = isPlaying;
          _pendingProgressUpdate.currentProgress = currentProgress;
          _pendingProgressUpdate.maxProgress = maxProgress;
          return;
        }
        _pendingProgressUpdate = null;

        List<Asset> assetList;
        // The pause images show while audio plays with nonzero progress; otherwise the play images
        // show.
        if (isPlaying && currentProgress != 0) {
          assetList = _pauseAssets;
        } else {
          assetList = _playAssets;
        }

        if (assetList != null && !assetList.isEmpty()) {
          // Maps the ratio to a list index, clamped; e.g. 10 assets at 45/100 gives index 4, at
          // 100/100 gives 10, clamped to 9, and a zero max gives index 0.
          float currentRatio = maxProgress <= 0 ? 0 : currentProgress / (float) maxProgress;
          Asset asset = assetList.get(
                  Math.max(0,
                          Math.min(
                                  (int) (assetList.size() * currentRatio),
                                  assetList.size() - 1)));
          // Skips the request when the frame is already current or pending; this compares object
          // identity.
          if (asset != null && asset != _nextAsset && asset != _currentAsset) {
            _nextAsset = asset;
            _executor.execute(_decodeRunnable);
            DpsLog.v(DpsLogCategory.AUDIO,
                     "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s",
                     isPlaying, currentProgress, maxProgress,
                     _nextAsset.uri);
          }
        }
      }
    }
  };

  /**
   * Takes the asset and spare options under the lock, decodes outside it so the UI thread is not
   * held, then publishes under the lock again.
   */
  private final Runnable _decodeRunnable = new Runnable() {
    @Override
    public synchronized void run() {
      Asset asset;
      BitmapFactory.Options options;
      synchronized (_swapLock) {
        asset = _nextAsset;
        if (asset == null) {
          return;
        }

        // Taking the swap options clears that slot, so no other decode or recycle can use the same
        // options.
        options = _swapOptions;
        _swapOptions = null;
      }

      // Decode the asset
      BitmapFactory.Options outputOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(
          _article,
          _overlay,
          _lifecycle.getLifecycleState(),
          asset,
          options
      );

      //Lock to prevent thread context switch from allowing progress events
      synchronized (_swapLock) {
        //Only post if we still need this output
        if (_progressUpdatesEnabled) {
          // Publishing sets _nextOptions; the invalidate makes onDraw swap it in, which ends the
          // deferral of progress updates.
          _nextOptions = outputOptions;

          UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
        } else if (outputOptions.inBitmap != null) {
          //If this bitmap was no longer needed, release it
          outputOptions.inBitmap.recycle();
        }
      }
    }
  };

  /**
   * Gestures are claimed only while the overlay is fully in view.
   */
  private class GestureListener extends OnGestureListener.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      return (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // A confirmed tap first marks the overlay as manually started, then toggles play and pause;
      // any other play state throws.
      if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
        _lifecycle.manuallyStart();
        IPlayable playDelegate = _audioPlayable.getPlayDelegate();
        switch (playDelegate.getPlayState()) {
          case PAUSED:
          case RESET:
            DpsLog.d(DpsLogCategory.AUDIO,
                     "onSingleTapConfirmed: playing audio overlay %s",
                     _overlay.id);
            playDelegate.play();
            break;
          case PLAYING:
            DpsLog.d(DpsLogCategory.AUDIO,
                     "onSingleTapConfirmed: pausing audio overlay %s",
                     _overlay.id);
            playDelegate.pause();
            break;
          default:
            throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
        }
        return true;
      }
      return false;
    }
  }

  /**
   * Mutable holder reused for each deferred update; only the latest values are kept.
   */
  private class PendingProgressUpdate {
    public boolean isPlaying;
    public int currentProgress;
    public int maxProgress;
  }

  /**
   * Gates drawing, decode publishing and frame requests; only enableProgressUpdates changes it,
   * and it starts off until the lifecycle reports near or in view.
   */
  private boolean _progressUpdatesEnabled = false;
}
