/*
 * Returns increasing ints from a shared atomic counter starting at 1, so concurrent callers never
 * get the same value until the counter wraps past Integer.MAX_VALUE.
 */
package net.pririvio.quranmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each PendingIntent made with one is a new one.
 */
public final class NotificationIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
