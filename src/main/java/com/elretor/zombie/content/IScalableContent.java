/*
 * Content that accepts scaling factors and a viewport rect; CrossfadeView forwards both to its
 * children.
 */
package com.elretor.zombie.content;

import android.graphics.Rect;

public interface IScalableContent {
    void setScalingFactor(float baseScalingFactor, float scalingFactor, Rect window, boolean forceSizeUpdate);

    void setViewportWhenScaled(Rect viewportRectRelativeToWindow, boolean forceSizeUpdate);
}
