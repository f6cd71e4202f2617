/*
 * An immutable parsed frame: a packet type that becomes "FULL" when null, the raw text, a client
 * timestamp and a read-only ordered copy of the field map. DeviceSnapshot.merge reads it.
 */
package com.garrevel.cnative.core.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Xm1Frame {
    public final String packetType;
    public final String raw;
    public final long clientTime;
    public final Map<String, String> fields;

    public Xm1Frame(String packetType, String raw, long clientTime, Map<String, String> fields) {
        this.packetType = packetType == null ? "FULL" : packetType;
        this.raw = raw == null ? "" : raw;
        this.clientTime = clientTime;
        // Copies the map before wrapping it, so later changes to the caller's map do not reach the
        // frame.
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public String get(String key) { return fields.get(key); }

    /**
     * A frame has an identity when its UID field is present and not blank.
     */
    public boolean hasIdentity() { return notBlank(get("UID")); }

    private static boolean notBlank(String value) { return value != null && !value.trim().isEmpty(); }
}
