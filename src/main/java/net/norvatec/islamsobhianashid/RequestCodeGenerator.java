package net.norvatec.islamsobhianashid;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so none reuses an older one. The codes
 * start well above the fixed ones the screens use (1, 2, 3 and 50).
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
