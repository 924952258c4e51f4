/*
 * Checks Dimension's null and validity tests, and that it works as a map key by value, with width
 * and height order kept.
 */
package com.elretor.zombie.foliomodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DimensionTest
{
    @Test
    public void nullValidAndValueKey()
    {
        assertTrue(Dimension.NULL.isNull() && !Dimension.NULL.isValid());
        assertFalse(new Dimension(0, 10).isNull());
        // A zero width is not null but is not valid either.
        assertFalse(new Dimension(0, 10).isValid());
        assertTrue(new Dimension(1, 1).isValid());
        Map<Dimension, String> pool = new HashMap<Dimension, String>();
        pool.put(new Dimension(1024, 768), "bitmap");
        assertEquals("bitmap", pool.get(new Dimension(1024, 768)));
        // Swapping width and height makes a different key.
        assertFalse(pool.containsKey(new Dimension(768, 1024)));
    }
}
