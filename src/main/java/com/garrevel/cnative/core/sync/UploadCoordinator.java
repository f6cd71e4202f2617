/*
 * Drains one owner's local upload queue to the cloud API a step at a time and records the outcome
 * of the latest flush in fields that callers read after it returns. flush resets those fields,
 * purges expired rows, and hands off to flushOwner. On each pass flushOwner takes the first
 * session with sendable work, in priority order: a ready session-open item, then a batch of raw
 * frames, then the next single snapshot, event or session_end item. Each send helper deletes its
 * rows on success. A retryable failure marks the rows failed and stops the flush with false, while
 * a terminal session failure quarantines the session and the flush goes on. When nothing can
 * progress, the flush records when work is next due or quarantines a session it finds stuck.
 */
package com.garrevel.cnative.core.sync;

import android.content.Context;

import com.garrevel.cnative.AppConfig;
import com.garrevel.cnative.core.network.ApiException;
import com.garrevel.cnative.core.network.V24Api;
import com.garrevel.cnative.core.storage.QueueDatabase;
import com.garrevel.cnative.core.storage.QueueItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UploadCoordinator {
    private final QueueDatabase db;
    private final V24Api api;
    /**
     * The outcome fields below describe only the most recent flush, because flush resets every one
     * of them before it does anything else.
     */
    private String lastFailure = "";
    private String lastFailureCode = "";
    private String lastFailureSession = "";
    private int lastHttpStatus = 0;
    /**
     * Set when a request in this flush succeeds; each success also clears terminalIsolation, so
     * that flag survives only if no request succeeded after the quarantine.
     */
    private boolean networkSuccess = false;
    /**
     * UploadPump stops draining and reports reconnecting when this is true after a flush.
     */
    private boolean terminalIsolation = false;
    /**
     * The queue's next attempt time, recorded only when a pass made no progress; 0 means no
     * deferral was recorded.
     */
    private long deferredUntil = 0L;

    public UploadCoordinator(Context context) {
        db = QueueDatabase.get(context);
        api = new V24Api(context);
    }

    /**
     * Flushes every session of the owner instead of favouring one session.
     */
    public boolean flush() {
        return flush("");
    }

    /**
     * Returns false only when a send failed in a way that is retried later; true covers sent work,
     * an empty queue, no owner, deferral and quarantine, which the getters tell apart.
     */
    public boolean flush(String preferredLocalSessionId) {
        lastFailure = "";
        lastFailureCode = "";
        lastFailureSession = "";
        lastHttpStatus = 0;
        networkSuccess = false;
        terminalIsolation = false;
        deferredUntil = 0L;
        // A retention of 0 keeps local rows until they are sent.
        if (AppConfig.LOCAL_RETENTION_MS > 0) db.purgeExpired(System.currentTimeMillis() - AppConfig.LOCAL_RETENTION_MS);
        String owner = CloudTelemetryPolicy.owner();
        // With no owner there is nothing to upload for, so the flush reports success after the
        // purge.
        if (owner.isEmpty()) return true;
        // A null preferred id becomes empty, which selects all of the owner's sessions.
        return flushOwner(owner, preferredLocalSessionId == null ? "" : preferredLocalSessionId.trim());
    }

    /**
     * Trimmed exception message, or the exception's simple class name when the message is blank.
     */
    public String lastFailure() {
        return lastFailure;
    }

    /**
     * The server error code for an ApiException, otherwise the exception's simple class name.
     */
    public String lastFailureCode() {
        return lastFailureCode;
    }

    public String lastFailureSession() {
        return lastFailureSession;
    }

    public int lastHttpStatus() {
        return lastHttpStatus;
    }

    public boolean networkSuccess() {
        return networkSuccess;
    }

    public boolean terminalIsolation() {
        return terminalIsolation;
    }

    public long deferredUntil() {
        return deferredUntil;
    }

    /**
     * Each outer pass sends at most one step and then rescans, since a send changes what is ready.
     * The guard caps a flush at 100 passes, and the flush then returns true with the rest left
     * queued.
     */
    private boolean flushOwner(String owner, String preferredLocalSessionId) {
        for (int guard = 0; guard < 100; guard++) {
            List<String> sessions;
            if (!preferredLocalSessionId.isEmpty()) {
                // With a preferred session, the flush ends as soon as that session has no work,
                // even if other sessions still do.
                if (!db.hasWork(owner, preferredLocalSessionId)) return true;
                sessions = Collections.singletonList(preferredLocalSessionId);
            } else {
                sessions = db.sessionIds(owner);
            }
            // With no sessions to walk, the result is true only when db.hasWork finds nothing for
            // the owner.
            if (sessions.isEmpty()) return !db.hasWork(owner);
            boolean progressed = false;
            for (String localSessionId : sessions) {
                // A ready open item goes before anything else in the session; openSession stores
                // the cloud session id for the local session through activateSession.
                QueueItem open = db.sessionOpenReady(owner, localSessionId);
                if (open != null) {
                    if (!openSession(open)) return false;
                    progressed = true;
                    // Breaking restarts the outer pass, so the queue is read again after each
                    // successful step.
                    break;
                }
                // An open item exists but sessionOpenReady did not return it, so nothing else in
                // this session is sent yet.
                if (db.hasSessionOpen(owner, localSessionId)) continue;
                // Raw frames go in batches of up to NOTIFY_BATCH_MAX and take priority over single
                // items.
                List<QueueItem> raw = db.rawBatch(owner, localSessionId, AppConfig.NOTIFY_BATCH_MAX);
                if (!raw.isEmpty()) {
                    if (!sendRaw(raw)) return false;
                    progressed = true;
                    break;
                }
                // Raw rows outside a returned batch still hold back the session's single items.
                if (db.hasRaw(owner, localSessionId)) continue;
                QueueItem next = db.nextReady(owner, localSessionId);
                if (next == null) continue;
                // A session_end is held while earlier work remains, so the end is not sent ahead
                // of that session's data.
                if ("session_end".equals(next.kind) && db.hasSessionWorkBeforeEnd(owner, next.sessionId)) {
                    continue;
                }
                if (!sendOne(next)) return false;
                progressed = true;
                break;
            }
            // No session moved: either the work is finished, or every remaining item is waiting.
            if (!progressed) {
                if (preferredLocalSessionId.isEmpty()
                        ? !db.hasWork(owner) : !db.hasWork(owner, preferredLocalSessionId)) {
                    return true;
                }
                // Records when the next item falls due, so the pump can schedule its retry.
                deferredUntil = db.nextAttemptAt(owner, preferredLocalSessionId);
                if (deferredUntil <= System.currentTimeMillis()) {
                    // Nothing is ready and nothing is waiting: isolate the stuck session.
                    String sessionId = preferredLocalSessionId;
                    // Without a preferred session, the first listed session is the one
                    // quarantined, so at most one session is isolated per flush.
                    if (sessionId.isEmpty()) {
                        List<String> all = db.sessionIds(owner);
                        sessionId = all.isEmpty() ? "" : all.get(0);
                    }
                    if (!sessionId.isEmpty()) {
                        lastFailure = "本地会话等待条件已失效，正在重建";
                        lastFailureCode = "LOCAL_SESSION_ORPHANED";
                        lastFailureSession = sessionId;
                        // Status 0 is stored because no request failed here.
                        db.quarantineSession(owner, sessionId, "orphaned_local_session", 0, lastFailure);
                        terminalIsolation = true;
                    }
                }
                // True is returned even on deferral or quarantine; callers read deferredUntil and
                // terminalIsolation to tell these cases apart.
                return true;
            }
        }
        // Guard exhausted after 100 passes: report success and leave the remaining work for the
        // next flush.
        return true;
    }

    /**
     * Turns a queued open item into a sessionStart call. On success it stores the cloud session id
     * and deletes the item. With telemetry off, the item is dropped without a request. Any
     * exception, including malformed payload JSON or an empty returned id, marks the item failed
     * and stops the flush, because open failures are never checked for terminal.
     */
    private boolean openSession(QueueItem item) {
        if (!CloudTelemetryPolicy.isEnabled()) {
            db.delete(Collections.singletonList(item.id));
            return true;
        }
        try {
            JSONObject payload = new JSONObject(item.payload);
            // Payload fields take precedence, and uid falls back to the queue row's uid.
            String uid = payload.optString("uid", item.uid);
            String model = payload.optString("model", "");
            String k = payload.optString("k", "");
            String localSessionId = item.localSessionId;
            JSONObject body = new JSONObject();
            body.put("uid", uid);
            body.put("model", model);
            // The requested id defaults to the local id, and the server's reply may assign a
            // different one.
            body.put("session_id", payload.optString("requested_session_id", localSessionId));
            body.put("telemetry_enabled", true);
            if (!k.trim().isEmpty()) body.put("k", k);
            if (payload.has("start_soc")) body.put("start_soc", payload.opt("start_soc"));
            V24Api.addClient(body);
            JSONObject response = api.sessionStart(body);
            // When the response has no session_id, the requested id is kept.
            String cloudSessionId = response.optString("session_id", body.optString("session_id"));
            if (cloudSessionId.trim().isEmpty()) throw new IllegalStateException("云端未返回 session_id");
            // The link is stored before the open item is deleted, so the item is removed only once
            // activation has run.
            db.activateSession(item.owner, localSessionId, cloudSessionId);
            db.delete(Collections.singletonList(item.id));
            networkSuccess = true;
            terminalIsolation = false;
            return true;
        } catch (Exception ex) {
            captureFailure(ex, item);
            db.fail(Collections.singletonList(item));
            return false;
        }
    }

    /**
     * Uploads a batch of raw frames in one rawBatch call and deletes all of them on success. Rows
     * are ordered by positive sequence, with non-positive sequences last and ties broken by row
     * id; for example, sequences 5, 0, 3 with ids 9, 7, 8 go out as 3, 5, 0. The batch id is built
     * from the owner, the session, and the first and last row ids in that order, so resending the
     * same rows gives UploadBatchId.stable the same inputs.
     */
    private boolean sendRaw(List<QueueItem> items) {
        List<QueueItem> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparingLong((QueueItem item) -> item.sequence > 0L
                ? item.sequence
                : Long.MAX_VALUE).thenComparingLong(item -> item.id));
        // With telemetry off, the batch is discarded as though it had been sent.
        if (!CloudTelemetryPolicy.isEnabled()) {
            List<Long> ids = new ArrayList<>();
            for (QueueItem item : sorted) {
                ids.add(item.id);
            }
            db.delete(ids);
            return true;
        }
        try {
            JSONArray frames = new JSONArray();
            // The sentinel start values mark an empty range and keep the matching fields out of
            // the body; for example, frame seqs 0, 4, 2 give seq_start 2 and seq_end 4.
            int minSeq = Integer.MAX_VALUE;
            int maxSeq = 0;
            long minClientTime = Long.MAX_VALUE;
            long maxClientTime = 0L;
            for (QueueItem item : sorted) {
                JSONObject frame = new JSONObject(item.payload);
                // The row's session id replaces any session_id already in the frame payload.
                frame.put("session_id", item.sessionId);
                frames.put(frame);
                int seq = frame.optInt("seq", 0);
                if (seq > 0) {
                    minSeq = Math.min(minSeq, seq);
                    maxSeq = Math.max(maxSeq, seq);
                }
                long clientTime = frame.optLong("client_time", 0L);
                if (clientTime > 0L) {
                    minClientTime = Math.min(minClientTime, clientTime);
                    maxClientTime = Math.max(maxClientTime, clientTime);
                }
            }
            // The list is non-empty here because flushOwner calls this only with a non-empty
            // batch.
            QueueItem first = sorted.get(0);
            QueueItem last = sorted.get(sorted.size() - 1);
            JSONObject body = new JSONObject();
            body.put("uid", first.uid);
            body.put("session_id", first.sessionId);
            body.put("batch_id", UploadBatchId.stable(first.owner, first.sessionId, first.id, last.id));
            body.put("frames", frames);
            if (minSeq != Integer.MAX_VALUE) body.put("seq_start", minSeq);
            if (maxSeq > 0) body.put("seq_end", maxSeq);
            if (minClientTime != Long.MAX_VALUE) body.put("client_time_start", minClientTime);
            if (maxClientTime > 0L) body.put("client_time_end", maxClientTime);
            V24Api.addClient(body);
            api.rawBatch(body);
            networkSuccess = true;
            terminalIsolation = false;
            List<Long> ids = new ArrayList<>();
            for (QueueItem item : sorted) {
                ids.add(item.id);
            }
            db.delete(ids);
            db.touchSessionLink(first.owner, first.localSessionId);
            return true;
        } catch (Exception ex) {
            QueueItem first = sorted.get(0);
            captureFailure(ex, first);
            // A terminal reply quarantines the whole local session and returns true, so the flush
            // moves on instead of scheduling a retry.
            if (terminal(ex, first)) {
                terminalIsolation = true;
                db.quarantineSession(first.owner, first.localSessionId,
                        "server_session_terminal", lastHttpStatus, lastFailure);
                return true;
            }
            // Any other failure marks every row of the batch failed and stops the flush.
            db.fail(sorted);
            return false;
        }
    }

    /**
     * Sends one snapshot, event or session_end item to its endpoint. A session_end is sent even
     * with telemetry off, while the other kinds are dropped in that case.
     */
    private boolean sendOne(QueueItem item) {
        if (!"session_end".equals(item.kind) && !CloudTelemetryPolicy.isEnabled()) {
            db.delete(Collections.singletonList(item.id));
            return true;
        }
        try {
            JSONObject body = new JSONObject(item.payload);
            body.put("session_id", item.sessionId);
            if ("snapshot".equals(item.kind)) api.latestSync(body);
            else if ("event".equals(item.kind)) api.event(body);
            else if ("session_end".equals(item.kind)) api.sessionEnd(body);
            networkSuccess = true;
            terminalIsolation = false;
            db.delete(Collections.singletonList(item.id));
            // A sent session_end marks the session link closed; other kinds only refresh the link.
            if ("session_end".equals(item.kind)) db.markSessionLink(item.owner, item.localSessionId, "closed");
            else db.touchSessionLink(item.owner, item.localSessionId);
            return true;
        } catch (Exception ex) {
            captureFailure(ex, item);
            if (terminal(ex, item)) {
                terminalIsolation = true;
                db.quarantineSession(item.owner, item.localSessionId,
                        "server_session_terminal", lastHttpStatus, lastFailure);
                return true;
            }
            db.fail(Collections.singletonList(item));
            return false;
        }
    }

    /**
     * With an ApiException, its HTTP code and server error code replace the defaults of 0 and the
     * class name; a null item leaves the failure session empty.
     */
    private void captureFailure(Exception exception, QueueItem item) {
        String message = exception.getMessage();
        lastFailure = message == null || message.trim().isEmpty()
                ? exception.getClass().getSimpleName()
                : message.trim();
        lastFailureSession = item == null ? "" : item.localSessionId;
        lastFailureCode = exception.getClass().getSimpleName();
        lastHttpStatus = 0;
        if (exception instanceof ApiException) {
            ApiException api = (ApiException) exception;
            lastHttpStatus = api.httpCode;
            lastFailureCode = api.errorCode;
        }
    }

    /**
     * Only ApiException failures can be terminal, and the item's kind goes to UploadFailurePolicy
     * with the code and message.
     */
    private boolean terminal(Exception exception, QueueItem item) {
        return exception instanceof ApiException
                && UploadFailurePolicy.terminalSessionFailure(
                ((ApiException) exception).httpCode,
                ((ApiException) exception).errorCode,
                exception.getMessage(),
                item.kind);
    }

}
