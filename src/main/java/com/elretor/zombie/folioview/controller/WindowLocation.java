/*
 * Lists the in-view slot and the near and far slots to its right, below, left and above. Each
 * pairs a lifecycle state with a signed distance from the in-view slot (positive right or down,
 * negative left or up) and a sub-priority from 0 to 3 that orders the directions within one
 * distance; all start enabled.
 */
package com.elretor.zombie.folioview.controller;

import com.elretor.zombie.content.delegates.IContentLifecycle.LifecycleState;

public enum WindowLocation {
    IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true),

    NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true),
    NEAR_DOWN(LifecycleState.NEAR, 1, 1, true),
    NEAR_LEFT(LifecycleState.NEAR, -1, 2, true),
    NEAR_UP(LifecycleState.NEAR, -1, 3, true),

    FAR_RIGHT(LifecycleState.FAR, 2, 0, true),
    FAR_DOWN(LifecycleState.FAR, 2, 1, true),
    FAR_LEFT(LifecycleState.FAR, -2, 2, true),
    FAR_UP(LifecycleState.FAR, -2, 3, true);

    WindowLocation(LifecycleState initialState, int distanceFromCenter, int subPriorityWithinWindow, boolean enabledByDefault) {
        _initialState = initialState;
        _state = initialState;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabledByDefault;
    }

    public LifecycleState getLifecycleState() {
        return _state;
    }

    /**
     * The state lives on the shared enum constant, so a change is seen everywhere until reset
     * restores the initial state.
     */
    public void setLifecycleState(LifecycleState state) {
        _state = state;
    }

    public int getDistanceFromInView() {
        return _distanceFromCenter;
    }

    public int getSubPriorityWithinWindow() {
        return _subPriorityWithinWindow;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void reset() {
        _state = _initialState;
    }

    private LifecycleState _state;
    private final LifecycleState _initialState;
    private final int _distanceFromCenter;
    private final int _subPriorityWithinWindow;
    private final boolean _enabled;
}
