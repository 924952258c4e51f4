/*
 * Holds a slideshow overlay's playback, transition and input settings, plus asset maps and layouts
 * per orientation. Layout pairs a display rectangle with a list of Button records, and each Button
 * carries its bounds, three string ids and a stop flag. The asset maps and layouts start null
 * until something assigns them.
 */
package com.elretor.zombie.foliomodel.parser;

import android.graphics.Rect;

import com.elretor.zombie.foliomodel.Asset;
import com.elretor.zombie.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay
{
    public boolean crossFadeImages = true;
    public float crossFadeImageDelay = 0.5f;
    public boolean defaultSelected = true;
    public boolean autoStart = false;
    public float autoStartDelay = 0.0f;
    public int loopCount = -1;
    public boolean reverseImageOrder = false;
    public boolean tapEnabled = true;
    public boolean swipeEnabled = true;
    public boolean swipeStop = false;
    public float autoTransitionDuration = 2.0f;
    public boolean autoPlayStopAtLast = false;
    
    /**
     * LinkedHashMap keeps the assets in the order they were put, keyed by string.
     */
    public LinkedHashMap<String, Asset>      portraitAssets;
    public LinkedHashMap<String, Asset>      landscapeAssets;
    public Layout                       portraitLayout;
    public Layout                       landscapeLayout;
    
    static final class Layout
    {
        public Rect         displayBounds;
        public List<Button> buttons;
    }
    
    static final class Button
    {
        public Rect         bounds;
        public String       defaultId;
        public String       selectedId;
        public String       targetId;
        public boolean      stopEnabled;
    }
    
    public SlideshowOverlay(String contentId)
    {
        super(contentId);
    }
}
