/*
 * Process-wide counter: each call atomically returns one more than the last, so concurrent callers
 * never share an id, and it starts again at 1 when the process restarts.
 */
package com.selvario.kou.dunia_batma;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids unique within the process (request codes of pending intents, notification ids).
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    /** The next id: 1, 2, 3, ... */
    public static int next() {
        return last.incrementAndGet();
    }
}
