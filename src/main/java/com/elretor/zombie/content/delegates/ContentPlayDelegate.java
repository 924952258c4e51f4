/*
 * Tracks the play state of one playable item in memory and reports each transition to a single
 * optional listener. play, pause and reset change the state only when the move makes sense and
 * return whether it happened, so repeated calls return false and fire nothing. Volume is only
 * validated and stored here.
 */
package com.elretor.zombie.content.delegates;

import com.elretor.zombie.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable
{
    /**
     * Starts in RESET, so the first play() on a fresh delegate always returns true.
     */
    private PlayState _state = PlayState.RESET;
    private float _volume = 1;
    private final IPlayableContent _playable;
    /**
     * Only one listener is kept; setting another replaces it, and null turns notifications off.
     */
    private OnPlayStateChangedListener _listener;

    public ContentPlayDelegate(IPlayableContent playable)
    {
        _playable = playable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean play()
    {
        boolean playbackStarted = false;
        // Allowed from RESET or PAUSED; play while already PLAYING returns false.
        if(_state != PlayState.PLAYING)
        {
            _state = PlayState.PLAYING;
            playbackStarted = true;
            // The state is written before the listener runs, so a listener calling getPlayState
            // sees PLAYING.
            if(_listener != null)
            {
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            }
        }

        return playbackStarted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pause()
    {
        boolean pausedContent = false;
        if(_state == PlayState.PLAYING)
        {
            _state = PlayState.PAUSED;
            pausedContent = true;
            if(_listener != null)
            {
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            }
        }
        return pausedContent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release()
    {
        if(_state == PlayState.PLAYING)
        {

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean reset()
    {
        boolean result = false;
        if(_state != PlayState.RESET)
        {
            result = true;
            _state = PlayState.RESET;
            if(_listener != null)
            {
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PlayState getPlayState()
    {
        return _state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener)
    {
        _listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean changeVolume(float newVolume)
    {
        boolean changedVolume = false;
        // The range check comes first, so 1.5 throws even when the stored value would not change,
        // while 0.5 over a stored 0.5 returns false.
        if((newVolume < 0) || (newVolume > 1))
        {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }
        if(_volume != newVolume)
        {
            _volume = newVolume;
            changedVolume = true;
        }
        return changedVolume;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getVolume()
    {
        return _volume;
    }
}
