/*
 * Decides whether an upload failure means the server session is gone: never for session_open
 * items, always for HTTP 404, and for HTTP 409 only when the text matches; every other status is
 * not terminal.
 */
package com.garrevel.cnative.core.sync;

import java.util.Locale;

/** 判断服务端失败是否表示会话已不存在或已结束。 */
public final class UploadFailurePolicy {
    private UploadFailurePolicy() {}

    public static boolean terminalSessionFailure(int httpCode, String errorCode,
            String message, String kind) {
        if ("session_open".equals(kind)) return false;
        if (httpCode == 404) return true;
        if (httpCode != 409) return false;
        // For example, code "CONFLICT" with message "Session closed" becomes "conflict session
        // closed", which matches on session and closed.
        String merged = ((errorCode == null ? "" : errorCode) + " "
                + (message == null ? "" : message)).toLowerCase(Locale.ROOT);
        return merged.contains("云端会话已结束")
                || merged.contains("会话不存在")
                || (merged.contains("session") && (merged.contains("ended")
                || merged.contains("closed") || merged.contains("not found")));
    }
}
