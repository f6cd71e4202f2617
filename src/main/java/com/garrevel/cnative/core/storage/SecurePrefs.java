/*
 * Keeps app settings in one private SharedPreferences file, with the access and refresh tokens
 * encrypted by an AES-GCM key held in the Android Keystore. init must run before any other call
 * except installId, which calls init itself; every other method goes through p() and throws until
 * then. Writes use apply(), so they reach memory at once and disk later. The bootstrap config is
 * flattened into separate keys plus two JSON arrays and rebuilt by cachedBootstrap, and any
 * decrypt failure reads as an empty token, so hasSession then reports no session.
 */
package com.garrevel.cnative.core.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.garrevel.cnative.core.model.BootstrapConfig;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SecurePrefs {
    private static final String PREF = "xm_app_secure";
    /**
     * Tokens written under one alias cannot be read under another; renaming it makes decrypt
     * return "" for stored tokens, which ends the session.
     */
    private static final String ALIAS = "xm_app_token_key_v1";
    /**
     * Set only inside synchronized init and never reset, so the first context passed wins.
     */
    private static SharedPreferences prefs;

    private SecurePrefs() {}

    public static synchronized void init(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        }
    }

    private static SharedPreferences p() {
        if (prefs == null) throw new IllegalStateException("SecurePrefs not initialized");
        return prefs;
    }

    /**
     * The ID is created once as "A-" plus a random UUID and then reused; synchronized so two first
     * calls cannot store different IDs.
     */
    public static synchronized String installId(Context context) {
        init(context);
        String id = p().getString("install_id", "");
        if (id == null || id.trim().isEmpty()) {
            id = "A-" + UUID.randomUUID();
            p().edit().putString("install_id", id).apply();
        }
        return id;
    }

    /**
     * Only the tokens are encrypted; expiry strings are stored as given. If encryption throws, the
     * edit chain is never applied, so no partial token pair is written.
     */
    public static void saveTokens(String access, String refresh, String expiresAt, String refreshExpiresAt) {
        p().edit()
                .putString("access", encrypt(access))
                .putString("refresh", encrypt(refresh))
                .putString("expires_at", expiresAt)
                .putString("refresh_expires_at", refreshExpiresAt)
                .apply();
    }

    public static String accessToken() { return decrypt(p().getString("access", "")); }
    public static String refreshToken() { return decrypt(p().getString("refresh", "")); }
    /**
     * Both tokens must decrypt to non-blank text; one missing or undecryptable token counts as no
     * session.
     */
    public static boolean hasSession() { return !accessToken().trim().isEmpty() && !refreshToken().trim().isEmpty(); }

    /**
     * Removes login and profile keys only; install_id, bootstrap cache and the Keystore key are
     * kept.
     */
    public static void clearSession() {
        p().edit()
                .remove("access")
                .remove("refresh")
                .remove("expires_at")
                .remove("refresh_expires_at")
                .remove("user_id")
                .remove("nickname")
                .remove("user_profile_json")
                .apply();
    }

    /**
     * Null is stored as "", so a later getString returns "" rather than the given default.
     */
    public static void putString(String key, String value) { p().edit().putString(key, value == null ? "" : value).apply(); }
    public static String getString(String key, String def) { String v = p().getString(key, def); return v == null ? def : v; }
    public static void putBoolean(String key, boolean value) { p().edit().putBoolean(key, value).apply(); }
    public static boolean getBoolean(String key, boolean def) { return p().getBoolean(key, def); }
    public static void putLong(String key, long value) { p().edit().putLong(key, value).apply(); }
    public static long getLong(String key, long def) { return p().getLong(key, def); }
    public static void remove(String key) { p().edit().remove(key).apply(); }

    /** Removes legacy entries stored under the profile_cache_ and upload_diag_ prefixes. */
    public static synchronized void clearLegacyDeviceRuntimeData() {
        // Matching keys are collected first and then removed through one editor with a single
        // apply.
        ArrayList<String> obsolete = new ArrayList<>();
        for (Map.Entry<String, ?> entry : p().getAll().entrySet()) {
            String k = entry.getKey();
            if (k.startsWith("profile_cache_") || k.startsWith("upload_diag_")) obsolete.add(k);
        }
        // Nothing matched, so no empty edit is applied.
        if (obsolete.isEmpty()) return;
        SharedPreferences.Editor editor = p().edit();
        for (String k : obsolete) editor.remove(k);
        editor.apply();
    }

    /**
     * A null config leaves the cache untouched; each field is applied separately, not as one
     * atomic write.
     */
    public static void cacheBootstrap(BootstrapConfig c) {
        if (c == null) return;
        putString("app_name", c.appName); putString("app_subtitle", c.appSubtitle);
        putString("app_brand_name", c.brandName);
        putString("app_logo_url", c.appLogoUrl); putString("support_phone", c.supportPhone);
        putString("support_email", c.supportEmail); putString("brand_website", c.brandWebsite);
        putString("default_locale", c.defaultLocale); putString("privacy_version", c.privacyVersion);
        putString("agreement_version", c.agreementVersion); putString("privacy_url", c.privacyUrl);
        putString("agreement_url", c.agreementUrl);
        JSONArray menus = new JSONArray();
        for (BootstrapConfig.MenuItem m : c.menus) {
            // A menu entry whose JSON building throws is skipped; the rest are still cached.
            try { menus.put(new JSONObject().put("key", m.key).put("title", m.title)
                    .put("page_title", m.pageTitle).put("icon", m.icon)); } catch (Exception ignored) {}
        }
        putString("mobile_menus_json", menus.toString());
        JSONArray locales = new JSONArray();
        for (String locale : c.supportedLocales) locales.put(locale);
        putString("supported_locales_json", locales.toString());
        putLong("bootstrap_cached_at", System.currentTimeMillis());
    }

    public static BootstrapConfig cachedBootstrap() {
        BootstrapConfig c = new BootstrapConfig();
        // App name and subtitle fall back to BootstrapConfig's own defaults, the other fields to
        // fixed values here.
        c.appName = getString("app_name", c.appName); c.appSubtitle = getString("app_subtitle", c.appSubtitle);
        c.brandName = getString("app_brand_name", "");
        c.appLogoUrl = getString("app_logo_url", ""); c.supportPhone = getString("support_phone", "");
        c.supportEmail = getString("support_email", ""); c.brandWebsite = getString("brand_website", "");
        c.defaultLocale = getString("default_locale", "zh-CN"); c.privacyVersion = getString("privacy_version", "1.0");
        c.agreementVersion = getString("agreement_version", "1.0"); c.privacyUrl = getString("privacy_url", "");
        c.agreementUrl = getString("agreement_url", "");
        String menuText = getString("mobile_menus_json", "");
        // Blank text keeps the default menus. Entries without a key are dropped and an empty title
        // becomes the key, e.g. {"key":"home","title":"Home"} gives
        // MenuItem("home","Home","Home","").
        if (!menuText.trim().isEmpty()) {
            try {
                JSONArray arr = new JSONArray(menuText);
                c.menus.clear();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject m = arr.optJSONObject(i); if (m == null) continue;
                    String key = m.optString("key", "").trim(); String title = m.optString("title", "").trim();
                    String pageTitle = m.optString("page_title", title).trim();
                    String icon = m.optString("icon", "");
                    if (!key.isEmpty()) c.menus.add(new BootstrapConfig.MenuItem(key, title.isEmpty() ? key : title,
                            pageTitle, icon));
                }
                // Menus fall back to the defaults when every stored entry was dropped or the JSON
                // failed to parse.
                if (c.menus.isEmpty()) c.resetDefaultMenus();
            } catch (Exception ignored) { c.resetDefaultMenus(); }
        }
        String localeText = getString("supported_locales_json", "");
        // If the stored text is not a JSON array, the constructor throws before clear runs, so the
        // default locales remain.
        if (!localeText.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(localeText);
                c.supportedLocales.clear();
                for (int i = 0; i < arr.length(); i++) {
                    String locale = arr.optString(i, ""); if (!locale.isEmpty()) c.supportedLocales.add(locale);
                }
            } catch (Exception ignored) {}
        }
        return c;
    }

    /**
     * The key is generated on first use for GCM without padding and is loaded by alias on every
     * later call.
     */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return kg.generateKey();
    }

    private static String encrypt(String plain) {
        // Null and empty both map to "", which decrypt turns back into "" without touching the
        // Keystore.
        if (plain == null || plain.isEmpty()) return "";
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Stored as Base64 IV, a dot, then Base64 ciphertext with its tag; the cipher supplies
            // a fresh IV each call.
            return Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + "." + Base64.encodeToString(ct, Base64.NO_WRAP);
        } catch (Exception e) { throw new IllegalStateException("无法加密登录凭据", e); }
    }

    private static String decrypt(String value) {
        if (value == null || value.isEmpty()) return "";
        try {
            // A limit of 2 splits only at the first dot; any value without one counts as empty.
            String[] parts = value.split("\\.", 2);
            if (parts.length != 2) return "";
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] ct = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit tag check: altered or foreign data throws in doFinal and is returned as "".
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(c.doFinal(ct), StandardCharsets.UTF_8);
        } catch (Exception ignored) { return ""; }
    }
}
