/*
 * Checks Blinker's repeating tick on the main looper by advancing virtual time in steps of
 * INTERVAL_MS. The first tick comes one full interval after start, and a repeated start keeps a
 * single schedule. Stop halts the ticks, and starting again resumes them.
 */
package com.selvario.kou.dunia_batma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkerTest {
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void ticksWhileStartedAndStopsWhenStopped() {
        final AtomicInteger ticks = new AtomicInteger();
        Blinker blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                ticks.incrementAndGet();
            }
        });

        blinker.start();
        blinker.start(); // a second start must not double the rate
        advance(Blinker.INTERVAL_MS - 1);
        assertEquals(0, ticks.get());
        advance(1);
        assertEquals(1, ticks.get());
        advance(2 * Blinker.INTERVAL_MS);
        // Two more intervals add ticks at two and three intervals, making three in all.
        assertEquals(3, ticks.get());

        blinker.stop();
        advance(10 * Blinker.INTERVAL_MS);
        assertEquals(3, ticks.get());

        blinker.start();
        advance(Blinker.INTERVAL_MS);
        assertEquals(4, ticks.get());
    }
}
