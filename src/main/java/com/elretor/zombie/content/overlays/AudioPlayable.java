/*
 * Plays one audio overlay's URI through a single MediaPlayer, driven by the IPlayable delegate
 * from getPlayDelegate that both overlay actions and the background notification service call.
 * play() creates the player and prepares it asynchronously, registering this object with
 * MediaPlaybackManager as background or focus content. onPrepared then seeks to the saved
 * position, applies the delegate's volume and starts only if the delegate is still PLAYING.
 * Starting requires audio focus, and focus changes pause, duck, restore or release playback.
 * _seekProgress survives release so a later play resumes, reset zeroes it, and a self-reposting
 * runnable pushes progress to an optional ProgressListener.
 */
package com.elretor.zombie.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.analytics.overlays.OverlayTracker;
import com.elretor.zombie.content.IPlayableContent;
import com.elretor.zombie.content.MediaPlaybackManager;
import com.elretor.zombie.content.delegates.ContentPlayDelegate;
import com.elretor.zombie.content.delegates.IPlayable;
import com.elretor.zombie.content.overlays.binding.IOverlayActionTarget;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.AudioOverlay;
import com.elretor.zombie.foliomodel.OnEventOverlayBinding;
import com.elretor.zombie.foliomodel.OverlayAction;
import com.elretor.zombie.foliomodel.PauseOverlayAction;
import com.elretor.zombie.foliomodel.StartOverlayAction;
import com.elretor.zombie.foliomodel.StopOverlayAction;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.utils.MediaUtils;
import com.elretor.zombie.utils.concurrent.CalledFromWrongThreadException;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

/**
 * An IPlayableContent implementation for audio content.
 */
public class AudioPlayable implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, IPlayableContent, IOverlayActionTarget {
	/**
	 * Null until play() creates it and again after reset or release; a null player makes the next
	 * play() build and prepare a fresh one.
	 */
	private MediaPlayer _mediaPlayer = null;
	/**
	 * Last known position, updated by the progress runnable and by release, zeroed by reset, and
	 * used by onPrepared's seekTo so a recreated player resumes where the old one stopped.
	 */
	private int _seekProgress = 0;
	/**
	 * Stays 0 until the first onPrepared and is not cleared on release or reset.
	 */
	private int _duration = 0;
	/**
	 * Set only when requestAudioFocus is granted, so abandonFocus gives up focus only if it was
	 * actually held and a second call does nothing.
	 */
	private boolean _hasDeviceAudioFocus = false;
	/**
	 * Set only in onPrepared for the current player and cleared on every release; it guards the
	 * calls that need a prepared player (isPlaying, getCurrentPosition, setVolume).
	 */
	private boolean _isMediaPlayerPrepared = false;
	private ProgressListener _progressListener = null;
	/**
	 * Delay passed when the progress runnable reposts itself; onPrepared may lower it below 314
	 * but never raises it.
	 */
	private int _progressUpdateInterval = 314;

	/**
	 * Reposts itself only while the player reports playing, so the update loop ends by itself once
	 * playback pauses, completes or the player is released.
	 */
	private final Runnable _progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (_progressListener != null) {
				boolean isCurrentlyPlaying = false;

				if (_mediaPlayer != null && _isMediaPlayerPrepared) {
					// On IllegalStateException isCurrentlyPlaying stays false, so the listener
					// still gets the last stored position and the loop stops.
					try {
						isCurrentlyPlaying = _mediaPlayer.isPlaying();
						_seekProgress = _mediaPlayer.getCurrentPosition();
					} catch (IllegalStateException e) {
						//Ignore if MediaPlayer is in IllegalState
					}
					_progressListener.onProgress(isCurrentlyPlaying, _seekProgress, _duration);
					if (isCurrentlyPlaying) {
						_threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
					}
				} else {
					// With no prepared player the listener still gets the stored position and
					// duration, shown as not playing.
					_progressListener.onProgress(false, _seekProgress, _duration);
				}
			}

