package com.mivorio.dev396765.app378077;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique within the process, so that PendingIntents with
 * different extras do not replace one another.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {}

    public static int next() {
        return lastId.incrementAndGet();
    }
}
