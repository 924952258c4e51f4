/*
 * Checks that Version is parsed from dotted text, written back out, and ordered by comparing each
 * part as a number.
 */
package com.elretor.zombie.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest
{
    @Test
    public void parsesAndOrdersByMajorMinorRevision()
    {
        Version v = Version.fromString("1.7.2");
        assertEquals("1.7.2", v.toString());
        // 1.7.2 sorts before 1.10 because the minor parts compare as numbers, so 7 is less than
        // 10.
        assertTrue(v.compareTo(Version.fromString("1.10")) < 0);
        assertTrue(Version.fromString("2").compareTo(v) > 0);
        assertEquals(0, v.compareTo(new Version(1, 7, 2)));
    }

    @Test
    public void badInputKeepsThePartParsedSoFar()
    {
        assertEquals(new Version(), Version.fromString(""));
        // Parsing stops at the non-numeric "x". The 3 read before it is kept and the trailing 1 is
        // dropped.
        assertEquals(new Version(3, 0), Version.fromString("3.x.1"));
        assertEquals("1.0.5", new Version(1, 0, 5).toCompactString());
        // Trailing zero parts are left out of the compact form, but an inner zero, as in 1.0.5,
        // stays.
        assertEquals("2", new Version(2, 0, 0).toCompactString());
    }
}