			// Runs even without a listener, so trackStop is recorded on each run that finds
			// nothing playing, including a run posted by setProgressListener while paused.
			if (_mediaPlayer == null || !_mediaPlayer.isPlaying()) {
				_tracker.trackStop();
			}
		}
	};

	/**
	 * Used only by onPrepared to shorten the progress interval; zero or negative leaves it
	 * unchanged.
	 */
	private final int _pauseAssetCount;
	private final OverlayTracker _tracker;
	private final ThreadUtils _threadUtils;
	private final MediaUtils _mediaUtils;
	private final AudioManager _audioManager;
	private final MediaPlaybackManager _mediaPlaybackManager;
	private final Article _article;
	private final AudioOverlay _audioOverlay;
	private final IPlayable _playDelegate;

	public interface ProgressListener {
		public void onProgress(boolean isPlaying, int progress, int duration);
	}

	public AudioPlayable(final Article article, final AudioOverlay audioOverlay, int pauseAssetCount, final OverlayTracker tracker, final ThreadUtils threadUtils, final MediaUtils mediaUtils, final MediaPlaybackManager mediaPlaybackManager) {
		_pauseAssetCount = pauseAssetCount;
		_tracker = tracker;
		_threadUtils = threadUtils;
		_mediaUtils = mediaUtils;
		_audioManager = _mediaUtils.getAudioManager();
		_mediaPlaybackManager = mediaPlaybackManager;
		_article = article;
		_audioOverlay = audioOverlay;

		// Each override calls its super first and touches the MediaPlayer only if the super call
		// reports the state change was accepted, except release, which acts on the player
		// regardless.
		_playDelegate = //
				new ContentPlayDelegate(this) {
					@Override
					public boolean play() {
						if (!_threadUtils.isMainThread()) {
							throw new CalledFromWrongThreadException("Must call play() on main thread");
						}

						// A null player means first play or a play after reset/release, so it is
						// created; a prepared but idle player is resumed; a player still preparing
						// needs nothing more because onPrepared starts it while the state is
						// PLAYING.
						if (super.play()) {
							_tracker.trackStart(false);
							if (_mediaPlayer == null) {
								try {
									DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);
									// The background slot is the one BackgroundAudioService reads
									// to build its notification.
									if (_audioOverlay.continuePlayingInBackground) {
										_mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
									} else {
										_mediaPlaybackManager.setFocusContent(AudioPlayable.this);
									}

									// Listeners are attached before prepareAsync so onPrepared and
									// onError reach this object; prepareAsync returns at once and
									// playback begins later in onPrepared.
									_mediaPlayer = _mediaUtils.getMediaPlayer();
									_mediaPlayer.setOnCompletionListener(AudioPlayable.this);
									_mediaPlayer.setOnErrorListener(AudioPlayable.this);
									_mediaPlayer.setOnPreparedListener(AudioPlayable.this);
									_mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
									_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
									_mediaPlayer.prepareAsync();
								} catch (Exception e) {
									// Any setup failure rewinds progress and frees the half-built
									// player through reset and release, yet play() still returns
									// true.
									DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
									reset();
									release();
								}
							} else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
								gainFocusAndStartPlaying();
							}
							return true;
						} else {
							return false;
						}
					}

					@Override
					public boolean pause() {
						if (!_threadUtils.isMainThread()) {
							throw new CalledFromWrongThreadException("Must call pause() on main thread");
						}

						if (super.pause()) {
							// A player that is not playing, such as one still preparing, is left
							// alone; onPrepared starts playback only when the delegate state is
							// PLAYING.
							if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
								DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
								_mediaPlayer.pause();
							}

							_tracker.trackStop();
							return true;
						} else {
							return false;
						}
					}

					@Override
					public void release() {
						if (!_threadUtils.isMainThread()) {
							throw new CalledFromWrongThreadException("Must call release() on main thread");
						}

						// Unlike the other overrides, the player work below runs whatever
						// super.release() does.
						super.release();

						if (_mediaPlayer != null) {
							DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);
							//Send the progress listener the last progress update so that the controls can look appropriate if the player needs to seek again.
							if (_progressListener != null) {
								_progressListener.onProgress(false, _seekProgress, _duration);
							}
							//Store the current progress so the next playback can continue where it left off.
							_seekProgress = _mediaPlayer.getCurrentPosition();
							_mediaPlayer.release();
							_mediaPlayer = null;
							// Clearing the prepared flag with the player keeps the progress
							// runnable and changeVolume from using the released instance.
							_isMediaPlayerPrepared = false;
							abandonFocus();
						}
					}

					@Override
					public boolean reset() {
						if (!_threadUtils.isMainThread()) {
							throw new CalledFromWrongThreadException("Must call reset() on main thread");
						}

						// Progress is zeroed and reported before super.reset(), so the listener
						// sees the rewind even when the reset itself is refused.
						_seekProgress = 0;
						if (_progressListener != null) {
							_progressListener.onProgress(false, _seekProgress, _duration);
						}

						if (super.reset()) {
							DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
							// Unlike release, the position is not saved here, so the next play()
							// starts from the beginning.
							if (_mediaPlayer != null) {
								_mediaPlayer.release();
								_mediaPlayer = null;
								_isMediaPlayerPrepared = false;
								abandonFocus();
							}

							return true;
						} else {
							return false;
						}
					}

					@Override
					public boolean changeVolume(float scale) {
						if (super.changeVolume(scale)) {
							// Before preparation the volume is not applied here; onPrepared later
							// sets it from the delegate's getVolume().
							if (_mediaPlayer != null && _isMediaPlayerPrepared) {
								_mediaPlayer.setVolume(scale, scale);
							}

							return true;
						} else {
							return false;
						}
					}
				};
	}

	/**
	 * Posting at once gives a new listener the current state immediately; passing null stops
	 * reports because the runnable checks the listener on every run.
	 */
	public void setProgressListener(ProgressListener progressListener) {
		_progressListener = progressListener;
		if (_progressListener != null) {
			_threadUtils.postOnUiThread(_progressRunnable, 0l, true);
		}
	}

	public AudioOverlay getAudioOverlay() {
		return _audioOverlay;
	}

	public Article getArticle() {
		return _article;
	}

	/**
	 * Must be called on main thread.
	 */
	private void gainFocusAndStartPlaying() {
		DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
		//Need to request the audio focus for this audioPlayable.
		if (_audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			_hasDeviceAudioFocus = true;
			_mediaPlayer.start();
			if (_progressListener != null) {
				_threadUtils.postOnUiThread(_progressRunnable, 0l, true);
			}
		} else {
			// if we can't get focus do not start playing
			_playDelegate.pause();
		}
	}

	/**
	 * Must be called on main thread.
	 */
	private void abandonFocus() {
		if (_hasDeviceAudioFocus) {
			_hasDeviceAudioFocus = false;
			_audioManager.abandonAudioFocus(this);
		}
	}

	public OverlayTracker getTracker() {
		return _tracker;
	}

	/**
	 * Blank or missing article titles fall back to the overlay id, e.g. a title of "  " yields the
	 * id; the result is trimmed.
	 */
	public String getDisplayTitle() {
		String title = _article.getTitle();
		if (title == null || title.trim().isEmpty()) {
			title = _audioOverlay.id;
		}

		return title.trim();
	}

	/**
	 * Prefers the folio number, then the magazine title, and returns an empty string when there is
	 * no folio or neither value is set.
	 */
	public String getDisplaySubtext() {
		String subtext = null;
		Folio folio = _article.getFolio();
		if (folio != null) {
			subtext = folio.getFolioNumber();
			if (subtext == null || subtext.trim().isEmpty()) {
				subtext = folio.getMagazineTitle();
			}
		}

		return (subtext == null) ? "" : subtext.trim();
	}

	public int getDuration() {
		return _duration;
	}

	public int getProgress() {
		return _seekProgress;
	}

	@Override
	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}

	@Override
	public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type type) {
		// Stop is reset followed by release: reset rewinds and frees the player, and release then
		// runs the delegate's own release step; any other action type is ignored.
		if (action instanceof StartOverlayAction) {
			_playDelegate.play();
		} else if (action instanceof PauseOverlayAction) {
			_playDelegate.pause();
		} else if (action instanceof StopOverlayAction) {
			_playDelegate.reset();
			_playDelegate.release();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The identity check ignores callbacks from a player that has since been released or
		// replaced.
		if (mediaPlayer != null && _mediaPlayer == mediaPlayer) {
			DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
			_isMediaPlayerPrepared = true;
			_duration = _mediaPlayer.getDuration();
			// MediaPlayer durations are in milliseconds; e.g. a 10000 duration with 20 pause
			// assets gives 10000/20/2 = 250, so updates come every 250, while 60000 with 4 assets
			// gives 7500 and stays capped at 314.
			if (_duration > 0 && _pauseAssetCount > 0) {
				_progressUpdateInterval = Math.min(314, (_duration / _pauseAssetCount) / 2);
			}
			// Seeks to the saved position: 0 on a first play or after reset, the stored position
			// after a release.
			_mediaPlayer.seekTo(_seekProgress);

			//Ensures the volume is set to whatever has been configured.
			_mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

			// Any state other than PLAYING leaves the player prepared but idle until the next
			// play().
			switch (_playDelegate.getPlayState()) {
				case PLAYING:
					gainFocusAndStartPlaying();
					break;
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Completion rewinds through reset and frees the player, so playing again starts from the
		// beginning with a new player.
		if (mediaPlayer != null && _mediaPlayer == mediaPlayer) {
			DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
			_tracker.trackStop();
			_playDelegate.reset();
			_playDelegate.release();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
		// Returning false makes MediaPlayer call onCompletion next, which resets and releases this
		// playable.
		return false;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			// Release saves the current position, so a later play resumes there.
			case AudioManager.AUDIOFOCUS_LOSS: {
				DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
				// lost focus, possibly to another activity,
				_playDelegate.pause();
				_playDelegate.release();
				break;
			}
			// Ducking goes through the delegate so the player volume and the delegate's stored
			// volume stay in step.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
				DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
				_playDelegate.changeVolume(.2f);
				break;
			}
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
				DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
				// temporary loss of focus (incoming call, etc)
				_playDelegate.pause();
				break;
			}
			// Only the volume is restored; playback paused by a transient loss is not resumed
			// here.
			case AudioManager.AUDIOFOCUS_GAIN: {
				DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
				// gained focus back? restore volume
				_playDelegate.changeVolume(1.0f);
				break;
			}
			default: {
				DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
				break;
			}
		}
	}
}
