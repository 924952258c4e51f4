/*
 * Shows a video overlay on an article page. When the model allows in-context play it plays in a
 * CustomVideoView with custom controls; otherwise each play opens a fullscreen activity. Requests
 * from actions, taps, control clicks and the shared view model all pass through a
 * ContentPlayDelegate subclass, which posts the matching private method to the UI thread when the
 * base call returns true. An OverlayLifecycleDelegate subclass subscribes to view-model signals as
 * the overlay nears or enters view and drops them on exit or unfocus. Seek time and playing state
 * live in the VideoOverlayViewModel, which is also handed over when the fullscreen activity
 * starts.
 */
package com.elretor.zombie.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.analytics.overlays.ITrackableOverlay;
import com.elretor.zombie.analytics.overlays.OverlayTracker;
import com.elretor.zombie.analytics.overlays.VideoOverlayTracker;
import com.elretor.zombie.content.IPlayableContent;
import com.elretor.zombie.content.MediaPlaybackManager;
import com.elretor.zombie.content.delegates.ContentPlayDelegate;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.content.delegates.IPlayable;
import com.elretor.zombie.content.overlays.binding.IOverlayActionTarget;
import com.elretor.zombie.content.overlays.binding.OverlayBindingActionService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.OnEventOverlayBinding;
import com.elretor.zombie.foliomodel.OverlayAction;
import com.elretor.zombie.foliomodel.PauseOverlayAction;
import com.elretor.zombie.foliomodel.StartOverlayAction;
import com.elretor.zombie.foliomodel.StopOverlayAction;
import com.elretor.zombie.foliomodel.VideoOverlay;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.folioview.gesture.FolioViewGestureDetector;
import com.elretor.zombie.folioview.gesture.HasOnDoubleTapListener;
import com.elretor.zombie.folioview.gesture.HasOnGestureListener;
import com.elretor.zombie.folioview.gesture.OnGestureListener;
import com.elretor.zombie.folioview.model.ContentViewModel;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.folioview.model.VideoOverlayViewModel;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ActivityLifecycleService;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout implements ITrackableOverlay, IPlayableContent, CustomVideoView.OnErrorListener,
		CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener,
		HasOnGestureListener {

	private final Article _article;
	private final VideoOverlayViewModel _videoViewModel;
	private final Orientation _orientation;
	private final VideoOverlayTracker _tracker;
	private final ContentPlayDelegate _playDelegate;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
	@Inject
    FolioViewGestureDetector _gestureDetector;
	@Inject
    FolioViewModel _folioViewModel;
	@Inject
    BackgroundExecutor _executor;
	@Inject
    MediaPlaybackManager _mediaManager;
	@Inject
    ThreadUtils _threadUtils;
	private CustomVideoView _videoView = null;
	private CustomVideoControls _videoControls = null;
	private View _videoContainer = null;
	/**
	 * Guards against adding the seek and playing handlers twice, because both onNear and onInView
	 * call prepare.
	 */
	private boolean _listeningToViewModel = false;
	/**
	 * Holds the delegate of the latest Start action. It is completed when playback finishes, and
	 * cancelled by a newer Start, by reset, by an error, or by a play not caused by a Start.
	 */
	private ExecutionDelegate _currentExecutionDelegate = null;
	/**
	 * Set by play and cleared by reset. onReady uses it to decide whether to restore the model's
	 * seek time, and single taps use it to choose between toggling and starting.
	 */
	private boolean _hasPlayedSinceLastReset = false;
	/**
	 * True only while launchFullScreenActivity runs, and read only by release.
	 */
	private boolean _launchingFullScreen = false;
	/**
	 * Marks that the next play comes from a Start action, so that play keeps that action's
	 * execution delegate instead of cancelling it.
	 */
	private boolean _startActionPlayPending = false;

	public VideoOverlayView(Context context, Article article, VideoOverlayViewModel videoViewModel, Orientation orientation,
			OverlayBindingActionService overlayBindingActionService, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {

		super(context);
		_article = article;
		_videoViewModel = videoViewModel;
		_orientation = orientation;

		// The @Inject fields are filled here, so nothing above this line may use them; both
		// delegates below rely on _threadUtils and _executor.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_tracker = _videoViewModel.getTracker();
		// initView returns early when the orientation has no bounds, and then _videoView,
		// _videoControls and _videoContainer stay null.
		initView();

		if (_videoViewModel.model.contentDescriptionForAutomation != null) {
			setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
		}

		// Each override calls the base method first. Only when that returns true is the view's own
		// method posted to the UI thread, so callers on any thread can drive playback.
		_playDelegate = new ContentPlayDelegate(this) {

			@Override
			public boolean play() {
				// Videos that are not played in context go ahead even when the base call returns
				// false, so a later request can open the fullscreen activity again.
				if (super.play() || !_videoViewModel.model.playInContext) {
					_threadUtils.runOnUiThread(new Runnable() {

						public void run() {
							VideoOverlayView.this.play();
						}
					});
					return true;
				}
				return false;
			}

			@Override
			public boolean pause() {
				if (super.pause()) {
					_threadUtils.runOnUiThread(new Runnable() {

						public void run() {
							VideoOverlayView.this.pause();
						}
					});
					return true;
				}
				return false;
			}

			@Override
			public void release() {
				// release always posts the view's release, whatever the base call did.
				super.release();
				_threadUtils.runOnUiThread(new Runnable() {

					public void run() {
						VideoOverlayView.this.release();
					}
				});
			}

			@Override
			public boolean reset() {
				if (super.reset()) {
					_threadUtils.runOnUiThread(new Runnable() {

						public void run() {
							VideoOverlayView.this.reset();
						}
					});
					return true;
				}
				return false;
			}

            @Override
            public boolean changeVolume(float newVolume) {
                return super.changeVolume(newVolume);
            }
        };

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, overlayBindingActionService, _videoViewModel.model.autoStart, _videoViewModel.model.autoStartDelay, _executor, activityLifecycleService, signalFactory) {

            @Override
            public void onNear(int distance, WindowLocation windowLocation) {
                super.onNear(distance, windowLocation);

                // prepare only subscribes once, so calling it from both onNear and onInView is
                // harmless.
                prepare();
            }

            @Override
            public void onInView() {
                super.onInView();

                _tracker.trackView();

                prepare();
            }

            @Override
            public void onAutoStart() {
                // Passes true to mark an automatic start; play passes false when it tracks its own
                // start.
                _tracker.trackStart(true);
                getPlayDelegate().play();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();

                unload();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                // reset is posted to the UI thread only if the delegate accepts it, while unload
                // below runs at once, so unload takes effect before the rewind.
                _playDelegate.reset();

                unload();
            }

            @Override
            public ReadyState getReadyState() {
                return ReadyState.FULL;
            }

            @Override
			public boolean addVisibilityBlocker(Object obj) {
				// While the delegate reports PLAYING, the blocker is not registered and false is
				// returned.
				if (_playDelegate.getPlayState() != IPlayable.PlayState.PLAYING) {
					return super.addVisibilityBlocker(obj);
                }
				return false;
            }
        };

        // If the shared model already says playing, playback is requested straight away.
        if (_videoViewModel.isPlaying()) {
            _playDelegate.play();
        }
    }

	private void initView() {
		Rect bounds;

		// Any orientation other than PORTRAIT uses the landscape bounds.
		if (_orientation == Orientation.PORTRAIT) {
			bounds = _videoViewModel.model.portraitBounds;
		} else {
			bounds = _videoViewModel.model.landscapeBounds;
        }

		if (bounds == null) {
			DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
			return;
        }

		// The size comes straight from the authored bounds; for example, bounds (10,20)-(330,200)
		// give a 320x180 layout.
		setLayoutParams(new LayoutParams(bounds.width(), bounds.height()));

		inflate(getContext(), R.layout.video_overlay, this);

		_videoControls = (CustomVideoControls) findViewById(R.id.videoControls);

		// Only in-context videos bind the video view, its listeners and the control signals. For
		// fullscreen-only videos _videoView stays null.
		if( _videoViewModel.model.playInContext )
		{
			_videoView = (CustomVideoView) findViewById(R.id.videoView);
			_videoView.setDataUri(_videoViewModel.model.uri);
            _videoView.addOnFinishedListener(this);
			_videoView.addOnReadyListener(this);
			_videoView.addOnErrorListener(this);
			_videoView.addOnPlayStateChangeListener(this);
			_videoView.setSize(new Dimension(bounds.width(), bounds.height()));
			_videoControls.setCustomVideoView(_videoView);

			_videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
			_videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
			// Creating a media player makes this overlay the media manager's focus content, and
			// launchFullScreenActivity clears it again.
			_videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
		}

        _videoContainer = findViewById(R.id.videoContainer);
		// Video and controls start hidden; playVideo shows the container, and reset hides both
		// again.
		_videoContainer.setVisibility(View.INVISIBLE);

		_videoControls.setVisibility(View.INVISIBLE);
    }

    private void prepare() {
        // unload removes these same handlers and clears the flag, so the next prepare can add them
        // again.
        if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
            _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
            _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

            _listeningToViewModel = true;
        }
    }

    public void unload() {
        if (_videoViewModel.model.playInContext) {
            // The video view is closed whether or not the handlers are attached.
            _videoView.close();

            if (_listeningToViewModel) {
                _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
                _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);

				_listeningToViewModel = false;
            }
        }
    }

    public View getView() {
        return this;
    }

    public boolean setLayerType(int layerType) {
        return false;
    }

    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        return 0;
    }

    private void play() {
        // The pending flag is read and cleared before the in-view check, so a Start action's flag
        // never carries over to a later play, even when this one returns early.
        boolean fromStartAction = _startActionPlayPending;
        _startActionPlayPending = false;
        // only play while the overlay is in view
		if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
			return;
        }

        _tracker.trackStart(false);
		// A play not caused by a Start cancels any waiting Start delegate. A play caused by a
		// Start keeps it, so onFinishedPlaying can complete it.
		if (_currentExecutionDelegate != null && !fromStartAction) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}
		_hasPlayedSinceLastReset = true;
		_lifecycleDelegate.manuallyStart();
        if (_videoViewModel.model.playInContext) {
            playVideo();
        } else {
            launchFullScreenActivity();
        }
    }

    private void launchFullScreenActivity() {
        // Decides whether the fullscreen player should keep playing. In context it uses the video
        // view's real state once prepared and otherwise the model flag; out of context it is
        // always true. For example, a prepared in-context video that is paused hands over
        // playing=false.
        boolean playing = _videoViewModel.isPlaying();
        if (_videoViewModel.model.playInContext) {
            if (_videoView.isPrepared()) {
				playing = _videoView.getState() == CustomVideoView.State.PLAYING;
            }
            _videoView.pause();
        } else {
            playing = true;
        }
        _launchingFullScreen = true;
		_mediaManager.setFocusContent(null);
		// State and seek time are stored with DispatchChange.NO, unlike pause, which uses YES.
		_videoViewModel.setPlaying(playing, _videoView, ContentViewModel.DispatchChange.NO);
		// The seek bar position becomes the model seek time that is handed to the fullscreen
		// overlay next.
		_videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);
		_folioViewModel.setFullscreenVideoOverlay(_videoViewModel);
        Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
        // REORDER_TO_FRONT brings an already running fullscreen activity forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getContext().startActivity(intent);
		// The flag is cleared as soon as startActivity returns, so it covers only work done
		// synchronously during the launch.
		_launchingFullScreen = false;
    }

    private void playVideo() {
        _videoContainer.setVisibility(View.VISIBLE);

        // Track video start only if the video is already prepared
		if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }

		_videoView.play();
    }

    private void pause() {
        if (_videoViewModel.model.playInContext) {
            _videoView.pause();
        }
        // The model is updated with _videoView as sender, and _isPlayingChangedHandler ignores
        // that sender, so the change does not loop back into the delegate.
        _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
    }

    private void release() {
        if (_videoViewModel.model.playInContext) {
            // Only track video full stop if we tracked a start
			if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen) {
				_tracker.trackVideoStop(_videoView.getProgress());
			}
			_videoView.unprepare();
        }
    }

    private void reset() {
        // A Start action still waiting can no longer finish by the video ending, so it is
        // cancelled here.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
		_hasPlayedSinceLastReset = false;
        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
            _videoView.pause();
            _videoView.seekTo(0, false);
            _videoControls.setVisibility(View.INVISIBLE);
            _videoContainer.setVisibility(View.INVISIBLE);
        }
		// The model is reset for both in-context and fullscreen-only videos.
		_videoViewModel.reset();
	}

    public void onFinishedPlaying() {
        if (_videoViewModel.model.playInContext) {
			_tracker.trackVideoStop(_videoView.getProgress());
        }

		// Records where the video ended. The toggle handler compares progress with this value to
		// restart from 0, and the seek handler compares the model seek time with it to decide
		// whether to reset.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        // A Start action completes only when the video finishes, not when playback begins. It is
        // completed before a reset, which would cancel it.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
        // hideWhenFinishedPlaying chooses between reset, which rewinds and hides the video, and
        // pause, which keeps the current position.
        if (_videoViewModel.model.hideWhenFinishedPlaying) {
            _playDelegate.reset();
        } else {
            _playDelegate.pause();
        }
    }

    public VideoOverlay getData() {
		return _videoViewModel.model;
    }

    public Article getArticle() {
		return _article;
    }

    // Event Listeners and Runners

    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {

        @Override
		public void onDispatch(IPlayable.PlayState playState) {
            // Only PLAYING and PAUSED are expected from the controls, and any other state throws.
            // Pressing play at the finished position, for example progress 30000 equal to a
            // finished seek time of 30000, first rewinds to 0 so the video restarts.
            if (playState == IPlayable.PlayState.PLAYING) {
				if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
					_videoView.seekTo(0, true);
                }
                _playDelegate.play();
            } else if (playState == IPlayable.PlayState.PAUSED) {
                _playDelegate.pause();
            } else {
                throw new IllegalArgumentException("Unexpected play state: " + playState);
            }
        }
    };
	private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {

        @Override
		public void onDispatch(Void value) {
            launchFullScreenActivity();
        }
    };
	private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {

        @Override
		public void onDispatch(CustomVideoView videoView) {
			_mediaManager.setFocusContent(VideoOverlayView.this);
        }
    };

    public void onReady() {
        if (_videoViewModel.model.playInContext) {
			// Tracks the start for a video that became ready while already playing, which is the
			// case playVideo skipped because the view was unprepared.
			if (_videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying()) {
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            }
        }

		// Once the video has played since the last reset, the player's own position is kept and
		// the model seek time is ignored.
		if (!_hasPlayedSinceLastReset) {
			// Need to do an initial seek, in case the video was paused on a
			// certain spot
			if (_videoViewModel.getSeekTime() != _videoView.getProgress()) {
				_videoView.seekTo(_videoViewModel.getSeekTime(), true);
			}
		}
    }

    /**
	 * Applies seek time changes made by another view.
	 */
    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {

        @Override
		public void onDispatch(CustomVideoView videoView) {
			// Seeks sent by this view's own video view are ignored. If the new model seek time
			// equals the finished position and the video hides when finished, this view resets
			// instead of seeking; for example, seek 30000 with finished 30000 resets.
			if (videoView != _videoView) {
				if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime() && _videoViewModel.model.hideWhenFinishedPlaying) {
					_playDelegate.reset();
                } else {
					int seekTime = _videoViewModel.getSeekTime();
					_videoView.seekTo(seekTime, true);
					_videoControls.setSeekBarProgress(seekTime);
                }
            }
        }
    };

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {

        @Override
		public void onDispatch(Object sender) {
			if (sender != _videoView) {
				// A playing model from another sender makes this view play, and any other change
				// pauses it.
				if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
					_playDelegate.play();
                } else {
					_playDelegate.pause();
                }
            }
        }
    };

    public void executeAction(OverlayAction action, ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type trigger) {

        if (action instanceof StartOverlayAction) {
			// A Start on an in-context video that is already playing is done at once.
			if (_videoViewModel.model.playInContext && _videoView.isPlaying()) {
                executionDelegate.done();
                return;
            }

			// A newer Start replaces the older one, which is cancelled rather than completed.
			if (_currentExecutionDelegate != null) {
				_currentExecutionDelegate.cancel();
            }
			_currentExecutionDelegate = executionDelegate;

            // The play is posted to the view's queue. If the delegate refuses it, the pending flag
            // is cleared at once so that an unrelated later play is not treated as coming from
            // this Start.
            post(new Runnable() {

                public void run() {
                    _startActionPlayPending = true;
                    if (!_playDelegate.play()) {
                        _startActionPlayPending = false;
                    }
                }
            });
        } else if (action instanceof PauseOverlayAction) {
            post(new Runnable() {

                public void run() {
                    _playDelegate.pause();
                }
            });
			// Pause and Stop report done right away, before the posted call has run; unknown
			// actions are acknowledged and do nothing.
			executionDelegate.done();
        } else if (action instanceof StopOverlayAction) {
            post(new Runnable() {

                public void run() {
                    _playDelegate.reset();
                }
            });
			executionDelegate.done();
        } else {
			executionDelegate.done();
        }
    }

    public OnGestureListener getOnGestureListener() {
		return _gestureListener;
    }

    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent ev) {
			// While the controls are shown, a touch-down holds their auto-hide timer and onUp
			// resumes it. onDown returns true to claim the gesture.
			if (_videoControls.getVisibility() == View.VISIBLE) {
				_videoControls.setHideTimerEnabled(false);
            }

            return true;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
			if (_videoControls.getVisibility() == View.VISIBLE) {
				_videoControls.setHideTimerEnabled(true);
            }

            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            // An in-context auto-start video with allowPause false ignores taps and returns false.
            // Once an in-context video has played since the last reset, a tap toggles the controls
            // when showControlsByDefault is set, and otherwise toggles play and pause. Before
            // that, and for fullscreen-only videos, a tap starts playback. Any other allowPause
            // false case only logs a warning and carries on.
            boolean isHandled = false;

			if (!_videoViewModel.model.allowPause) {
				if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
					return isHandled;
                }
				DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
            }

			if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {
				if (!_videoViewModel.model.allowPause) {
					if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
						return isHandled;
                    }
					DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
                }

				if (_videoViewModel.model.showControlsByDefault) {
					_tracker.trackStart(false);
					// Showing the controls by tap also restarts their hide timer; hiding them only
					// changes visibility.
					int newVisibility = _videoControls.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;

					_videoControls.setVisibility(newVisibility);
					if (_videoControls.getVisibility() == View.VISIBLE) {
						_videoControls.setHideTimerEnabled(true);
                    }
                    isHandled = true;
				} else {
					if (_videoView.getState() == CustomVideoView.State.PLAYING) {
						_playDelegate.pause();
                    } else {
                        _playDelegate.play();
                    }
                    isHandled = true;
                }
            } else {
                _playDelegate.play();
                isHandled = true;
            }

            return isHandled;
        }
    };

    public OverlayTracker getTracker() {
		return _tracker;
    }

    public void onError(MediaPlayer mediaPlayer, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra,
				_videoViewModel.model.id);
		// Any waiting Start action is cancelled. If the delegate accepts the pause, the view
		// unsubscribes, closes the player and rewinds; the pause itself is posted, so it runs
		// after unload.
		if (_currentExecutionDelegate != null) {
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
        }

		if (_playDelegate.pause()) {
			unload();
			_videoView.seekTo(0, false);
        }
    }

    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing newState) {
        if (_videoViewModel.model.playInContext) {
			// Passes the player's own state changes to the delegate so its state follows the
			// video, and the tracker records each pause and resume with the current progress.
			if (newState == CustomVideoView.OnPlayStateChangeListener.Playing.NO) {
                _playDelegate.pause();
				_tracker.trackVideoPause(_videoView.getProgress());
            } else {
                _playDelegate.play();
				_tracker.trackVideoResume(_videoView.getProgress());
            }
        }
    }

    @Override
    public void onWindowSystemUiVisibilityChanged(int visibility) {
        // On API 16, invalidate a playing video shortly after the system UI
        // goes fullscreen to prevent it from freezing.
        if (Build.VERSION.SDK_INT == 16) {
			// Nothing happens when there is no video view or it is not playing. The redraw is
			// posted only when the fullscreen flag is set, and it runs 400 ms later.
			if (_videoView == null || !_videoView.isPlaying()) {
                return;
            }

            boolean fullscreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;

            if (fullscreen) {
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
						_videoView.invalidate();
                    }
                }, 400);
            }
        }
	}
}
