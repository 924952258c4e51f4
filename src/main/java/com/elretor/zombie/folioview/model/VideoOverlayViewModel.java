/*
 * Holds the playback state of one video overlay: the seek position and playing flag, each paired
 * with a signal, plus the seek time at which playback finished and an analytics tracker. Setters
 * write under the inherited write lock and then optionally dispatch the matching signal with the
 * caller's source object; getters read under the read lock.
 */
package com.elretor.zombie.folioview.model;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.analytics.overlays.VideoOverlayTracker;
import com.elretor.zombie.content.overlays.CustomVideoView;
import com.elretor.zombie.foliomodel.VideoOverlay;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.signal.SignalFactory;

/**
 * A component that wraps a foliomodel.VideoOverlay and provides basic synchronization and
 * dispatch mechanisms.
 */
public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {

    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal;
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal;

    private int _seekTime = 0;
    private boolean _isPlaying = false;
    /**
     * -1 is the initial value, set before any finish time is recorded.
     */
    private int _finishedPlayingSeekTime = -1;

    private VideoOverlayTracker _tracker;


    public VideoOverlayViewModel(VideoOverlay overlay, Article article) {
        super(overlay, article);

        // _signalFactory is already set here because the superclass constructor ran injection
        // first.
        _seekTimeChangedSignal = _signalFactory.createSignal();
        _isPlayingChangedSignal = _signalFactory.createSignal();
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _tracker = new VideoOverlayTracker(overlay, article);
    }

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    /**
     * The lock is released before dispatching, so listeners run without it held and other threads
     * reading the seek time are not blocked while handlers run.
     */
    public void setSeekTime(int time, CustomVideoView source, DispatchChange dispatch) {
        _writeLock.lock();
        try {
            _seekTime = time;
        } finally {
            _writeLock.unlock();
        }

        if (dispatch == DispatchChange.YES) {
            _seekTimeChangedSignal.dispatch(source);
        }
    }

    public int getSeekTime() {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    public void setPlaying(boolean playing, Object source, DispatchChange dispatch) {
        _writeLock.lock();
        try {
            _isPlaying = playing;
        } finally {
            _writeLock.unlock();
        }

        if (dispatch == DispatchChange.YES) {
            _isPlayingChangedSignal.dispatch(source);
        }
    }

    public boolean isPlaying() {
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Not guarded by the lock, and reset leaves this value as it is.
     */
    public void setFinishedSeekTime(int i) {
        _finishedPlayingSeekTime = i;
    }

    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

    /**
     * Restores both fields to their initial values in one write-locked step but dispatches no
     * signal, so listeners are not told of the change.
     */
    public void reset() {
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }

    public VideoOverlayTracker getTracker() {
        return _tracker;
    }

}
