/*
 * Video overlay with a play/pause button, a fullscreen button and a seek bar, bound to one
 * CustomVideoView at a time. Button clicks do not act on the video directly. They dispatch signals
 * that the owner gets through the package-level getters. The bound video reports readiness,
 * progress and play state back through listener callbacks, and these update the seek bar and the
 * button icons. Dragging the seek bar pauses the video and seeks it, then resumes playback if it
 * was playing when the drag began. Clicks and user seeks restart a 4-second timer that makes the
 * overlay invisible.
 */
package com.elretor.zombie.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.content.delegates.IPlayable;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener, CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnProgressListener, CustomVideoView.OnReadyListener {

    private final ImageButton _fullscreenButton;

    public enum FullscreenState {
        YES,
        NO
    }

    // Dependencies
    @Inject
    SignalFactory _signalFactory;

    // Members
    private final SeekBar _seekBar;
    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;
    private final ImageButton _togglePlayButton;
    protected CustomVideoView _videoView;
    /**
     * This position is applied in onReady after setMax. Without it, a value set before the video
     * is ready could be clamped to the seek bar's old max.
     */
    private int _seekToWhenReady = 0;
    private boolean _wasPlaying;
    /**
     * Hides with INVISIBLE, not GONE, and is only posted while the view is VISIBLE.
     */
    private Runnable _hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.INVISIBLE);
        }
    };

    public CustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication application = (MainApplication) context.getApplicationContext();
        // Injection has to come before createSignal below, because _signalFactory is null until it
        // runs.
        application.getApplicationGraph().inject(this);

        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        inflate(getContext(), R.layout.overlay_video_controls, this);

        _togglePlayButton = (ImageButton) findViewById(R.id.buttonTogglePlay);
        _togglePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_videoView != null) {
                    // The click asks for the opposite of the current state: a playing video
                    // dispatches PAUSED. Listeners on the signal do the actual pausing.
                    if (_videoView.isPlaying()) {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
                    } else {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
                    }
                    setHideTimerEnabled(true);
                }

            }
        });

        _fullscreenButton = (ImageButton) findViewById(R.id.buttonFullscreen);
        _fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Void signal, so the payload is always null.
                _fullscreenClickedSignal.dispatch(null);
                setHideTimerEnabled(true);
            }
        });

        _seekBar = (SeekBar) findViewById(R.id.seekbarVideoProgress);
        _seekBar.setOnSeekBarChangeListener(this);

    }

    /**
     * Unhooks the previous view so it stops driving this overlay. videoView must be non-null,
     * since it is dereferenced right after.
     */
    public void setCustomVideoView(CustomVideoView videoView) {
        if (_videoView != null) {
            _videoView.removeOnReadyListener(this);
            _videoView.removeOnProgressListener(this);
            _videoView.removeOnPlayStateChangeListener(this);
        }
        _videoView = videoView;
        _videoView.addOnReadyListener(this);
        _videoView.addOnProgressListener(this);
        _videoView.addOnPlayStateChangeListener(this);
    }

    public int getSeekBarProgress() {
        return _seekBar.getProgress();
    }

    public void setSeekBarProgress(int progress) {
        // SeekBar clamps to its current max (100 by default). For example, 5000 shows as 100
        // before the video is ready, and onReady restores 5000 once max is the duration.
        _seekToWhenReady = progress;
        _seekBar.setProgress(progress);
    }

    public void setHideTimerEnabled(boolean enabled) {
        // Does nothing while the overlay is not VISIBLE, so a hidden overlay neither arms nor
        // cancels the timer.
        if (getVisibility() == View.VISIBLE) {
            if (enabled) {
                // Removing first makes repeated calls restart the 4000 ms countdown instead of
                // queueing several hide runnables.
                removeCallbacks(_hideControlsRunnable);
                postDelayed(_hideControlsRunnable, 4000L);
            } else {
                removeCallbacks(_hideControlsRunnable);
            }
        }
    }

    void setFullscreenState(FullscreenState state) {
        if (state == null)
            throw new IllegalArgumentException("State must be non-null!");

        if (state == FullscreenState.YES) {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.video_exitfullscreen_button));

        } else {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.video_fullscreen_button));
        }

    }

    ////////////////////////////
    // Overlay Methods
    ////////////////////////////
    Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
        return _togglePlayClickedSignal;
    }

    Signal<Void> getFullscreenClickedSignal() {
        return _fullscreenClickedSignal;
    }

    @Override
    public void onReady() {
        if (_videoView != null) {
            // Max becomes the duration, so seek bar values share the scale used by onProgress and
            // seekTo.
            _seekBar.setMax(_videoView.getDuration());
            _seekBar.setProgress(_seekToWhenReady);
        }
    }

    @Override
    public void onProgress(int millis) {
        _seekBar.setProgress(millis);
    }

    @Override
    public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing isSupposedToBePlaying) {
        Resources res = getResources();
        // The icon shows the next action: a pause icon while playback is meant to be on.
        if (isSupposedToBePlaying == CustomVideoView.OnPlayStateChangeListener.Playing.YES) {
            _togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.video_pause_button));
        } else {
            _togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.video_play_button));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // onProgress calls setProgress, which triggers this callback with fromUser false. The
        // check stops every progress tick from seeking the video.
        if (_videoView != null && fromUser) {
            _videoView.seekTo(_seekBar.getProgress(), true);
            setHideTimerEnabled(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (_videoView != null) {
            // _wasPlaying is set only here and cleared on stop, so a drag started while paused
            // leaves it false.
            if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                _wasPlaying = true;
            }
            // Pauses for the whole drag. onStopTrackingTouch decides whether playback resumes.
            _videoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (_videoView != null) {
            if (_wasPlaying) {
                _videoView.play();
            }
            // Reset so that the next drag records its own starting state.
            _wasPlaying = false;
        }
    }
}
