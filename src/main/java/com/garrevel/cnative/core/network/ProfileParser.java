/*
 * Flattens schema, latest-data and device-profile responses into the key/value store of a
 * ProductProfile through its put method. Each public method creates a new profile and applies a
 * fixed sequence of helpers. copy puts top-level keys as they are, copyData puts values under
 * "_data_" plus the upper-cased key, and readFields writes "_field_*" entries per displayed field.
 * readAlarms writes indexed "_alarm_<i>_" entries plus a count, and readThresholds writes named
 * temperature and cell-delta keys. A missing section is skipped, except that readAlarms then
 * records a count of 0.
 */
package com.garrevel.cnative.core.network;

import com.garrevel.cnative.core.model.ProductProfile;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Converts schema, latest and device profile responses into runtime metadata. */
public final class ProfileParser {
    private ProfileParser() { }

    /**
     * Schema responses carry no data or alarms, so no "_data_" or "_alarm_count" keys are written.
     */
    public static ProductProfile fromSchema(JSONObject root) {
        ProductProfile profile = new ProductProfile();
        copy(root.optJSONObject("product"), profile);
        copy(root.optJSONObject("battery"), profile);
        readFields(root.optJSONArray("fields"), profile);
        return profile;
    }

    /**
     * Latest-data responses carry no field list, so no "_field_" keys are written.
     */
    public static ProductProfile fromLatest(JSONObject root) {
        ProductProfile profile = new ProductProfile();
        copy(root.optJSONObject("device"), profile);
        copyData(root.optJSONObject("data"), profile);
        readAlarms(root.optJSONArray("alarms"), profile);
        readThresholds(root.optJSONArray("thresholds"), profile);
        return profile;
    }

    /** Reads the device/profile response including its realtime data. */
    public static ProductProfile fromDeviceProfile(JSONObject root) {
        // Reads device, product and battery objects before data, fields, alarms and thresholds.
        ProductProfile profile = new ProductProfile();
        copy(root.optJSONObject("device"), profile);
        copy(root.optJSONObject("product"), profile);
        copy(root.optJSONObject("battery"), profile);
        copyData(root.optJSONObject("data"), profile);
        readFields(root.optJSONArray("fields"), profile);
        readAlarms(root.optJSONArray("alarms"), profile);
        readThresholds(root.optJSONArray("thresholds"), profile);
        return profile;
    }

    /** Reads the device/profile response with activation metadata but without realtime data. */
    public static ProductProfile fromDeviceProfileWithoutRealtime(JSONObject root) {
        // Differs from fromDeviceProfile only by copying the "activation" object instead of the
        // "data" object.
        ProductProfile profile = new ProductProfile();
        copy(root.optJSONObject("device"), profile);
        copy(root.optJSONObject("product"), profile);
        copy(root.optJSONObject("battery"), profile);
        copy(root.optJSONObject("activation"), profile);
        readFields(root.optJSONArray("fields"), profile);
        readAlarms(root.optJSONArray("alarms"), profile);
        readThresholds(root.optJSONArray("thresholds"), profile);
        return profile;
    }

    /**
     * Keys are upper-cased with Locale.ROOT, so "soc" and "SOC" share entries. Items whose
     * is_display is not 1 are skipped. For {"field_key":"soc","unit":"%"}, the result is
     * _field_SOC "1", name "SOC", unit "%", group "basic", order 9999 and type "string".
     */
    private static void readFields(JSONArray fields, ProductProfile profile) {
        if (fields == null) return;
        for (int i = 0; i < fields.length(); i++) {
            JSONObject item = fields.optJSONObject(i);
            if (item == null) continue;
            String key = item.optString("field_key", "").toUpperCase(Locale.ROOT);
            if (key.isEmpty() || item.optInt("is_display", 1) != 1) continue;
            profile.put("_field_" + key, "1");
            profile.put("_field_name_" + key, item.optString("field_name", key));
            profile.put("_field_unit_" + key, item.optString("unit", ""));
            profile.put("_field_group_" + key, item.optString("display_group", "basic"));
            profile.put("_field_order_" + key, item.optInt("display_order", 9999));
            profile.put("_field_type_" + key, item.optString("data_type", "string"));
            profile.put("_field_remark_" + key, item.optString("remark", ""));
        }
    }

    /**
     * Values are stored as opt returns them, so numbers, strings and nested objects keep their
     * JSON types.
     */
    private static void copyData(JSONObject data, ProductProfile profile) {
        if (data == null) return;
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            profile.put("_data_" + key.toUpperCase(Locale.ROOT), data.opt(key));
        }
    }

    /**
     * A single item can set both the temperature and the cell-delta pair. A missing
     * threshold_value is stored as null, and the compare operator defaults to ">=".
     */
    private static void readThresholds(JSONArray thresholds, ProductProfile profile) {
        if (thresholds == null) return;
        for (int i = 0; i < thresholds.length(); i++) {
            JSONObject item = thresholds.optJSONObject(i);
            if (item == null) continue;
            String alarmCode = item.optString("alarm_code", "").toUpperCase(Locale.ROOT);
            String fieldKey = item.optString("field_key", "").toUpperCase(Locale.ROOT);
            Object value = item.opt("threshold_value");
            // Matches either alarm code TEMP_HIGH or field key T, both compared upper-cased.
            if ("TEMP_HIGH".equals(alarmCode) || "T".equals(fieldKey)) {
                profile.put("temp_high_threshold", value);
                profile.put("temp_high_compare_op", item.optString("compare_op", ">="));
            }
            if ("CELL_IMBALANCE".equals(alarmCode) || "CELL_DELTA".equals(fieldKey) || "CELLS".equals(fieldKey)) {
                profile.put("cell_delta_threshold", value);
                profile.put("cell_delta_compare_op", item.optString("compare_op", ">="));
            }
        }
    }

    /**
     * A null array still records _alarm_count 0, so readers see an explicit zero.
     */
    private static void readAlarms(JSONArray alarms, ProductProfile profile) {
        if (alarms == null) {
            profile.put("_alarm_count", 0);
            return;
        }
        // The count is the full array length. With 15 alarms, _alarm_count is 15 while only
        // _alarm_0_ to _alarm_9_ are written, and a null entry leaves a gap at its index.
        profile.put("_alarm_count", alarms.length());
        // Only the first ten alarms are kept in the profile.
        for (int i = 0; i < alarms.length() && i < 10; i++) {
            JSONObject alarm = alarms.optJSONObject(i);
            if (alarm == null) continue;
            String prefix = "_alarm_" + i + "_";
            // The title falls back to alarm_type, then a fixed default text. The time falls back
            // from created_at to server_time, then to an empty string.
            profile.put(prefix + "title", alarm.optString("alarm_title",
                    alarm.optString("alarm_type", "设备告警")));
            profile.put(prefix + "value", alarm.optString("alarm_value", ""));
            profile.put(prefix + "level", alarm.optString("alarm_level", "warn"));
            profile.put(prefix + "time", alarm.optString("created_at", alarm.optString("server_time", "")));
        }
    }

    /**
     * A null object is ignored. Keys are copied without a prefix or case change.
     */
    private static void copy(JSONObject object, ProductProfile profile) {
        if (object == null) return;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            profile.put(key, object.opt(key));
        }
    }
}
