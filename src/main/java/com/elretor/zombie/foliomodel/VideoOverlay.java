/*
 * Holds one video overlay's playback settings as public mutable fields; the initializers are the
 * defaults kept until a caller assigns them, and uri starts null.
 */
package com.elretor.zombie.foliomodel;

import android.net.Uri;

public class VideoOverlay extends Overlay
{
    public boolean      playInContext = true;
    public boolean      showControlsByDefault = false;
    public boolean      autoStart = false;
    public int          autoStartDelay = 0;
    public boolean      hideWhenFinishedPlaying = true;
    public boolean      allowPause = true;
    public Uri          uri;
    
    public VideoOverlay(String contentId)
    {
        super(contentId);
    }
}
