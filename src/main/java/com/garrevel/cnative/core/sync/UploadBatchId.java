/*
 * Derives a deterministic batch id from the device id, logical session, group ordinal and BLE
 * session, so identical inputs always give the same id.
 */
package com.garrevel.cnative.core.sync;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class UploadBatchId {
    private UploadBatchId() { }

    public static String stable(String sourceDeviceId,
                                String logicalSessionId,
                                long groupOrdinal,
                                long bleSession) {
        // Null parts become empty, and the fields are joined with "|".
        String seed = (sourceDeviceId == null ? "" : sourceDeviceId) + "|"
                + (logicalSessionId == null ? "" : logicalSessionId) + "|"
                + groupOrdinal + "|" + bleSession;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder("A-");
            // Uses the first 16 digest bytes as 32 uppercase hex characters after "A-".
            for (int index = 0; index < 16; index++) {
                output.append(String.format(Locale.ROOT, "%02X", digest[index]));
            }
            return output.toString();
        } catch (Exception ignored) {
            // If hashing throws, builds an id from the seed's hash code, the ordinal and the BLE
            // session instead.
            return "A-" + Math.abs(seed.hashCode()) + "-" + groupOrdinal + "-" + bleSession;
        }
    }
}
