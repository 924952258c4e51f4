/*
 * A ViewGroup that plays a video from a URI into a child TextureView through MediaPlayer, moving
 * through UNPREPARED, PREPARING, READY and PLAYING. prepare adds the TextureView, whose
 * surface-available callback creates the player and starts asynchronous preparation; onPrepared
 * then restores the saved position, notifies ready listeners and runs any play() requested
 * earlier. unprepare releases the player but keeps a bitmap of the last frame, which dispatchDraw
 * paints over the view until playback resumes. While playing, progress is polled every 300 ms;
 * audio focus is requested on play and abandoned on pause, and focus changes pause or duck
 * playback. Layout centres the texture at the video's aspect ratio.
 */
package com.elretor.zombie.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CustomVideoView extends ViewGroup
    implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener,
    TextureView.SurfaceTextureListener {

	@Inject
    SignalFactory _signalFactory;

	@Inject
	MediaUtils _mediaUtils;
	
	/**
	 * isPrepared treats UNPREPARED and PREPARING as not prepared; onPrepared moves to READY, and
	 * play/pause/onCompletion switch between READY and PLAYING.
	 */
	public enum State {
        UNPREPARED,
        PREPARING,
        READY,
        PLAYING
    }

    private MediaPlayer _mediaPlayer = null;
    private TextureView _textureView = null;

    private Uri _dataUri = null;
    private Dimension _size = null;

    /**
     * Starts null; the constructor's setState(UNPREPARED) moves it off null without any play-state
     * notification, since neither side is PLAYING.
     */
    private State _state = null;

    /**
     * Last known position in ms, kept while no player exists so onPrepared can seek back to it and
     * getProgress can report it.
     */
    private int _seekProgress = 0;

    /**
     * Records a play() call made before preparation finished; onPrepared consumes it with
     * getAndSet(false), and pause clears it to cancel the pending start.
     */
    private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);
    /**
     * Native video size, read from the player the first time it is needed after preparation and
     * cached from then on.
     */
    private Dimension _videoDimensions = null;

    /**
     * Last duration read from a prepared player; getDuration returns this cached value while
     * unprepared.
     */
    private int _videoDuration = 0;

    /**
     * Last frame captured by unprepare; dispatchDraw paints it over the view, and play, onPrepared
     * and close recycle it.
     */
    private Bitmap _screenshot = null;

    /**
     * Reused by dispatchDraw so drawing the snapshot does not allocate a new Rect each frame.
     */
    private final Rect _screenshotCanvasRect = new Rect(0, 0, 0, 0);

    /**
     * sendProgressUpdate reposts this every 300 ms only while PLAYING, so the chain ends by itself
     * after a pause or completion.
     */
    private final Runnable _progressUpdate = new Runnable() {
        public void run() {
            sendProgressUpdate();
        }
    };

    /**
     * Play state change listener.
     */
    public interface OnPlayStateChangeListener {
        enum Playing { YES, NO }

        /**
         * Called when the play state changes.
         * @param playing {@link Playing} play state change indicator.
         */
        void onPlayStateChange(Playing playing);
    }

    /**
     * Video finished playing listener
     */
    public interface OnFinishedListener {
        /**
         * Called when the video is finished playing.
         */
        void onFinishedPlaying();
    }

    /**
     * Video progress listener
     */
    public interface OnProgressListener {
        /**
         * Called when the video progress is updated.
         * @param progress Current video progress in millis.
         */
        void onProgress(int progress);
    }

    public interface OnErrorListener {
        void onError(MediaPlayer mediaPlayer, int what, int extra);
    }

    public interface OnReadyListener {
        void onReady();
    }

    /**
     * Dispatched with this view just before each new MediaPlayer is assigned in createMediaPlayer.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

    private final List<OnFinishedListener> _finishedListeners;
    private final List<OnPlayStateChangeListener> _playStateChangeListeners;
    private final List<OnProgressListener> _progressListeners;
    private final List<OnErrorListener> _errorListeners;
    private final List<OnReadyListener> _readyListeners;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection must come first because _signalFactory and _mediaUtils are used on the next
        // two lines.
        MainApplication.getApplication().getApplicationGraph().inject(CustomVideoView.this);
        
        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        _audioManager = _mediaUtils.getAudioManager();

        // Runs before the listener lists are created; this works because a null-to-UNPREPARED
        // change never reaches notifyOfPlayStateChange.
        setState(State.UNPREPARED);

        _dataUri = Uri.parse("");

        _size = Dimension.NULL;

        _readyListeners = new ArrayList<OnReadyListener>();
        _finishedListeners = new ArrayList<OnFinishedListener>();
        _progressListeners = new ArrayList<OnProgressListener>();
        _errorListeners = new ArrayList<OnErrorListener>();
        _playStateChangeListeners = new ArrayList<OnPlayStateChangeListener>();

        setSoundEffectsEnabled(false);
    }

    /**
     * Only acts from UNPREPARED. The first call builds a full-size TextureView and leaves player
     * creation to onSurfaceTextureAvailable. Later calls reuse that view and create the player at
     * once from its current SurfaceTexture; createMediaPlayer skips this if the texture is null.
     */
    public void prepare() {
        if (_state != State.UNPREPARED) {
            return;
        }

        setState(State.PREPARING);

        if (_textureView == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            _textureView = new TextureView(getContext());
            _textureView.setLayoutParams(params);
            _textureView.setSurfaceTextureListener(this);

            _textureView.setScaleX(1.00001f);

            addView(_textureView);
        } else {
            createMediaPlayer(_textureView.getSurfaceTexture());
        }
    }

    /**
     * Publishes the current position first, so _seekProgress holds it once the player is gone. On
     * API levels above JELLY_BEAN_MR1 it also copies the current frame so the view is not blank,
     * then releases the player. The TextureView stays attached so the next prepare can reuse it.
     */
    public void unprepare() {
        updateProgress();

        if (_mediaPlayer != null) {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
                    && _textureView.isAvailable()) {
                try {
                    _screenshot = _textureView.getBitmap();
                } catch (Throwable throwable) {
                    DpsLog.e(
                        DpsLogCategory.VIDEO,
                        throwable,
                        "Failed to generate a video snapshot. This may result in a black screen.");
                }
            }

            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        setState(State.UNPREPARED);
    }

    /**
     * Full teardown: drops the player, frees the snapshot, and removes the TextureView so the next
     * prepare has to build a new one.
     */
    public void close() {
        if (_mediaPlayer != null) {
            if (_state != State.UNPREPARED) {
                _mediaPlayer.release();
            }
            _mediaPlayer = null;
        }

        if (_screenshot != null) {
            _screenshot.recycle();
            _screenshot = null;
        }

        if (_textureView != null) {
            _textureView.setKeepScreenOn(false);
            removeView(_textureView);
            _textureView = null;
        }

        setState(State.UNPREPARED);

    }

    /**
     * When unprepared, stores the request and starts preparation if idle; onPrepared later calls
     * play again. When prepared, drops the snapshot, requests music-stream focus only if the video
     * has audio and focus is not already held, then starts the player. Both paths keep the screen
     * on and schedule the progress poll.
     */
    public void play() {
        if (!isPrepared()) {
            _needsPlayOnPrepared.set(true);
            // While PREPARING, the pending flag is enough, because onPrepared will start playback.
            if (_state != State.UNPREPARED) {
                return;
            }
            prepare();
        } else {
            if (_state == State.PLAYING) {
                return;
            }

            if (_screenshot != null) {
                _screenshot.recycle();
                _screenshot = null;
            }

            if (!_hasDeviceAudioFocus && _shouldRequestAudioFocus) {
                int res = _audioManager.requestAudioFocus(
                        _onAudioFocusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    _hasDeviceAudioFocus = true;
                } else {
                    DpsLog.e(
                            DpsLogCategory.AUDIO,
                            "Request for audio focus refused. %s",
                            _dataUri);
                }
                // Full volume is set whether or not the request was granted, undoing any earlier
                // ducking.
                _mediaPlayer.setVolume(1.0f, 1.0f);
            } else {
                DpsLog.i(
                        DpsLogCategory.AUDIO,
                        "Audio focus NOT requested. Either we already have audio focus (%s) " +
                                "or the video does not have an audio track (%s). %s",
                        _hasDeviceAudioFocus,
                        _shouldRequestAudioFocus,
                        _dataUri);
            }
            _mediaPlayer.start();
            setState(State.PLAYING);
        }

        // On the unprepared path this runs right after prepare(), which has attached a TextureView
        // by then.
        _textureView.setKeepScreenOn(true);
        // If playback did not actually start, the delayed poll runs once and does not repost.
        postDelayed(_progressUpdate, 300);
    }

    /**
     * Clears any pending play and pauses only from PLAYING. Whenever the video has audio it
     * abandons focus, even if focus was never held. The response is checked only when focus was
     * held, and only a granted response clears _hasDeviceAudioFocus.
     */
    public void pause() {
        _needsPlayOnPrepared.set(false);

        if (_state == State.PLAYING && _mediaPlayer != null) {
            _mediaPlayer.pause();
            _textureView.setKeepScreenOn(false);
            setState(State.READY);
        }

        if (_shouldRequestAudioFocus) {
            int res = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);
            if (_hasDeviceAudioFocus) {
                switch (res) {
                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        DpsLog.e(
                                DpsLogCategory.AUDIO,
                                "Unable to abandon audio focus. %s",
                                _dataUri);
                        break;
                    case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                        DpsLog.v(
                                DpsLogCategory.AUDIO,
                                "Just abandoned audio focus. %s",
                                _dataUri);
                        _hasDeviceAudioFocus = false;
                        break;
                    default:
                        DpsLog.e(
                                DpsLogCategory.AUDIO,
                                "Unexpected abandonAudioFocus response: %d. %s",
                                res,
                                _dataUri);
                        break;
                }
            }
        }
    }

    /**
     * Always stores the target so it survives until preparation. With no player, it starts
     * preparation only from UNPREPARED with forceLoad set; for example, seekTo(5000, true) while
     * UNPREPARED calls prepare, and onPrepared later seeks to 5000.
     */
    public void seekTo(int msec, boolean forceLoad) {
        _seekProgress = msec;

        if (!isPrepared()) {
            if (_state == State.UNPREPARED && forceLoad) {
                prepare();
            }
            return;
        }
        _mediaPlayer.seekTo(msec);
        // One immediate update, so listeners see the new position without waiting for the 300 ms
        // poll.
        post(_progressUpdate);
    }

    public void addOnReadyListener(OnReadyListener listener) {
        _readyListeners.add(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        _finishedListeners.add(listener);
    }

    public void addOnProgressListener(OnProgressListener listener) {
        _progressListeners.add(listener);
    }

    public void addOnErrorListener(OnErrorListener listener) {
        _errorListeners.add(listener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateChangeListeners.add(listener);
    }

    public void removeOnReadyListener(OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    public void removeOnProgressListener(OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateChangeListeners.remove(listener);
    }

    /**
     * Live player position once prepared; otherwise the last value stored by seekTo or
     * updateProgress.
     */
    public int getProgress() {
        return (isPrepared() && _mediaPlayer != null)
                ? _mediaPlayer.getCurrentPosition()
                : _seekProgress;
    }


    public Uri getDataUri() {
        return _dataUri;
    }

    public Dimension getDisplayedVideoSize() {
        return _size;
    }

    public State getState() {
        return _state;
    }

    /**
     * Refreshes the cache from the player when prepared; before the first preparation it returns
     * 0.
     */
    public int getDuration() {
        if (isPrepared()) {
            _videoDuration = _mediaPlayer.getDuration();
        }
        return _videoDuration;
    }

    public void setDataUri(Uri dataUri) {
        _dataUri = dataUri;
    }

    public void setSize(Dimension size) {
        _size = size;
    }

    public boolean isPrepared() {
        return _state != State.UNPREPARED && _state != State.PREPARING;
    }

    /**
     * A pending play request counts as playing, so callers see true between play() and onPrepared.
     */
    public boolean isPlaying() {
        return _state == State.PLAYING || _needsPlayOnPrepared.get();
    }

    Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    private void sendProgressUpdate() {
        updateProgress();

        if (_state == State.PLAYING) {
            postDelayed(_progressUpdate, 300);
        }
    }

    /**
     * Stores the position and then broadcasts it, so every listener receives the value now held in
     * _seekProgress.
     */
    private void updateProgress() {
        _seekProgress = getProgress();
        for (OnProgressListener onProgressListener : _progressListeners) {
            onProgressListener.onProgress(_seekProgress);
        }
    }

    /**
     * Ignored if unprepare or close ran while preparation was in flight. Otherwise it restores the
     * saved position and checks for an audio track. It then moves to READY, notifies ready
     * listeners, and either runs the deferred play or, on Lollipop and later, starts and
     * immediately pauses the player while state stays READY.
     */
    @SuppressLint("NewApi")
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (_state == State.UNPREPARED) {
            return;
        }

        if (_mediaPlayer != mediaPlayer) {

        }

        // The snapshot is dropped once the player is ready; before Lollipop the TextureView's
        // visibility is toggled off and on afterwards.
        boolean hadScreenshot = false;
        if (_screenshot != null) {
            _screenshot.recycle();
            _screenshot = null;
            hadScreenshot = true;
        }

        _mediaPlayer.seekTo(_seekProgress);

        post(_progressUpdate);

        if (hadScreenshot && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            _textureView.setVisibility(View.INVISIBLE);
            _textureView.setVisibility(View.VISIBLE);
        }

        // On API 16 and later, any audio track sets _shouldRequestAudioFocus; with none, the flag
        // keeps whatever value it already had.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            for (MediaPlayer.TrackInfo trackInfo : _mediaPlayer.getTrackInfo()) {
                if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    _shouldRequestAudioFocus = true;
                    break;
                }
            }
        } else {
            // we have no way of checking if it has an audio track, so just assume true
            _shouldRequestAudioFocus = true;
        }

        // Must precede the play() call below: play starts the player only when isPrepared() is
        // true, otherwise it would just record the request again.
        setState(State.READY);

        for (OnReadyListener listener : _readyListeners) {
            listener.onReady();
        }

        // getAndSet clears the flag in the same step, so the deferred play runs once.
        if (_needsPlayOnPrepared.getAndSet(false)) {
            play();
        } else if (_state != State.PLAYING) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                _mediaPlayer.start();
                _mediaPlayer.pause();
            }
        }

        // Now that video dimensions can be read, onMeasure and onLayout can size the TextureView
        // to the video's aspect ratio.
        requestLayout();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        for (OnErrorListener listener : _errorListeners) {
            listener.onError(mediaPlayer, what, extra);
        }
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (isPrepared()) {
            _textureView.setKeepScreenOn(false);
            setState(State.READY);
        }

        for (OnFinishedListener onFinishedListener : _finishedListeners) {
            onFinishedListener.onFinishedPlaying();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Fires once the TextureView added in prepare gets its surface, completing the first
        // preparation.
        createMediaPlayer(surfaceTexture);
    }

    /**
     * Skips when preparation was cancelled or there is no surface. On an exception the error
     * listeners are told, the player is released and the state returns to UNPREPARED.
     */
    private void createMediaPlayer(SurfaceTexture surfaceTexture) {
        try {
            if (_state == State.UNPREPARED || surfaceTexture == null) {
                return;
            }

            // Signal handlers run before the new player is assigned to _mediaPlayer.
            _creatingMediaPlayerSignal.dispatch(this);

            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnPreparedListener(this);

            // Can throw for a URI the player cannot open; the catch below reports this to error
            // listeners as MEDIA_ERROR_UNKNOWN with extra 0.
            _mediaPlayer.setDataSource(getContext(), _dataUri);

            Surface surface = new Surface(surfaceTexture);
            _mediaPlayer.setSurface(surface);
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Returns at once; state stays PREPARING until onPrepared or onError is called.
            _mediaPlayer.prepareAsync();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Exception thrown while preparing MediaPlayer. %s", _dataUri);
            // _mediaPlayer can still be null here if the exception came before the player was
            // constructed.
            onError(_mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            if (_mediaPlayer != null) {
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
            setState(State.UNPREPARED);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Only below API 17, and only while visible, toggles the TextureView's visibility off and
        // on after a resize.
        if (_textureView != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && _textureView.getVisibility() == View.VISIBLE) {
            _textureView.setVisibility(View.INVISIBLE);
            _textureView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Notifies only on moves into or out of PLAYING, before _state changes, so listeners calling
     * getState still see the old state. For example, READY to PLAYING sends YES, PLAYING to
     * UNPREPARED sends NO, and READY to UNPREPARED sends nothing.
     */
    private void setState(State state) {
        if (_state != state) {
            if (state == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
            } else if (_state == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
            }

            _state = state;
        }
    }

    private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing playing) {
        for (OnPlayStateChangeListener onPlayStateChangeListener : _playStateChangeListeners) {
            onPlayStateChangeListener.onPlayStateChange(playing);
        }
    }

    /**
     * Fits the video inside the measured size with its aspect ratio kept, using the smaller of the
     * two scale factors. For example, a 1280x720 video in a 640x640 view gets min(0.5, 0.889) =
     * 0.5 and becomes 640x360. Returns null before preparation or before measurement.
     */
    private Dimension getScaledVideoDimensions() {
        if (_videoDimensions == null && isPrepared()) {
            _videoDimensions = new Dimension(
                _mediaPlayer.getVideoWidth(),
                _mediaPlayer.getVideoHeight());
        }

        if (_videoDimensions == null) {
            return null;
        }

        final float width = getMeasuredWidth();
        final float height = getMeasuredHeight();

        // Also guards the divisions below from producing a zero or negative scale.
        if (width <= 0 || height <= 0f) {
            return null;
        }

        float scaleFactor = Math.min(
                width / (float) _videoDimensions.width,
                height / (float) _videoDimensions.height);
        int videoWidth = Math.round(_videoDimensions.width * scaleFactor);
        int videoHeight = Math.round(_videoDimensions.height * scaleFactor);

        return new Dimension(videoWidth, videoHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view always takes the full size from the specs. The TextureView gets the scaled
        // video size when it is known, otherwise the full size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        if (_textureView != null) {
            Dimension videoDimensions = getScaledVideoDimensions();
            if (videoDimensions == null) {
                _textureView.measure(width, height);
            } else {
                _textureView.measure(videoDimensions.width, videoDimensions.height);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (_textureView != null) {
            Dimension videoDimensions = getScaledVideoDimensions();
            if (videoDimensions == null) {
                _textureView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            } else {
                int videoChildLeft = Math.round((getMeasuredWidth() - videoDimensions.width) / 2);
                int videoChildTop = Math.round((getMeasuredHeight() - videoDimensions.height) / 2);
                _textureView.layout(videoChildLeft,
                        videoChildTop,
                        videoChildLeft + videoDimensions.width,
                        videoChildTop + videoDimensions.height);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the snapshot covers the TextureView, in the same centred
        // rectangle that onLayout uses.
        super.dispatchDraw(canvas);

        if (_screenshot != null) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            Dimension videoDimensions = getScaledVideoDimensions();
            if (videoDimensions == null) {
                _screenshotCanvasRect.set(0, 0, width, height);
            } else {
                int videoChildLeft = Math.round((width - videoDimensions.width) / 2);
                int videoChildTop = Math.round((height - videoDimensions.height) / 2);
                _screenshotCanvasRect.set(videoChildLeft,
                        videoChildTop,
                        videoChildLeft + videoDimensions.width,
                        videoChildTop + videoDimensions.height);
            }

            canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
        }
    }

    /**
     * Obtained from MediaUtils in the constructor.
     */
    private final AudioManager _audioManager;

    /**
     * Set in onPrepared when the video has an audio track (or always below API 16); it gates both
     * the focus request in play and the abandon in pause.
     */
    private boolean _shouldRequestAudioFocus;

    /**
     * Becomes true only after a granted request and false only after a granted abandon.
     */
    private boolean _hasDeviceAudioFocus = false;

    /**
     * GAIN restores full volume, and either kind of loss calls pause(), which also abandons focus.
     * A duckable loss lowers volume to 0.2 until a later GAIN or play() restores 1.0.
     */
    private AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            DpsLog.d(
                                    DpsLogCategory.AUDIO,
                                    "Gained audio focus. Restoring the audio volume back to normal. %s",
                                    _dataUri);
                            if (_mediaPlayer != null) {
                                _mediaPlayer.setVolume(1.0f, 1.0f);
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // We've lost audio focus for now unknown duration.
                            DpsLog.d(
                                    DpsLogCategory.AUDIO,
                                    "Permanently lost audio focus. Pausing the video. %s",
                                    _dataUri);
                            CustomVideoView.this.pause();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // We've lost focus temporarily.
                            DpsLog.d(
                                    DpsLogCategory.AUDIO,
                                    "Temporarily lost audio focus. Pausing the video. %s",
                                    _dataUri);
                            CustomVideoView.this.pause();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // Temporarily lost focus, but okay to play at a lower volume.
                            DpsLog.d(
                                    DpsLogCategory.AUDIO,
                                    "Temporarily lost audio focus. " +
                                            "Decreasing the audio volume until focus is restored. %s",
                                    _dataUri);
                            if (_mediaPlayer != null) {
                                _mediaPlayer.setVolume(0.2f, 0.2f);
                            }
                            break;
                        default:
                            DpsLog.v(
                                    DpsLogCategory.AUDIO,
                                    "Unhandled audio focus change %d - %s",
                                    focusChange,
                                    _dataUri);
                            break;
                    }
                }
            };
}
