package com.elretor.zombie.model;

import java.io.Serializable;

/**
 * Immutable reading position in a folio or article: the scroll offset and the indices of the first,
 * last and focused items in view. Compared by value, so stored copies equal the constants.
 */
public class ScrollPosition implements Serializable {
    /**
     * Keep this value while the four int fields stay as they are, or stored positions can no
     * longer be deserialized.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Compare against this with equals, not ==: a deserialized or newly built (0, 0, 0, 0) is a
     * different instance.
     */
    public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

    private final int _offset;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;

    public ScrollPosition(int offset, int firstIndex, int lastIndex, int focusIndex) {
        _offset = offset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
    }

    public int getFirstIndex() {
        return _firstIndex;
    }

    public int getLastIndex() {
        return _lastIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null.
        if (!(o instanceof ScrollPosition))
            return false;
        ScrollPosition p = (ScrollPosition) o;
        return _offset == p._offset && _firstIndex == p._firstIndex && _lastIndex == p._lastIndex
                && _focusIndex == p._focusIndex;
    }

    @Override
    public int hashCode() {
        // Uses all four fields, like equals. Overflow just wraps, which is harmless for a hash.
        return ((_offset * 31 + _firstIndex) * 31 + _lastIndex) * 31 + _focusIndex;
    }

    @Override
    public String toString() {
        return "[ScrollPosition " + _offset + " " + _firstIndex + "-" + _lastIndex + " focus " + _focusIndex + "]";
    }
}
