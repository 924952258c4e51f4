package com.elretor.zombie.folioview.controller;

/**
 * WindowSize defines a set of window locations relative to the current in-view location that this
 * window targets.
 */
public class WindowSize {
    /**
     * Constructs a window with nothing set.
     */
    public WindowSize() {
        // A new window starts with every location disabled and no center, so the center must be
        // set before any slice method is called.
        setLocationsToDisabled();
    }

    /**
     * Defines the center location of this window. This value is relative to the current location.
     */
    public void setCenterLocation(WindowLocation location) {
        _centerLocation = location;
    }

    /**
     * Retrieves the center location of this window. This value is relative to the current location.
     */
    public WindowLocation getCenterLocation() {
        return _centerLocation;
    }

    /**
     * Disable all locations contained in the window.
     */
    public void setLocationsToDisabled() {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = false;
        }
    }

    /**
     * Resets all locations to their "enabled" initial state.
     */
    public void setLocationsToInitialValues() {
        for (final WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = location.isEnabled();
        }
    }

    /**
     * Test if any of the window locations are enabled.
     */
    public boolean containsEnabledWindowLocation() {
        boolean containsEnabledLocation = false;
        // Stops at the first enabled slot; an all-disabled window returns false.
        for (boolean enabledInSlice : _locations) {
            if (enabledInSlice) {
                containsEnabledLocation = true;
                break;
            }
        }

        return containsEnabledLocation;
    }

    /**
     * Test if any of the window locations on the right side of the window are enabled.
     */
    public boolean containsEnabledRightSideWindowLocation() {
        return _locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()];
    }

    /**
     * Test if any of the window locations on the left side of the window are enabled.
     */
    public boolean containsEnabledLeftSideWindowLocation() {
        return _locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()];
    }

    /**
     * Reset all window locations to match the given window.
     */
    public void copyEnabledWindowLocations(WindowSize other) {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = other.get(location);
        }
    }

    /**
     * Enable all window locations on the right side of the given window. This also resets the
     * state of all the locations to be relative to the new center. Any locations on the left side
     * of the window are disabled.
     *
     * This moves _centerLocation.
     */
    public void copyEnabledRightWindowLocations(WindowSize other) {
        // The center becomes the first enabled right location in enum order, NEAR before FAR, and
        // stays null when neither is enabled in the other window.
        _centerLocation = null;

        for (WindowLocation location : WindowLocation.values()) {
            switch (location) {
                case NEAR_RIGHT:
                case FAR_RIGHT:
                    final boolean enabledInOther = other.get(location);
                    if (enabledInOther && _centerLocation == null) {
                        _centerLocation = location;
                    }

                    _locations[location.ordinal()] = enabledInOther;
                    break;

                default:
                    // all other locations are disabled within this window
                    _locations[location.ordinal()] = false;
                    break;
            }
        }
    }

    /**
     * Enable all window locations on the left side of the given window. This also resets the state
     * of all the locations to be relative to the new center. Any locations on the right side of
     * the window are disabled.
     *
     * This moves _centerLocation.
     */
    public void copyEnabledLeftWindowLocations(WindowSize other) {
        // The center becomes the first enabled left location in enum order, NEAR before FAR, and
        // stays null when neither is enabled in the other window.
        _centerLocation = null;

        for (WindowLocation location : WindowLocation.values()) {
            switch (location) {
                case NEAR_LEFT:
                case FAR_LEFT:
                    final boolean enabledInOther = other.get(location);
                    if (enabledInOther && _centerLocation == null) {
                        _centerLocation = location;
                    }

                    _locations[location.ordinal()] = enabledInOther;
                    break;

                default:
                    // all other locations are disabled within this window
                    _locations[location.ordinal()] = false;
                    break;
            }
        }
    }

    /**
     * Disable each location in the current window if it was enabled in the exclusive window.
     */
    public void disableFrom(WindowSize exclusiveWindow) {
        for (WindowLocation location : WindowLocation.values()) {
            if (exclusiveWindow.get(location)) {
                _locations[location.ordinal()] = false;
            }
        }
    }

    /**
     * Restricts this window to the vertical slice described by the center location.
     */
    public void consumeVerticalSlice() {
        // A null center makes this switch throw a NullPointerException, for example after a left
        // or right copy found nothing enabled.
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT: {
                // Only the center slot keeps its current value, which may already be false.
                final int indexToKeep = _centerLocation.ordinal();
                for (int ii = 0; ii < _locations.length; ++ii) {
                    if (ii == indexToKeep) {
                        continue;
                    }

                    _locations[ii] = false;
                }
                break;
            }

            // The vertical slice through the in-view page turns on IN_VIEW and all up and down
            // locations, whatever their earlier state.
            case IN_VIEW:
                for (int ii = 0; ii < _locations.length; ++ii) {
                    final WindowLocation location = WindowLocation.values()[ii];
                    switch (location) {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP:
                            // this slice is enabled
                            _locations[ii] = true;
                            break;
                        default:
                            // all others disabled
                            _locations[ii] = false;
                    }
                }
                break;
            default:
                // The default branch is reached only if new locations are added to the enum.
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * Disable locations outside the current vertical slice and write the range of the enabled
     * indices into the given array.
     */
    public void unconsumeAroundVerticalSlice(int[] inViewRange, int inViewIndex,
                                             int lowestValidPage, int highestValidPage) {
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT: {
                final int indexToKeep = _centerLocation.ordinal();
                for (int ii = 0; ii < _locations.length; ++ii) {
                    if (ii == indexToKeep) {
                        if (_locations[indexToKeep]) {
                            // A side slice holds a single page, so the range collapses to that
                            // page, or to -1 on both ends when the slot is disabled.
                            inViewRange[0] = inViewIndex;
                            inViewRange[1] = inViewIndex;
                        } else {
                            inViewRange[0] = -1;
                            inViewRange[1] = -1;
                        }
                    } else {
                        _locations[ii] = false;
                    }
                }
                break;
            }

            case IN_VIEW:
                // The range starts at the in-view page itself, even when IN_VIEW is disabled or
                // lies out of bounds.
                inViewRange[0] = inViewIndex;
                inViewRange[1] = inViewIndex;
                for (int ii = 0; ii < _locations.length; ++ii) {
                    if (!_locations[ii]) {
                        continue;
                    }

                    final WindowLocation location = WindowLocation.values()[ii];
                    switch (location) {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP:
                            // For example, with in-view index 5, FAR_UP maps to 3 and NEAR_DOWN
                            // maps to 6.
                            final int thisIndex = inViewIndex + location.getDistanceFromInView();

                            // Locations whose page falls outside the valid bounds are switched off
                            // here, so the window shrinks near the first and last pages.
                            _locations[ii] = _locations[ii] &&
                                    thisIndex >= lowestValidPage && thisIndex <= highestValidPage;

                            if (_locations[ii]) {
                                // Because the range starts at the in-view index, each offset can
                                // extend only one end, so else-if is enough.
                                if (thisIndex < inViewRange[0]) {
                                    inViewRange[0] = thisIndex;
                                } else if (thisIndex > inViewRange[1]) {
                                    inViewRange[1] = thisIndex;
                                }
                            }
                            break;
                        default:
                            // all others are disabled
                            _locations[ii] = false;
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * Disable locations outside the current horizontal slice and write the range of the enabled
     * indices into the given array.
     */
    public void unconsumeAroundHorizontalSlice(int[] horizontalRange, int inViewIndex,
                                               int lowestValidPage, int highestValidPage) {
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
            case IN_VIEW:
                horizontalRange[0] = inViewIndex;
                horizontalRange[1] = inViewIndex;
                for (int ii = 0; ii < _locations.length; ++ii) {
                    if (!_locations[ii]) {
                        // Skip disabled locations
                        continue;
                    }

                    final WindowLocation location = WindowLocation.values()[ii];
                    switch (location) {
                        case NEAR_RIGHT:
                        case FAR_RIGHT:
                        case NEAR_LEFT:
                        case FAR_LEFT:
                        case IN_VIEW:
                            // Offsets are relative to the center, so with center FAR_RIGHT (2) and
                            // in-view index 10, NEAR_RIGHT maps to 9 and IN_VIEW to 8.
                            final int leftOverlapIndex = inViewIndex + location.getDistanceFromInView() -
                                    _centerLocation.getDistanceFromInView();

                            // Out-of-bounds pages are disabled as they are checked, so the enabled
                            // state stays consistent with the range written out.
                            _locations[ii] = _locations[ii] &&
                                    leftOverlapIndex >= lowestValidPage &&
                                    leftOverlapIndex <= highestValidPage;

                            if (_locations[ii]) {
                                // The range starts at inViewIndex and not at the center's page, so
                                // it can include an index that no enabled location maps to.
                                if (leftOverlapIndex < horizontalRange[0]) {
                                    horizontalRange[0] = leftOverlapIndex;
                                } else if (leftOverlapIndex > horizontalRange[1]) {
                                    horizontalRange[1] = leftOverlapIndex;
                                }
                            }
                            break;
                        default:
                            // all others are disabled
                            _locations[ii] = false;
                    }
                }
                break;
            default:
                // This is reachable only with a null center or a location not listed above; a null
                // center throws a NullPointerException at the switch before this line.
                throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
        }
    }

    /**
     * Retrieve this windows enabled status for the given location.
     */
    public boolean get(WindowLocation location) {
        return _locations[location.ordinal()];
    }

    /**
     * Indexed by enum ordinal, so reordering the WindowLocation constants changes which slot each
     * location uses.
     */
    private final boolean[] _locations = new boolean[WindowLocation.values().length];
    private WindowLocation _centerLocation;
}
