package com.elretor.zombie.model;

/**
 * The two device orientations a folio is laid out for.
 */
public enum Orientation {
    /**
     * Adding or reordering constants changes their ordinal() values.
     */
    PORTRAIT,
    LANDSCAPE
}
