/*
 * Declares a gesture callback contract built from MotionEvent callbacks for down, up, fling,
 * press, tap and cancel, plus three scroll methods that exchange Vector2D offsets and a
 * ScrollDescriptor. Vector2D is a Point with a copy constructor, and ScrollDescriptor bundles two
 * such vectors. SimpleOnGestureListener implements both this contract and Android's
 * OnDoubleTapListener with do-nothing defaults, so a subclass overrides only the callbacks it
 * needs.
 */
package com.elretor.zombie.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * An alternative interface for receiving gesture information.
 */
public interface OnGestureListener {
    /**
     * A useful extension to the data about multitouch motion events emitted by
     * Android's gesture detector
     */
    public static class Vector2D extends Point {
        /**
         * Vector2D adds no fields to Point, so x and y stay public and mutable, and equality
         * compares those two coordinates as Point does.
         */
        public Vector2D(int x, int y) {
            super(x, y);
        }

        /**
         * Copies the coordinates into a new object, so later changes to position do not reach the
         * copy; position must not be null.
         */
        public Vector2D(Vector2D position) {
            super(position.x, position.y);
        }
    }

    public static class ScrollDescriptor {
        /**
         * Both vectors start at (0,0) rather than null, so a new descriptor can be read without
         * null checks.
         */
        public Vector2D delta = new Vector2D(0,0);
        public Vector2D consumed = new Vector2D(0,0);
    }

    /**
     * Every boolean callback here returns false and every void callback does nothing, so an
     * instance that overrides nothing declines all events.
     */
    public static class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener {
        /* (non-Javadoc)
         * @see android.view.GestureDetector.OnDoubleTapListener#onSingleTapConfirmed(android.view.MotionEvent)
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        /* (non-Javadoc)
         * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTap(android.view.MotionEvent)
         */
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        /* (non-Javadoc)
         * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTapEvent(android.view.MotionEvent)
         */
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.elretor.zombie.folioview.gesture.OnGestureListener#canScroll(com.elretor.zombie.folioview.gesture.OnGestureListener.Vector2D)
         */
        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            // A listener that does not override canScroll hands callers no descriptor at all, so
            // callers get null rather than an empty ScrollDescriptor.
            return null;
        }

        /* (non-Javadoc)
         * @see com.elretor.zombie.folioview.gesture.OnGestureListener#allowScroll(com.elretor.zombie.folioview.gesture.OnGestureListener.Vector2D)
         */
        @Override
        public Vector2D allowScroll(Vector2D delta) {
            // Returns the very instance it was given, not a copy, so a caller that changes the
            // result also changes its own delta.
            return delta;
        }

        /* (non-Javadoc)
         * @see com.elretor.zombie.folioview.gesture.OnGestureListener#doScroll(com.elretor.zombie.folioview.gesture.OnGestureListener.Vector2D, com.elretor.zombie.folioview.gesture.OnGestureListener.Vector2D, com.elretor.zombie.folioview.gesture.OnGestureListener.ScrollDescriptor)
         */
        @Override
        public Vector2D doScroll(Vector2D pointerCurrent, Vector2D pointerOrigin,
                ScrollDescriptor descriptor) {
            return null;
        }

        /* (non-Javadoc)
         * @see com.elretor.zombie.folioview.gesture.OnGestureListener#onCancel()
         */
        @Override
        public void onCancel() {
        }

        /* (non-Javadoc)
         * @see com.elretor.zombie.folioview.gesture.OnGestureListener#onDown(android.view.MotionEvent)
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.elretor.zombie.folioview.gesture.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.elretor.zombie.folioview.gesture.OnGestureListener#onLongPress(android.view.MotionEvent)
         */
        @Override
        public void onLongPress(MotionEvent e) {
        }

        /* (non-Javadoc)
         * @see com.elretor.zombie.folioview.gesture.OnGestureListener#onShowPress(android.view.MotionEvent)
         */
        @Override
        public void onShowPress(MotionEvent e) {
        }

        /* (non-Javadoc)
         * @see com.elretor.zombie.folioview.gesture.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.elretor.zombie.folioview.gesture.OnGestureListener#onUp(android.view.MotionEvent)
         */
        @Override
        public boolean onUp(MotionEvent e) {
            return false;
        }


    }

    /**
     * onDown, onFling, onLongPress, onShowPress and onSingleTapUp match Android's
     * GestureDetector.OnGestureListener by name and parameters, but this interface does not extend
     * it, so an implementation cannot be passed where that type is expected.
     */
    ScrollDescriptor canScroll(final Vector2D delta);
    Vector2D allowScroll(final Vector2D delta);
    Vector2D doScroll(Vector2D pointerCurrent, Vector2D pointerOrigin,
            ScrollDescriptor descriptor);
    void onCancel();
    boolean onDown(MotionEvent e);
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY);
    void onLongPress(MotionEvent e);
    void onShowPress(MotionEvent e);
    boolean onSingleTapUp(MotionEvent e);
    boolean onUp(MotionEvent e);

}
