/*
 * Stores string key-value pairs in insertion order. Because put drops null, JSON null and blank
 * values, get uses "" to mean absent and has reduces to a non-empty check. Values round-trip
 * through JSON text with toJson and fromJson.
 */
package com.garrevel.cnative.core.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通用键值配置，空值不保存。
 */
public final class ProductProfile {
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    /**
     * Any other value is turned into text with String.valueOf and trimmed, so 5 becomes "5" and "
     * a " becomes "a".
     */
    public void put(String key, Object value) {
        if (value == null || JSONObject.NULL.equals(value)) return;
        String s = String.valueOf(value).trim();
        if (!s.isEmpty()) values.put(key, s);
    }

    public String get(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }

    public String getOr(String key, String fallback) {
        String v = get(key);
        return v.isEmpty() ? fallback : v;
    }

    public boolean has(String key) {
        return !get(key).isEmpty();
    }

    public Map<String, String> copy() {
        return new LinkedHashMap<>(values);
    }

    /**
     * Entries from other overwrite matching keys, and new keys are added at the end of the order.
     * No blank values can come in, because other was filled through put too.
     */
    public void merge(ProductProfile other) {
        if (other == null) return;
        values.putAll(other.values);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public String toJson() {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, String> e : values.entrySet()) {
            try { out.put(e.getKey(), e.getValue()); } catch (Exception ignored) {}
        }
        return out.toString();
    }

    /**
     * Input that is null, blank or not a JSON object gives an empty profile. Nested objects and
     * arrays are stored as their JSON text, and JSON null members are skipped.
     */
    public static ProductProfile fromJson(String raw) {
        ProductProfile p = new ProductProfile();
        if (raw == null || raw.trim().isEmpty()) return p;
        try {
            JSONObject json = new JSONObject(raw);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                p.put(key, json.opt(key));
            }
        } catch (Exception ignored) {}
        return p;
    }
}
