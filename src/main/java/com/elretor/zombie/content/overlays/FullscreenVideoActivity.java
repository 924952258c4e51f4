/*
 * Shows the video overlay held by the folio view model full screen, keeping its shared
 * VideoOverlayViewModel and analytics tracker in step. onCreate wires the video view, controls and
 * signal handlers. Each onResume prepares the view, and the onReady callback then seeks to the
 * stored time and may start playback. onPause saves progress and playing state without
 * dispatching, then pauses and unprepares the view. onDestroy re-sets those values with dispatch
 * when the activity is finishing. The activity closes on the fullscreen button, at the end of
 * playback, on a player error, or when the model stops playing because of a change from elsewhere.
 */
package com.elretor.zombie.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.analytics.overlays.VideoOverlayTracker;
import com.elretor.zombie.content.delegates.IPlayable;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.VideoOverlay;
import com.elretor.zombie.folioview.model.ContentViewModel;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.folioview.model.VideoOverlayViewModel;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.DpsActivity;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements
        CustomVideoView.OnErrorListener,
        CustomVideoView.OnFinishedListener,
        CustomVideoView.OnReadyListener {
    
    @Inject
    FolioViewModel _folioViewModel;
    
    @Inject
    DeviceUtils _deviceUtils;
    
    private CustomVideoView _videoView = null;
    private FullscreenCustomVideoControls _videoControls = null;
    private VideoOverlayViewModel _videoViewModel;
    private boolean _isFirstTimeBeingReady = true;
    private boolean _needsAnalyticsStartEvent = false;
    private VideoOverlayTracker _tracker;
    
    /**
     * Injection has to run before the next line, because the final _immersiveModeEnabled reads the
     * injected _deviceUtils, which is still null until inject fills it.
     */
    public FullscreenVideoActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The fullscreen overlay must be set on the folio view model before this activity starts,
        // or the check below throws.
        _videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
        
        if (null == _videoViewModel) {
            throw new IllegalStateException("View model did not contain the video overlay");
        }
        
        _tracker = _videoViewModel.getTracker();
        // Lets a pause made elsewhere close this screen; onDestroy removes the handler again.
        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
        
        VideoOverlay videoData = (VideoOverlay) _videoViewModel.model;
        
        setContentView(R.layout.fullscreen_video_activity);
        
        _videoView = (CustomVideoView)findViewById(R.id.fullscreen_video);
        _videoView.setDataUri(videoData.uri);
        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);
        
        // The controls start INVISIBLE, so when the overlay disallows pausing, taps never reveal
        // the play/pause controls.
        _videoView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (((VideoOverlay) _videoViewModel.model).allowPause) {
                    toggleControlVisibility();
                }
            }
        });
        
        _videoControls = (FullscreenCustomVideoControls)findViewById(R.id.video_controls);
        _videoControls.setCustomVideoView(_videoView);
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
        _videoControls.getFullscreenClickedSignal().add( _fullscreenButtonClickedHandler );
        _videoControls.getTogglePlayClickedSignal().add( _togglePlayButtonClickedHandler);
        // If the stored seek time equals the position recorded when the video last finished (e.g.
        // both 30000), the model is reset so playback does not resume at the very end.
        if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()){
        	_videoViewModel.reset();
        }
    }
    
    
    /**
     * Restores the saved position on both the view and the seek bar, then decides whether to play.
     * Clearing _needsAnalyticsStartEvent stops the toggle handler from sending a second start
     * event.
     */
    @Override
    public void onReady() {
        adjustVideoControlsPositionInImmersiveMode();
        
        int seekTime = _videoViewModel.getSeekTime();
        _videoView.seekTo(seekTime, true);
        _videoControls.setSeekBarProgress(seekTime);
        
        // Auto-play happens when the model says it is playing, or on the first ready of an
        // out-of-context video. A later ready in the same instance (after pause/resume) plays only
        // if the model says so.
        if (_videoViewModel.isPlaying() || (!((VideoOverlay)_videoViewModel.model).playInContext && _isFirstTimeBeingReady)) {
            
            _needsAnalyticsStartEvent = false;
            
             if (!((VideoOverlay) _videoViewModel.model).playInContext) {
                 _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
             }
             else {
                 _tracker.trackVideoResume(_videoView.getProgress());
             }
             
            _videoView.play();
        }
        
        _isFirstTimeBeingReady = false;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // must be called after super.onConfigurationChanged() so that we get the correct display
        adjustVideoControlsPositionInImmersiveMode();
    }

    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
        @Override public void onDispatch(Void data) {
            finish();
        }
    };
    
    /**
     * Dispatches whose data is this handler object are ignored; any other change that leaves the
     * model not playing closes the view and the activity.
     */
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override public void onDispatch(Object data) {
            if (data != this) {
                // close the fullscreen if playback was paused from elsewhere
                if (!_videoViewModel.isPlaying()) {
                    _videoView.close();
                    finish();
                }
            }
        }
    };
    
    /**
     * The first PLAYING after a resume without auto-play also sends the start events, then a
     * resume; PAUSED records a pause; any other state throws.
     */
    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override public void onDispatch(IPlayable.PlayState newState) {
            if (newState == IPlayable.PlayState.PLAYING) {
                if (_needsAnalyticsStartEvent)
                {
                    _needsAnalyticsStartEvent = false;
                    _tracker.trackStart(false); //Track start events through code
                    _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                }
                
                _tracker.trackVideoResume(_videoView.getProgress());
                _videoView.play();
            } else if (newState == IPlayable.PlayState.PAUSED) {
                _tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
            } else {
                throw new IllegalArgumentException("Unexpected play state: " + newState);
            }
        }
    };
    
    /**
     * The end position is stored as the finished seek time before the reset; onCreate compares the
     * seek time against it. Also reached from onError.
     */
    @Override
    public void onFinishedPlaying() {
        // Out-of-context videos report their stop in onDestroy once the activity finishes.
        if (((VideoOverlay)_videoViewModel.model).playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        _videoViewModel.reset();
        finish();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (_videoView.isPrepared()) {
            // Saved with DispatchChange.NO; onDestroy dispatches the final values when the
            // activity is finishing.
            _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);
            // Across a configuration change or finish the real playing state is kept; plain
            // backgrounding records not-playing.
            if (isChangingConfigurations() || isFinishing()) {
                _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, ContentViewModel.DispatchChange.NO);
            }
            else {
                _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
            }
        }
        
        // The pause is tracked and applied before unprepare at the end of this method.
        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            _tracker.trackVideoPause(_videoView.getProgress());
            _videoView.pause();
        }
        
        _videoView.unprepare();
    }
    
    @Override
    protected void onResume() {
        // The view unprepared in onPause is prepared again; readiness comes back through onReady,
        // which clears this flag if it auto-plays.
        super.onResume();
        _needsAnalyticsStartEvent = true;
        _videoView.prepare();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Re-sets the values saved in onPause, now with DispatchChange.YES, so listeners learn the
        // final state. Out-of-context videos report their stop here.
        if (isFinishing()) {
            _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);
            
            if (!((VideoOverlay)_videoViewModel.model).playInContext)
            {
                _tracker.trackVideoStop(_videoView.getProgress());
            }
        }
        
        _videoView.close();
        // Removing the handler stops model dispatches from reaching this destroyed activity.
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
    }
    
    @Override
    public void finish() {
        super.finish();
        // Zero resources mean no transition animation when the activity closes.
        overridePendingTransition(0, 0);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent rebuilds the activity, so onCreate re-reads the fullscreen overlay from the
        // model.
        recreate();
    }
    
    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
        // An error is handled like the end of playback, so the activity records the position,
        // resets and closes.
        onFinishedPlaying();
    }
    
    /**
     * While the controls are visible, pressing holds off auto-hide and lifting re-arms it; the
     * event still goes to super first and its result is returned.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean forwardedEvent = super.dispatchTouchEvent(event);
        if (_videoControls.getVisibility() == View.VISIBLE) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                _videoControls.setHideTimerEnabled(false);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                _videoControls.setHideTimerEnabled(true);
            }
        }
        return forwardedEvent;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Stops are tracked here only for backgrounding; rotation keeps playing, and finishing is
        // tracked in onDestroy or onFinishedPlaying.
        if (!isChangingConfigurations() && !isFinishing()) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }
    }
    
    private void toggleControlVisibility() {
    	_tracker.trackStart(false); //Track start events through code
        if (_videoControls.getVisibility() == View.VISIBLE) {
            // The hide timer is switched off before hiding and on only after showing, so it never
            // runs while the controls are hidden.
            _videoControls.setHideTimerEnabled(false);
            _videoControls.setVisibility(View.INVISIBLE);                       
        } else {
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }
    }

    /**
     * If immersive mode is enabled, positions the CustomVideoControls above the soft navigation
     * bar, based on the real display size.
     */
    @SuppressLint("NewApi") // For Display#getRealSize
    private void adjustVideoControlsPositionInImmersiveMode() {
        if (_immersiveModeEnabled) {
            Point realDisplaySize = new Point();
	        getWindowManager().getDefaultDisplay().getRealSize(realDisplaySize);
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, _videoControls.getHeight());
	        // Example: real display height 1920, controls 120 high, navigation bar 144 gives
	        // topMargin 1920 - 120 - 144 = 1656.
	        params.topMargin = realDisplaySize.y - _videoControls.getHeight() - _deviceUtils.getSoftNavigationBarHeight();
	        _videoControls.setLayoutParams(params);
        }
    }

    private final boolean _immersiveModeEnabled;
}
