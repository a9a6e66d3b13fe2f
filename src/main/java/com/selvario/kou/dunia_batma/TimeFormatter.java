/*
 * Stateless helper that truncates to whole seconds rather than rounding; minutes keep growing past
 * 59 instead of turning into hours.
 */
package com.selvario.kou.dunia_batma;

/**
 * Formats a time in milliseconds as m:ss for the player's position and duration.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Whole minutes, a colon and two-digit seconds ("12:05"); a negative time is "0:00". */
    public static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // e.g. 725400 ms is 725 s, so 12 minutes with s = 5 gives "12:05"; 999 ms gives "0:00".
        final int seconds = ms / 1000;
        final int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
