/*
 * Keeps one upload status record per owner in SecurePrefs, under keys prefixed by the trimmed
 * owner id, and reads it back as an immutable Snapshot. state writes the status, session and
 * pending count with a timestamp. success and failure call state and then set the HTTP status, the
 * error fields, and the last-success or last-error time. Only one record exists per owner, so a
 * write for another session replaces the earlier session's state.
 */
package com.garrevel.cnative.core.sync;

import com.garrevel.cnative.core.storage.SecurePrefs;

/** 上传诊断只包含状态、数量和错误码，不保存报文负载。 */
public final class UploadDiagnostics {
    private UploadDiagnostics() {}

    /**
     * Values as read by snapshot; keys never written come back as empty strings and zeros.
     */
    public static final class Snapshot {
        public final String state;
        public final String localSessionId;
        public final int pending;
        public final int httpStatus;
        public final String errorCode;
        public final String errorMessage;
        public final long updatedAt;
        public final long lastSuccessAt;
        public final long lastErrorAt;

        private Snapshot(String state, String localSessionId, int pending, int httpStatus,
                         String errorCode, String errorMessage, long updatedAt,
                         long lastSuccessAt, long lastErrorAt) {
            this.state = state;
            this.localSessionId = localSessionId;
            this.pending = pending;
            this.httpStatus = httpStatus;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.updatedAt = updatedAt;
            this.lastSuccessAt = lastSuccessAt;
            this.lastErrorAt = lastErrorAt;
        }
    }

    /**
     * For example, owner " u1 " gives upload_diag_u1_, so owners that differ only by surrounding
     * spaces share a record.
     */
    private static String prefix(String owner) {
        return "upload_diag_" + (owner == null ? "" : owner.trim()) + "_";
    }

    /**
     * Blank or null owners are ignored, so no record is written for them. A negative pending count
     * is stored as 0.
     */
    public static void state(String owner, String localSessionId, String state, int pending) {
        if (owner == null || owner.trim().isEmpty()) return;
        String key = prefix(owner);
        SecurePrefs.putString(key + "state", clean(state, 40));
        SecurePrefs.putString(key + "session", clean(localSessionId, 120));
        SecurePrefs.putLong(key + "pending", Math.max(0, pending));
        SecurePrefs.putLong(key + "updated_at", System.currentTimeMillis());
    }

    /**
     * Stores HTTP 200 and clears the error text but leaves last_error_at, so the last error time
     * survives. The state is waiting_upload while items remain, and server_confirmed otherwise.
     */
    public static void success(String owner, String localSessionId, int pending) {
        if (owner == null || owner.trim().isEmpty()) return;
        String key = prefix(owner);
        long now = System.currentTimeMillis();
        state(owner, localSessionId, pending > 0 ? "waiting_upload" : "server_confirmed", pending);
        SecurePrefs.putLong(key + "http_status", 200L);
        SecurePrefs.putString(key + "error_code", "");
        SecurePrefs.putString(key + "error_message", "");
        SecurePrefs.putLong(key + "last_success_at", now);
    }

    /**
     * Always sets the state to retry_wait. A negative status is stored as 0, the error code is cut
     * to 80 characters and the message to 240.
     */
    public static void failure(String owner, String localSessionId, int pending, int httpStatus,
                               String errorCode, String errorMessage) {
        if (owner == null || owner.trim().isEmpty()) return;
        String key = prefix(owner);
        long now = System.currentTimeMillis();
        state(owner, localSessionId, "retry_wait", pending);
        SecurePrefs.putLong(key + "http_status", Math.max(0, httpStatus));
        SecurePrefs.putString(key + "error_code", clean(errorCode, 80));
        SecurePrefs.putString(key + "error_message", clean(errorMessage, 240));
        SecurePrefs.putLong(key + "last_error_at", now);
    }

    /**
     * The owner is not checked here; a blank owner reads keys that state never writes, so every
     * default comes back.
     */
    public static Snapshot snapshot(String owner) {
        String key = prefix(owner);
        return new Snapshot(
                SecurePrefs.getString(key + "state", ""),
                SecurePrefs.getString(key + "session", ""),
                (int) SecurePrefs.getLong(key + "pending", 0L),
                (int) SecurePrefs.getLong(key + "http_status", 0L),
                SecurePrefs.getString(key + "error_code", ""),
                SecurePrefs.getString(key + "error_message", ""),
                SecurePrefs.getLong(key + "updated_at", 0L),
                SecurePrefs.getLong(key + "last_success_at", 0L),
                SecurePrefs.getLong(key + "last_error_at", 0L));
    }

    /**
     * Returns the stored state only when the record belongs to the given session; for example, a
     * record for s2 makes stateFor(owner, "s1") return an empty string.
     */
    public static String stateFor(String owner, String localSessionId) {
        Snapshot value = snapshot(owner);
        return localSessionId != null && localSessionId.equals(value.localSessionId)
                ? value.state : "";
    }

    /**
     * Trims, turns line feeds into spaces, then truncates to max characters.
     */
    private static String clean(String value, int max) {
        String out = value == null ? "" : value.trim().replace('\n', ' ');
        return out.length() > max ? out.substring(0, max) : out;
    }
}
