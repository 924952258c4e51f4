/*
 * Writes ScrollPosition.BEGINNING through Java object streams and reads it back. It checks that
 * the copy equals the constant and has the same hash code, and that a position whose first value
 * is 120 is not equal to it.
 */
package com.elretor.zombie.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ScrollPositionTest
{
    /** Stored positions come back as copies; "never scrolled" is tested with equals against BEGINNING. */
    @Test
    public void storedCopyEqualsByValue() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(ScrollPosition.BEGINNING);
        }
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The copy is compared with equals rather than assertSame, so the check relies on equality
        // by value.
        assertEquals(ScrollPosition.BEGINNING, copy);
        assertEquals(ScrollPosition.BEGINNING.hashCode(), copy.hashCode());
        // A first component of 120, with the other three at zero, is enough to differ from
        // BEGINNING.
        assertNotEquals(ScrollPosition.BEGINNING, new ScrollPosition(120, 0, 0, 0));
    }
}
