package com.mivorio.dev662530.app826005;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each different from the last. The start value comes from the
 * clock, so codes of an earlier process's pending intents are unlikely to come again.
 */
public final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private RequestCodes() {
    }

    public static int next() {
        return next.incrementAndGet();
    }
}
