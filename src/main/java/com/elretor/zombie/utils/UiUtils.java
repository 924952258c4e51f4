package com.elretor.zombie.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Helpful methods for managing a user interface.
 */
public final class UiUtils
{
    /**
     * Converts a DPI unit to a pixel value based on the screen density.
     *
     * @param dpi the number of device independent pixels to convert
     * @param dm  the display metrics for the device
     */
    public static int dpToPx(DisplayMetrics dm, float dpi)
    {
        // Uses the display's density factor. For example, 10dp at density 2.0
        // is 2.0*10 = 20px.
        return Math.round(dm.density * dpi);
    }

    /**
     * Converts a SP to a pixel value based on the screen density.
     *
     * @param sp the number of scaled pixels to convert
     * @param dm the display metrics for the device
     */
    public static int spToPx(DisplayMetrics dm, float sp)
    {
        // Includes the user's font scale; for example scaledDensity 2.0 gives 14sp = 28px.
        return Math.round(dm.scaledDensity * sp);
    }

    @SuppressLint("NewApi")
    public static void postInvalidateWithCompatibility(View view)
    {
        // postInvalidateOnAnimation exists only from API 16; the SuppressLint above relies on this
        // check.
        if (Build.VERSION.SDK_INT >= 16)
        {
            view.postInvalidateOnAnimation();
        }
        else
        {
            view.postInvalidate();
        }
    }

    /**
     * Sets the visibility of the view immediately if called on the UI thread or
     * asynchronously on the UI thread if not.
     *
     * @param view The view whose visibility to set
     * @param visibility The new visibility of the view. See {@link View#setVisibility(int)}.
     */
    public static void postVisibility(final View view, final int visibility)
    {
        // Views may only be changed on the main thread; elsewhere the change is posted to the
        // view's queue.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            view.setVisibility(visibility);
        }
        else
        {
            view.post(new Runnable()
            {
                @Override
                public void run()
                {
                    view.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Performs a hit test against the child view using the specified
     * point coordinates in screen coordinate space.
     *
     * @param child the child view to test
     * @param x     the x coordinate of the point to test, in screen coordinates
     * @param y     the y coordinate of the point to test, in screen coordinates
     */
    public static boolean childViewHitTest(View child, float x, float y)
    {
        Rect childHitRect = new Rect();
        int[] childViewLocation = new int[2];
        // Screen coordinates, so x and y must also be raw screen values, not view-relative ones.
        child.getLocationOnScreen(childViewLocation);
        childHitRect.set(childViewLocation[0],  // left
                childViewLocation[1],  // top
                childViewLocation[0] + child.getWidth(),  // right
                childViewLocation[1] + child.getHeight());// bottom
        // The coordinates are truncated to int. The right and bottom edges are exclusive.
        return childHitRect.contains((int) x, (int) y);
    }

    /**
     * Calculates the intersection between the container viewport and
     * a child viewport.
     *
     * @param containerViewport the bounds of the parent viewport.
     * @param childViewport     Child location.
     * @param outChildViewport  The return value, which is the child viewport intersected with the parent viewport.
     */
    public static void setChildViewportRectRelativeToParentViewportRect(Rect containerViewport, Rect childViewport, Rect outChildViewport)
    {
        if (outChildViewport == null)
        {
            throw new IllegalArgumentException("Child Viewport should not be null");
        }
        if (childViewport == null)
        {
            // A null child gives an empty rect instead of an exception.
            outChildViewport.set(0, 0, 0, 0);
            return;
        }
        // The intersection is shifted by the container's origin so that it is
        // relative to the container itself
        if (outChildViewport.setIntersect(childViewport, containerViewport))
        {
            // For example, container (100,100,300,300) and child (150,150,400,400) give
            // (50,50,200,200).
            outChildViewport.offset(-containerViewport.left, -containerViewport.top);
        }
        else
        {
            outChildViewport.set(0, 0, 0, 0);
        }
    }
}
