/*
 * Plain JUnit checks of three static helpers, with no Android or stub cloud: which failures end a
 * session, the retry delay, and whether batch ids are stable.
 */
package com.garrevel.cnative.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garrevel.cnative.core.sync.UploadBatchId;
import com.garrevel.cnative.core.sync.UploadFailurePolicy;
import com.garrevel.cnative.core.sync.UploadRetryPolicy;

import org.junit.Test;

/** Which server failures end a queued session, the backoff, and stable batch ids. */
public class UploadPoliciesTest {
    @Test
    public void terminalFailuresAreMissingOrEndedSessionsButNeverAnOpen() {
        // A 404, or a 409 whose code or message says the session ended (in English or Chinese), is
        // terminal for raw, event and snapshot uploads. It is not terminal for session_open, and a
        // 500 with that message is not terminal either.
        assertTrue(UploadFailurePolicy.terminalSessionFailure(404, "", "", "raw"));
        assertTrue(UploadFailurePolicy.terminalSessionFailure(409, "SESSION_ENDED", "The cloud session has ended", "event"));
        assertTrue(UploadFailurePolicy.terminalSessionFailure(409, "", "云端会话已结束", "snapshot"));
        assertFalse(UploadFailurePolicy.terminalSessionFailure(409, "CONFLICT", "batch busy", "raw"));
        assertFalse(UploadFailurePolicy.terminalSessionFailure(404, "", "", "session_open"));
        assertFalse(UploadFailurePolicy.terminalSessionFailure(500, "", "session ended", "raw"));
    }

    @Test
    public void backoffDoublesFromFifteenSecondsUpToAnHour() {
        // The values fit 15 s doubled after each failure past the first, so 3 gives 15 × 2² = 60
        // s. At 9 the doubling would reach 3840 s, which is above the one-hour cap.
        assertEquals(15_000L, UploadRetryPolicy.delayAfterFailure(0));
        assertEquals(60_000L, UploadRetryPolicy.delayAfterFailure(3));
        assertEquals(3_600_000L, UploadRetryPolicy.delayAfterFailure(9));
        assertEquals(3_600_000L, UploadRetryPolicy.delayAfterFailure(40));
    }

    @Test
    public void batchIdsRepeatForTheSameItemsOnly() {
        String id = UploadBatchId.stable("owner", "CS-1", 4, 9);
        assertEquals(id, UploadBatchId.stable("owner", "CS-1", 4, 9));
        assertNotEquals(id, UploadBatchId.stable("owner", "CS-1", 4, 10));
        // The same owner, session and pair of numbers give the same id, while a different last
        // number changes it. The id checked here is 34 characters long.
        assertEquals(34, id.length());
    }
}
