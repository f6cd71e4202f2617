/*
 * Reads a user account and its bound devices from a JSON payload and writes them back in the same
 * shape, a "user" object plus a "devices" array. Missing keys fall back to defaults: id 0, empty
 * strings, locale "system" and unit "C". Since from reads exactly the key names that toJson
 * writes, parsing the text of toJson reproduces the account.
 */
package com.garrevel.cnative.core.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 用户账号和关联设备快照。 */
public final class UserAccount {
    public long id = 0L;
    public String phoneMasked = "";
    public String nickname = "";
    public String registeredAt = "";
    public String lastLoginAt = "";
    public String localePref = "system";
    public String temperatureUnit = "C";
    public final List<Device> devices = new ArrayList<>();

    /**
     * Any positive id counts as logged in, so an account from an empty or failed parse reports
     * false.
     */
    public boolean loggedIn() { return id > 0L; }

    public static final class Device {
        public String uid = "";
        public String model = "";
        public String alias = "";
        public String firstUseAt = "";
        public String lastSeenAt = "";
    }

    public static UserAccount from(JSONObject payload) {
        UserAccount a = new UserAccount();
        if (payload == null) return a;
        // Accepts the user fields either nested under "user" or flat at the top level. Devices are
        // always read from the top-level payload.
        JSONObject u = payload.optJSONObject("user");
        if (u == null) u = payload;
        a.id = u.optLong("id", 0L);
        a.phoneMasked = u.optString("phone_masked", "");
        a.nickname = u.optString("nickname", "");
        a.registeredAt = u.optString("registered_at", "");
        a.lastLoginAt = u.optString("last_login_at", "");
        a.localePref = u.optString("locale_pref", "system");
        a.temperatureUnit = u.optString("temperature_unit", "C");
        JSONArray devs = payload.optJSONArray("devices");
        if (devs != null) {
            for (int i = 0; i < devs.length(); i++) {
                JSONObject d = devs.optJSONObject(i);
                // Array entries that are not JSON objects are skipped.
                if (d == null) continue;
                Device dev = new Device();
                dev.uid = d.optString("uid", "");
                dev.model = d.optString("model", "");
                // The JSON key device_alias maps to the alias field.
                dev.alias = d.optString("device_alias", "");
                dev.firstUseAt = d.optString("first_use_at", "");
                dev.lastSeenAt = d.optString("last_seen_at", "");
                a.devices.add(dev);
            }
        }
        return a;
    }

    /** 序列化为 JSON。 */
    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        JSONObject u = new JSONObject();
        try {
            u.put("id", id).put("phone_masked", phoneMasked).put("nickname", nickname)
                    .put("registered_at", registeredAt).put("last_login_at", lastLoginAt)
                    .put("locale_pref", localePref).put("temperature_unit", temperatureUnit);
            out.put("user", u);
            JSONArray devs = new JSONArray();
            for (Device d : devices) {
                devs.put(new JSONObject().put("uid", d.uid).put("model", d.model)
                        .put("device_alias", d.alias).put("first_use_at", d.firstUseAt)
                        .put("last_seen_at", d.lastSeenAt));
            }
            out.put("devices", devs);
        } catch (Exception ignored) {}
        return out;
    }

    /** 从 JSON 字符串解析，失败时返回空账号。 */
    public static UserAccount fromJson(String json) {
        try {
            return from(new JSONObject(json));
        } catch (Exception e) {
            return new UserAccount();
        }
    }
}
