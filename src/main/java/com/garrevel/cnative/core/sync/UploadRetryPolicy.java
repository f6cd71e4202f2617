package com.garrevel.cnative.core.sync;

/** Bounded exponential backoff for failed uploads. */
public final class UploadRetryPolicy {
    public static final long FIRST_DELAY_MS = 15_000L;
    public static final long MAX_DELAY_MS = 60L * 60L * 1000L;

    private UploadRetryPolicy() {
    }

    /** Returns the wait after the given consecutive failure. */
    public static long delayAfterFailure(int failureAttempt) {
        // Attempts below 1 count as 1, and the exponent stops at 8. Example: attempt 3 waits 60 s,
        // and attempt 9 would wait 3840 s but is capped at 3600 s.
        int exponent = Math.min(Math.max(1, failureAttempt) - 1, 8);
        return Math.min(MAX_DELAY_MS, FIRST_DELAY_MS * (1L << exponent));
    }
}
