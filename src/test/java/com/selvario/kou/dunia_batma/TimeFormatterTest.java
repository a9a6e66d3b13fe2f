/*
 * Checks that TimeFormatter.format turns milliseconds into minutes and two-digit seconds.
 */
package com.selvario.kou.dunia_batma;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesAndTwoDigitSeconds() {
        // Leftover milliseconds are dropped, so 5999 shows as 0:05.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:05", TimeFormatter.format(5999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("12:34", TimeFormatter.format(754000));
        // Minutes never roll over into hours: 4500000 ms shows as 75:00.
        assertEquals("75:00", TimeFormatter.format(4500000));
    }

    @Test
    public void negativeTimesShowZero() {
        // Negative inputs show as 0:00.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(-65000));
    }
}
