/*
 * Builds one running picture of a device from a stream of Xm1Frame objects. Each merge overlays
 * the frame's non-blank values, trimmed, onto a single field map kept in insertion order. It also
 * records every packet type seen so far and stamps the time and the caller-supplied sequence of
 * the latest frame. Every method synchronizes on the instance, and the copy methods return
 * independent collections, so readers on other threads can iterate them without holding the lock.
 */
package com.garrevel.cnative.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 设备状态合并缓存。
 */
public final class DeviceSnapshot {
    private final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
    private final LinkedHashSet<String> packetTypes = new LinkedHashSet<>();
    private String lastPacketType = "";
    private long updatedAt = 0L;
    private long sequence = 0L;

    /**
     * A key that is missing or blank in a frame keeps its earlier value, so a partial packet never
     * erases data. The updatedAt value is taken from the frame's clientTime, not from the local
     * clock.
     */
    public synchronized void merge(Xm1Frame frame, long seq) {
        for (Map.Entry<String, String> e : frame.fields.entrySet()) {
            String v = e.getValue();
            if (v != null && !v.trim().isEmpty()) fields.put(e.getKey(), v.trim());
        }
        packetTypes.add(frame.packetType);
        lastPacketType = frame.packetType;
        updatedAt = frame.clientTime;
        sequence = seq;
    }

    public synchronized String get(String key) { return fields.get(key); }

    public synchronized String getOr(String key, String fallback) {
        String v = fields.get(key);
        return v == null || v.trim().isEmpty() ? fallback : v;
    }

    public synchronized boolean has(String key) {
        String v = fields.get(key);
        return v != null && !v.trim().isEmpty();
    }

    public synchronized Map<String, String> copyFields() {
        return new LinkedHashMap<>(fields);
    }

    public synchronized Set<String> copyPacketTypes() {
        return new LinkedHashSet<>(packetTypes);
    }

    public synchronized String lastPacketType() { return lastPacketType; }

    public synchronized long updatedAt() { return updatedAt; }

    public synchronized long sequence() { return sequence; }

    /**
     * False when nothing has been merged yet (updatedAt is 0). For example, with updatedAt at
     * 10000, the clock at 12000 and maxAgeMs at 3000, the age is 2000, which is at most 3000, so
     * the result is true.
     */
    public synchronized boolean updatedAtIsRecent(long maxAgeMs) {
        return updatedAt > 0L && System.currentTimeMillis() - updatedAt <= maxAgeMs;
    }

    /**
     * The CELLS field is split on '|' and each V or v is removed from the parts. For example,
     * "3.71V|3.70v|x" gives [3.71, 3.70]. A part that cannot be parsed is dropped silently, so the
     * list can be shorter than the number of parts.
     */
    public synchronized List<Double> cellValues() {
        String s = fields.get("CELLS");
        if (s == null || s.trim().isEmpty()) return Collections.emptyList();
        List<Double> out = new ArrayList<>();
        for (String p : s.split("\\|")) {
            String n = p.trim().replace("V", "").replace("v", "");
            try { out.add(Double.parseDouble(n)); } catch (Exception ignored) {}
        }
        return out;
    }

    public synchronized DeviceSnapshot copy() {
        DeviceSnapshot out = new DeviceSnapshot();
        out.fields.putAll(fields);
        out.packetTypes.addAll(packetTypes);
        out.lastPacketType = lastPacketType;
        out.updatedAt = updatedAt;
        out.sequence = sequence;
        return out;
    }
}
