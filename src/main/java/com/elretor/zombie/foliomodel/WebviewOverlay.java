/*
 * Holds one web-view overlay's display and interaction settings as public mutable fields; every
 * flag starts false except userInteractionEnabled, and autoStartDelay and uri start at 0 and null.
 */
package com.elretor.zombie.foliomodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay
{
    public boolean  hasSoftBottom = false;
    public boolean  autoStart = false;
    public int      autoStartDelay = 0;
    public Uri      uri;
    public boolean  useTransparentBackground = false;
    public boolean  userInteractionEnabled = true;
    public boolean  scaleContentToFit = false;
    public boolean  isTrustedContent = false;
    
    public WebviewOverlay(String contentId)
    {
        super(contentId);
    }
}
