package com.garrevel.cnative.core.storage;

import java.util.Locale;

/** Persists activation codes returned by the server. */
public final class DeviceActivationStore {
    private static final String PREFIX = "device_activation_";

    private DeviceActivationStore() {}

    public static String get(String uid) {
        return SecurePrefs.getString(key(uid), "");
    }

    public static void putFromServer(String uid, String memo) {
        String cleanUid = cleanUid(uid);
        String cleanMemo = memo == null ? "" : memo.trim();
        if (cleanUid.isEmpty() || cleanMemo.isEmpty()) return;
        // The first non-empty code wins: a stored value is never overwritten here. UIDs are
        // trimmed and upper-cased, so keys ignore case and surrounding spaces.
        if (get(cleanUid).isEmpty()) SecurePrefs.putString(key(cleanUid), cleanMemo);
    }

    private static String key(String uid) {
        return PREFIX + cleanUid(uid);
    }

    private static String cleanUid(String uid) {
        return uid == null ? "" : uid.trim().toUpperCase(Locale.ROOT);
    }
}
