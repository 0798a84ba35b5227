package com.mivorio.dev894708.app1053564;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ within the process, e.g. request codes of pending intents.
 */
final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
