/*
 * Subclasses BaseXmlParser to reach its protected helpers. It walks a small document tag by tag,
 * checking skipping, integer, boolean and empty-text reads, then checks which date formats the
 * parser accepts.
 */
package com.elretor.zombie.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.text.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class BaseXmlParserTest extends BaseXmlParser
{
    @Test
    public void readsTextAndSkipsUnknownTags() throws Exception
    {
        XmlPullParser p = createParser(new ByteArrayInputStream(
                "<a><skip><x>1</x></skip><n>42</n><b>TRUE</b><e/></a>".getBytes("UTF-8")));
        // Two nextTag calls land on <skip>; skipTag moves past its nested <x> element, so the next
        // nextTag lands on <n>.
        p.nextTag();
        p.nextTag();
        skipTag(p);
        p.nextTag();
        assertEquals(42, readTextAsInt(p));
        p.nextTag();
        // "TRUE" in capitals reads as false.
        assertFalse(readTextAsBoolean(p));
        p.nextTag();
        // The empty element <e/> yields "" instead of failing.
        assertEquals("", readXmlTextNoFail(p));
    }

    @Test
    public void datesTakeZuluOrColonOffsetsAndRejectBareDates() throws Exception
    {
        // "+0000" and "Z" parse to the same instant, and 12:00 at +02:00 equals 10:00 at Z.
        assertEquals(parseDateString("2013-05-01T10:00:00+0000"), parseDateString("2013-05-01T10:00:00Z"));
        assertEquals(parseDateString("2013-05-01T12:00:00+02:00"), parseDateString("2013-05-01T10:00:00Z"));
        // An empty string gives null; a date with no time part throws ParseException, and
        // assertTrue(false) fails the test if it doesn't.
        assertNull(parseDateString(""));
        try
        {
            parseDateString("2013-05-01");
            assertTrue(false);
        }
        catch (ParseException expected)
        {
        }
    }
}
