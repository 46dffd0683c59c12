/*
 * Parses duration strings into milliseconds and rejects text outside the accepted form.
 */
package com.zenlerio.jio.jiocore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Event durations as the calendar provider stores them (RFC 2445). */
@RunWith(RobolectricTestRunner.class)
public class DurationTest {

    @Test
    public void readsEachUnitAndSign() throws Exception {
        assertEquals(3600_000L, millis("P3600S"));
        assertEquals(5400_000L, millis("PT1H30M"));
        assertEquals(-86400_000L, millis("-P1D"));
        // Weeks count as seven days: 2 × 7 × 86,400,000 ms.
        assertEquals(14 * 86400_000L, millis("P2W"));
        // A leading plus is allowed, and the part after T adds time to the days: one day plus one
        // minute.
        assertEquals(86400_000L + 60_000L, millis("+P1DT1M"));
    }

    @Test
    public void rejectsOtherText() throws Exception {
        // Empty text, a missing P and a year unit must each throw ParseException.
        for (String bad : new String[] {"", "1H", "P1Y"}) {
            try {
                millis(bad);
                fail(bad);
            } catch (ParseException expected) {
            }
        }
    }

    private static long millis(String text) throws ParseException {
        Duration d = new Duration();
        d.parse(text);
        return d.toMillis();
    }
}
