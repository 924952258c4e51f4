/*
 * Immutable sort key for loading content that compares in four steps: tile background versus other
 * types, then lifecycle state, then sub priority, then content type. compareTo returns a negative
 * result, meaning this instance sorts first, for tile background content against any other type,
 * for a higher lifecycle ordinal, for a lower sub priority, or for a higher content type ordinal.
 */
package com.elretor.zombie.content;

import com.elretor.zombie.content.delegates.IContentLifecycle;

/**
 * Orders content by content type, lifecycle state and sub priority.
 */
public class LoadPriority implements Comparable<LoadPriority> {

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;

    /**
     * Declaration order matters because compareTo breaks final ties by ordinal: with equal state
     * and sub priority, OVERLAY (2) against TILE_FOREGROUND (3) gives 3 - 2 = 1, so
     * TILE_FOREGROUND sorts first.
     */
    public static enum ContentType {
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND
    }

    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState state, int subPriority) {
        _contentType = contentType;
        _lifecycleState = state;
        _subPriority = subPriority;
    }

    @Override
    public int compareTo(LoadPriority another) {
        // A null argument gives -1 instead of throwing, so any non-null priority sorts before
        // null.
        if(another == null) {
            return -1;
        }

        // Tile background content ranks below all other content.
        if(_contentType == ContentType.TILE_BACKGROUND)	{
            if(another._contentType != ContentType.TILE_BACKGROUND) {
                return -1;
            }
        }
        else if(another._contentType == ContentType.TILE_BACKGROUND) {
            return 1;
        }

        // Here a higher ordinal sorts first, the opposite of the sub priority step below, where a
        // lower value sorts first.
        if(_lifecycleState.ordinal() > another._lifecycleState.ordinal()) {
            return -1;
        }
        else if(another._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
            return 1;
        }

        // Only the sign of the difference is returned, so sub priorities 2 and 9 give -1, not -7.
        int diff = _subPriority - another._subPriority;
        if(diff > 0) {
            return 1;
        }
        else if(diff < 0) {
            return -1;
        }

        return another._contentType.ordinal() - _contentType.ordinal();
    }

    public ContentType getContentType() {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _lifecycleState;
    }

    public int getSubPriority() {
        return _subPriority;
    }

    @Override
    public String toString() {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
    }
}
