package com.elretor.zombie.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.elretor.zombie.folioview.FolioActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Central router of the folio's gestures. Events arrive in screen coordinates. On down it finds the
 * views under the pointer that implement HasOnGestureListener or HasOnDoubleTapListener, innermost
 * first, and hands the gesture to them: a scroll goes from the innermost listener outwards, each
 * taking what it can and passing the rest on (so an article scrolls to its edge and the folio pages
 * on); taps go inwards-out until one is consumed, and an unconsumed single tap toggles the HUD.
 */
@Singleton
public class FolioViewGestureListener extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Held weakly so the singleton does not keep a finished activity alive.
     */
    private WeakReference<FolioActivity> _activity = new WeakReference<FolioActivity>(null);

    /** Views under the last down, innermost first. */
    private final List<View> _hitViews = new ArrayList<View>();
    /** Listeners that accepted the last down. */
    private final List<OnGestureListener> _downListeners = new ArrayList<OnGestureListener>();
    /** Listeners that took part of a scroll in the current gesture; they get the fling. */
    private final List<OnGestureListener> _scrollListeners = new ArrayList<OnGestureListener>();
    private final List<ScaleGestureDetector.OnScaleGestureListener> _scaleListeners =
            new ArrayList<ScaleGestureDetector.OnScaleGestureListener>();
    private float _restX = 0, _restY = 0;
    /** A listener took the last tap on its up (a button's click): it does not toggle the HUD. */
    private boolean _tapTaken = false;
    private final int[] _location = new int[2];

    @Inject
    public FolioViewGestureListener() {
    }

    /**
     * The folio activity whose views receive the gestures; null when it goes away.
     */
    public void setActivity(FolioActivity activity) {
        _activity = new WeakReference<FolioActivity>(activity);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Each down starts a new gesture, so all state from the previous one is dropped.
        _hitViews.clear();
        _downListeners.clear();
        _scrollListeners.clear();
        _scaleListeners.clear();
        _restX = _restY = 0;
        _tapTaken = false;
        FolioActivity activity = _activity.get();
        if (activity != null) {
            // The event is taken to be in screen coordinates, since hit testing compares it with
            // getLocationOnScreen.
            collectHitViews(activity.getWindow().getDecorView(), (int) e.getX(), (int) e.getY(), _hitViews);
        }
        for (View v : _hitViews) {
            if (v instanceof HasOnGestureListener) {
                OnGestureListener l = ((HasOnGestureListener) v).getOnGestureListener();
                // Only listeners that accept the down receive the rest of the gesture.
                if (l != null && l.onDown(e)) {
                    _downListeners.add(l);
                }
            }
        }
        return !_downListeners.isEmpty();
    }

    /**
     * Adds to hits the gesture views under (x, y) in the topmost visible child that has any,
     * innermost first, then the view itself if it takes gestures.
     */
    private boolean collectHitViews(View view, int x, int y, List<View> hits) {
        // A VisibilityOverrider can count as visible while its visibility says otherwise.
        boolean visible = view.getVisibility() == View.VISIBLE
                || (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
        if (!visible) {
            return false;
        }
        view.getLocationOnScreen(_location);
        // The right and bottom edges are exclusive.
        if (x < _location[0] || y < _location[1] || x >= _location[0] + view.getWidth()
                || y >= _location[1] + view.getHeight()) {
            return false;
        }
        int before = hits.size();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are walked from last to first, which is topmost first. The walk stops at
            // the first child with any hits, so views covered by it get nothing.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (collectHitViews(group.getChildAt(i), x, y, hits)) {
                    break;
                }
            }
        }
        // The view is added after its descendants, which keeps the list innermost first.
        if (view instanceof HasOnGestureListener || view instanceof HasOnDoubleTapListener) {
            hits.add(view);
        }
        // True only when this subtree added a view, which is what stops the parent's walk.
        return hits.size() > before;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Fractions left over by rounding are carried to the next event, so slow drags are not
        // lost. Three moves of 0.4 give 0, 1 and 0, a total of 1 for 1.2.
        float x = _restX + distanceX;
        float y = _restY + distanceY;
        OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(Math.round(x), Math.round(y));
        _restX = x - remaining.x;
        _restY = y - remaining.y;
        OnGestureListener.Vector2D current = new OnGestureListener.Vector2D(Math.round(e2.getX()), Math.round(e2.getY()));
        // e1 may be null; the origin then falls back to the current point.
        OnGestureListener.Vector2D origin = e1 == null ? current
                : new OnGestureListener.Vector2D(Math.round(e1.getX()), Math.round(e1.getY()));
        boolean handled = false;
        for (OnGestureListener l : _downListeners) {
            // Outer listeners get nothing once the distance is used up, or once allowScroll
            // returns null.
            if (remaining == null || (remaining.x == 0 && remaining.y == 0)) {
                break;
            }
            // A copy is passed so the listener cannot change the remaining distance.
            OnGestureListener.ScrollDescriptor descriptor = l.canScroll(new OnGestureListener.Vector2D(remaining));
            if (descriptor != null) {
                l.doScroll(current, origin, descriptor);
                // A listener that scrolled at any time during the gesture gets the fling, and is
                // listed only once.
                if (!_scrollListeners.contains(l)) {
                    _scrollListeners.add(l);
                }
                remaining = new OnGestureListener.Vector2D(remaining.x - descriptor.consumed.x,
                        remaining.y - descriptor.consumed.y);
                handled = true;
            }
            // A listener may limit what its outer listeners get of the rest.
            remaining = remaining == null ? null : l.allowScroll(remaining);
        }
        return handled;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean handled = false;
        // Only listeners that scrolled in this gesture are flung.
        for (OnGestureListener l : _scrollListeners) {
            handled |= l.onFling(e1, e2, velocityX, velocityY);
        }
        return handled;
    }

    /**
     * The pointer went up: every listener that accepted the down hears of it.
     */
    public boolean onUp(MotionEvent e) {
        // Every listener hears the up, even after one has handled it.
        boolean handled = false;
        for (OnGestureListener l : _downListeners) {
            handled |= l.onUp(e);
        }
        return handled;
    }

    /**
     * The gesture was taken away (for example by the drawer): listeners drop it.
     */
    public void onCancel() {
        for (OnGestureListener l : _downListeners) {
            l.onCancel();
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Every listener hears the tap. Whether any took it is kept for onSingleTapConfirmed.
        boolean handled = false;
        for (OnGestureListener l : _downListeners) {
            handled |= l.onSingleTapUp(e);
        }
        _tapTaken = handled;
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener l : _downListeners) {
            l.onShowPress(e);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (OnGestureListener l : _downListeners) {
            l.onLongPress(e);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Tries views innermost first; the first that consumes the tap ends the search.
        for (View v : _hitViews) {
            GestureDetector.OnDoubleTapListener l = doubleTapListenerOf(v);
            if (l != null && l.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        FolioActivity activity = _activity.get();
        // The HUD toggles only when no view consumed the tap, either here or on its up.
        if (activity != null && !_tapTaken) {
            activity.toggleHud();
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        for (View v : _hitViews) {
            GestureDetector.OnDoubleTapListener l = doubleTapListenerOf(v);
            if (l != null && l.onDoubleTap(e)) {
                return true;
            }
        }
        return false;
    }

    private static GestureDetector.OnDoubleTapListener doubleTapListenerOf(View v) {
        return v instanceof HasOnDoubleTapListener ? ((HasOnDoubleTapListener) v).getOnDoubleTapListener() : null;
    }

    /**
     * Views under the pinch that listen for scaling hear of its start; the first that accepts it
     * (the innermost scalable scroll view) gets the pinch.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Only the first view that accepts the pinch gets it. The views under the last down are
        // searched innermost first.
        _scaleListeners.clear();
        for (View v : _hitViews) {
            if (v instanceof ScaleGestureDetector.OnScaleGestureListener) {
                ScaleGestureDetector.OnScaleGestureListener l = (ScaleGestureDetector.OnScaleGestureListener) v;
                if (l.onScaleBegin(detector)) {
                    _scaleListeners.add(l);
                    break;
                }
            }
        }
        return !_scaleListeners.isEmpty();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        boolean handled = false;
        for (ScaleGestureDetector.OnScaleGestureListener l : _scaleListeners) {
            handled |= l.onScale(detector);
        }
        return handled;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        for (ScaleGestureDetector.OnScaleGestureListener l : _scaleListeners) {
            l.onScaleEnd(detector);
        }
        // Cleared so a later scale event outside a pinch reaches no view.
        _scaleListeners.clear();
    }
}
