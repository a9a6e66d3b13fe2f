/*
 * Repeats a caller-supplied tick on the main looper while started. start posts the step runnable
 * one interval ahead, and step runs the tick and reposts itself for as long as the running flag
 * holds. stop clears the flag and removes any pending post.
 */
package com.selvario.kou.dunia_batma;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every {@link #INTERVAL_MS} while started, for example to blink the
 * elapsed time while playback is paused.
 */
public class Blinker {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                // The step is reposted after the tick, so a stop called from inside the tick still
                // leaves one step queued; that step then finds running false and ends.
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** The first tick comes one interval later. Starting a running blinker changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(step, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(step);
    }
}
