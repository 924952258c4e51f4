package com.elretor.zombie.foliomodel;

/**
 * Immutable width and height in pixels, compared by value.
 */
public class Dimension {
    /**
     * Shared 0 x 0 value. isNull and equals compare the sides, so any 0 x 0 Dimension counts, not
     * just this instance.
     */
    public static final Dimension NULL = new Dimension(0, 0);

    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * True for the empty size (0 x 0), which stands for "no size".
     */
    public boolean isNull() {
        return width == 0 && height == 0;
    }

    /**
     * True when both sides are positive, so a bitmap of this size can exist.
     */
    public boolean isValid() {
        return width > 0 && height > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Dimension))
            return false;
        Dimension d = (Dimension) o;
        return width == d.width && height == d.height;
    }

    @Override
    public int hashCode() {
        // Consistent with equals. Collisions can still happen: 3x4 and 2x35 both hash to 97.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
