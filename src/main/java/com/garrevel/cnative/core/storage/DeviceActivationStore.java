package com.garrevel.cnative.core.storage;

import java.util.Locale;

/** Persists device activation times returned by the server. */
public final class DeviceActivationStore {
    private static final String PREFIX = "device_activation_";

    private DeviceActivationStore() {}

    public static String get(String uid) {
        return SecurePrefs.getString(key(uid), "");
    }

    public static void putFromServer(String uid, String activatedAt) {
        String cleanUid = cleanUid(uid);
        String cleanActivatedAt = activatedAt == null ? "" : activatedAt.trim();
        if (cleanUid.isEmpty() || cleanActivatedAt.isEmpty()) return;
        // The first non-empty time wins: a stored value is never overwritten here. UIDs are
        // trimmed and upper-cased, so keys ignore case and surrounding spaces.
        if (get(cleanUid).isEmpty()) SecurePrefs.putString(key(cleanUid), cleanActivatedAt);
    }

    private static String key(String uid) {
        return PREFIX + cleanUid(uid);
    }

    private static String cleanUid(String uid) {
        return uid == null ? "" : uid.trim().toUpperCase(Locale.ROOT);
    }
}
