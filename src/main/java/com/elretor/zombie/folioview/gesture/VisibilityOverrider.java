package com.elretor.zombie.folioview.gesture;

/**
 * An interface that should emitted by objects that can consistently determine
 * if content is visible even if {@link View#getVisibility} reports otherwise.
 */
public interface VisibilityOverrider {
    /**
     * True when the content should be treated as visible regardless of the view's reported
     * visibility.
     */
    public boolean actingVisible();
}
