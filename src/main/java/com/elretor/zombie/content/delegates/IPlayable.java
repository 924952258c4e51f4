package com.elretor.zombie.content.delegates;

import com.elretor.zombie.content.IPlayableContent;

public interface IPlayable
{
    /**
     * Defines discrete states of playback.
     */
    public enum PlayState
    {
        /**
         * RESET is the initial state; PAUSED can only be entered from PLAYING.
         */
        RESET,
        PLAYING,
        PAUSED
    }

    /**
     * Provides simple interface for listening to media playstate changes.
     */
    public interface OnPlayStateChangedListener
    {
        /**
         * Called after the new state is stored, and only when the state actually changes.
         */
        public void onPlayStateChange(IPlayableContent playable, PlayState playState);
    }

    /**
     * Initiate playback
     *
     * @return Return true if the state changed to playing
     */
    public abstract boolean play();

    /**
     * Pause the playback
     * @return Return true if the state changed from playing to paused
     */
    public abstract boolean pause();

    /**
     * Release resources
     */
    public abstract void release();

    /**
     * Reset the player.
     * @return Return true if the state changed to reset
     */
    public abstract boolean reset();

    /**
     * Retrieve the current player state.
     *
     * @return State of playback
     */
    public abstract PlayState getPlayState();

    /**
     * Sets an event listener when the media player changes states
     * @param listener
     */
    public abstract void setOnPlayStateChangedListener( OnPlayStateChangedListener listener );

    /**
     * Changes the input volume.
     *
     * @param newVolume value between 0 and 1 where 1 is maximum volume.
     * @return True if the volume was changed, false otherwise.
     */
    public boolean changeVolume( float newVolume );

    /**
     * Gets the input volume percentage 0-1
     * @return The current volume percentage.
     * @see #changeVolume(float)
     */
    float getVolume();
}
