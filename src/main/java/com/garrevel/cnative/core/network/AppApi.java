/*
 * Sends the app's bootstrap, account and device requests through one HttpJsonClient, and turns the
 * bootstrap response into a BootstrapConfig that is cached through SecurePrefs. Request bodies
 * start from base(), which adds the install id, platform, version and locale on each call. Calls
 * that need a session go through authedGet or authedPost: on a 401 they run refresh() once with
 * the stored refresh token and retry a single time. A successful refresh, login or registration
 * stores the new tokens and user fields through saveSession. Code sending, password reset, latest
 * data, schema and device profile calls pass bearer=false and are never retried.
 */
package com.garrevel.cnative.core.network;

import android.content.Context;

import com.garrevel.cnative.AppConfig;
import com.garrevel.cnative.BuildConfig;
import com.garrevel.cnative.core.i18n.I18n;
import com.garrevel.cnative.core.model.BootstrapConfig;
import com.garrevel.cnative.core.storage.SecurePrefs;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bootstrap, authentication and session-refresh calls of the app API. */
public final class AppApi {
    /**
     * HttpJsonClient holds no fields, so this one instance serves every request made by this
     * object.
     */
    private final HttpJsonClient client = new HttpJsonClient();
    private final Context context;

    /**
     * Keeps the application context rather than the one passed in, so a passed activity is not
     * held; base() needs it for the install id.
     */
    public AppApi(Context context) { this.context = context.getApplicationContext(); }

    /** Uses the authorized bootstrap request when a session is stored. */
    public BootstrapConfig bootstrap() throws Exception {
        return bootstrap(SecurePrefs.hasSession());
    }

    /**
     * @param authorized request the bootstrap with the stored session; only
     * honoured while a session is actually present.
     */
    public BootstrapConfig bootstrap(boolean authorized) throws Exception {
        // The current UI language goes out as the locale query parameter, so the server can
        // localize settings and menu titles.
        String locale = I18n.language();
        // enc URL-encodes the version name and locale; for example, a version name of "1.2 beta"
        // is sent as "1.2+beta".
        String path = "api/app/v1/bootstrap.php?platform=android&version_code="
                + BuildConfig.VERSION_CODE
                + "&version_name=" + enc(BuildConfig.VERSION_NAME)
                + "&locale=" + enc(locale);
        // hasSession is checked again here, so bootstrap(true) falls back to an anonymous GET when
        // no session is stored. The authorized path can also refresh and retry on a 401.
        JSONObject response = authorized && SecurePrefs.hasSession()
                ? authedGet(path) : client.get(path, false);
        // Starts from the BootstrapConfig defaults; any section missing from the response leaves
        // those defaults in place.
        BootstrapConfig config = new BootstrapConfig();
        JSONObject settings = response.optJSONObject("settings");
        if (settings != null) {
            // App name, subtitle and maintenance message fall back to the config's own defaults.
            // Subtitle, brand name and logo accept two key spellings, and the first one is
            // preferred.
            config.appName = settings.optString("app_name", config.appName);
            config.appSubtitle = settings.optString("app_subtitle",
                    settings.optString("subtitle", config.appSubtitle));
            config.brandName = settings.optString("app_brand_name",
                    settings.optString("brand_name", ""));
            config.appLogoUrl = settings.optString("app_logo_url",
                    settings.optString("logo_url", ""));
            config.supportPhone = settings.optString("support_phone", "");
            config.supportEmail = settings.optString("support_email", "");
            config.brandWebsite = settings.optString("brand_website", "");
            // Fallbacks for missing keys: locale zh-CN, app enabled, login required, no
            // maintenance, policy versions "1.0", splash minimum 1200 ms.
            config.defaultLocale = settings.optString("default_locale", "zh-CN");
            config.appEnabled = settings.optBoolean("app_enabled", true);
            config.loginRequired = settings.optBoolean("login_required", true);
            config.maintenanceMode = settings.optBoolean("maintenance_mode", false);
            config.maintenanceMessage = settings.optString("maintenance_message", config.maintenanceMessage);
            config.privacyVersion = settings.optString("privacy_version", "1.0");
            config.agreementVersion = settings.optString("agreement_version", "1.0");
            config.privacyUrl = settings.optString("privacy_url", "");
            config.agreementUrl = settings.optString("agreement_url", "");
            config.splashMinDurationMs = settings.optLong("splash_min_duration_ms", 1200L);
        }
        JSONArray locales = response.optJSONArray("supported_locales");
        if (locales != null) {
            // The default locales are replaced whenever the array is present. Empty entries are
            // dropped, so an array of only empty strings leaves the list empty.
            config.supportedLocales.clear();
            for (int i = 0; i < locales.length(); i++) {
                String value = locales.optString(i, "");
                if (!value.isEmpty()) config.supportedLocales.add(value);
            }
        }
        JSONObject splash = response.optJSONObject("splash");
        if (splash != null) {
            // A missing image URL or hash becomes an empty string, and a missing size becomes 0.
            config.splashUrl = splash.optString("image_url", "");
            config.splashSha256 = splash.optString("sha256", "");
            config.splashSize = splash.optLong("file_size", 0);
        }
        JSONObject update = response.optJSONObject("update");
        if (update != null) {
            // Both update flags default to false. Release details are filled only when the nested
            // release object is present.
            config.hasUpdate = update.optBoolean("has_update", false);
            config.updateRequired = update.optBoolean("required", false);
            JSONObject release = update.optJSONObject("release");
            if (release != null) {
                config.releaseId = release.optInt("id", 0);
                config.releaseVersionCode = release.optInt("version_code", 0);
                config.releaseVersionName = release.optString("version_name", "");
                config.releaseNotes = release.optString("release_notes", "");
                config.apkUrl = release.optString("download_url", "");
                config.apkSha256 = release.optString("sha256", "");
                config.apkSize = release.optLong("file_size", 0);
                config.packageName = release.optString("package_name", "");
            }
        }
        JSONArray menus = response.optJSONArray("menus");
        // Menus are replaced only when the array has at least one element; a missing or empty
        // array keeps the default menus.
        if (menus != null && menus.length() > 0) {
            config.menus.clear();
            for (int i = 0; i < menus.length(); i++) {
                JSONObject item = menus.optJSONObject(i);
                if (item == null) continue;
                // The key comes from "key" or "menu_key", and the tab title from "tab_title" or
                // "title". The page title defaults to the trimmed tab title, even when that is
                // empty.
                String key = item.optString("key", item.optString("menu_key", "")).trim();
                String tabTitle = item.optString("tab_title", item.optString("title", "")).trim();
                String pageTitle = item.optString("page_title", tabTitle).trim();
                String icon = item.optString("icon", "");
                // Items without a key are skipped. For {"key":"home"}, the tab title becomes
                // "home" and the page title stays empty.
                if (key.isEmpty()) continue;
                config.menus.add(new BootstrapConfig.MenuItem(
                        key, tabTitle.isEmpty() ? key : tabTitle, pageTitle, icon));
            }
            // If every element was skipped, the defaults are restored, so a non-empty but unusable
            // array does not leave the menu list empty.
            if (config.menus.isEmpty()) config.resetDefaultMenus();
        }
        // Reached only after a successful response; an ApiException or a JSON error propagates
        // before anything is cached.
        SecurePrefs.cacheBootstrap(config);
        return config;
    }

    /**
     * Sent without a bearer token; purpose is passed to the server unchanged.
     */
    public JSONObject sendCode(String phone, String purpose) throws Exception {
        JSONObject body = base();
        body.put("phone", phone); body.put("purpose", purpose);
        return client.post("api/app/v1/auth/send_code.php", body, false);
    }

    public JSONObject register(
            String phone, String code, String password, String nickname, boolean agreed) throws Exception {
        JSONObject body = base();
        body.put("phone", phone); body.put("code", code); body.put("password", password);
        body.put("nickname", nickname); body.put("agree_privacy", agreed);
        // The policy versions and the language preference come from SecurePrefs, falling back to
        // "1.0", "1.0" and "system".
        body.put("privacy_version", SecurePrefs.getString("privacy_version", "1.0"));
        body.put("agreement_version", SecurePrefs.getString("agreement_version", "1.0"));
        body.put("locale_pref", SecurePrefs.getString("language", "system"));
        body.put("temperature_unit", I18n.temperatureUnit());
        JSONObject response = client.post("api/app/v1/auth/register.php", body, false);
        // The session is saved before the response is returned. A response without a "session"
        // object leaves the stored tokens unchanged.
        saveSession(response); return response;
    }

    public JSONObject login(String phone, String password) throws Exception {
        JSONObject body = base();
        body.put("phone", phone); body.put("password", password);
        JSONObject response = client.post("api/app/v1/auth/login.php", body, false);
        saveSession(response); return response;
    }

    /**
     * Unlike login and register, a password reset stores no session.
     */
    public JSONObject forgot(String phone, String code, String newPassword) throws Exception {
        JSONObject body = base();
        body.put("phone", phone); body.put("code", code); body.put("new_password", newPassword);
        return client.post("api/app/v1/auth/forgot_password.php", body, false);
    }

    public JSONObject me() throws Exception {
        // Authorized GET localized to the current language, with refresh-and-retry on a 401.
        return authedGet("api/app/v1/auth/me.php?locale=" + enc(I18n.language()));
    }

    public JSONObject updateProfile(String nickname, String locale, String temperatureUnit) throws Exception {
        JSONObject body = base();
        body.put("nickname", nickname);
        body.put("locale_pref", locale); body.put("temperature_unit", temperatureUnit);
        // Sends nickname, locale and unit together; each value is put into the body as given.
        return authedPost("api/app/v1/auth/profile_update.php", body);
    }

    public JSONObject changePassword(String oldPassword, String newPassword) throws Exception {
        JSONObject body = base();
        body.put("old_password", oldPassword); body.put("new_password", newPassword);
        return authedPost("api/app/v1/auth/change_password.php", body);
    }

    public JSONObject sessions() throws Exception {
        return authedGet("api/app/v1/auth/sessions.php");
    }

    public JSONObject revokeOtherSessions() throws Exception {
        // The body carries only the common fields from base().
        return authedPost("api/app/v1/auth/revoke_sessions.php", base());
    }

    public JSONObject deleteAccount(String phone, String code, String password) throws Exception {
        JSONObject body = base();
        body.put("phone", phone); body.put("code", code); body.put("password", password);
        // Only the server is asked to delete the account; no local session data is cleared here.
        return authedPost("api/app/v1/auth/delete_account.php", body);
    }

    public JSONObject deviceList() throws Exception {
        return authedGet("api/app/v1/device/list.php?locale=" + enc(I18n.language()));
    }

    public JSONObject latest(String deviceKey) throws Exception {
        // Public latest-data lookup by device key, sent without a bearer token.
        return client.get("api/device/latest.php?uid=" + enc(deviceKey), false);
    }

    public JSONObject schema(String model) throws Exception {
        return client.get("api/miniprogram/schema.php?model=" + enc(model), false);
    }

    /** Loads the product, display, alarm and threshold profile of a device. */
    public JSONObject deviceProfile(String deviceKey) throws Exception {
        // Sent without a bearer token, so no session refresh happens on failure.
        return client.get("api/app/v1/device/profile.php?uid=" + enc(deviceKey)
                + "&locale=" + enc(I18n.language()), false);
    }

    public void logoutQuietly() {
        // The server logout is tried only while a session exists, and any failure is ignored.
        try { if (SecurePrefs.hasSession()) authedPost("api/app/v1/auth/logout.php", base()); }
        catch (Exception ignored) { }
        // Runs whether or not the server call succeeded, so the local session is always cleared.
        SecurePrefs.clearSession();
    }

    /** Refreshes the stored session with its refresh token. */
    public synchronized boolean refreshSession() { return refresh(); }

    /**
     * At most two attempts are made. A non-401 error, or a failed refresh, rethrows the first
     * exception. An error on the retry propagates without another refresh.
     */
    private JSONObject authedGet(String path) throws Exception {
        try { return client.get(path, true); }
        catch (ApiException ex) {
            // Only HTTP 401 triggers a refresh; other statuses are thrown unchanged.
            if (ex.httpCode != 401 || !refresh()) throw ex;
            return client.get(path, true);
        }
    }

    /**
     * Same single refresh-and-retry as authedGet, re-sending the same body object.
     */
    private JSONObject authedPost(String path, JSONObject body) throws Exception {
        try { return client.post(path, body, true); }
        catch (ApiException ex) {
            if (ex.httpCode != 401 || !refresh()) throw ex;
            return client.post(path, body, true);
        }
    }

    /**
     * Returns false without any network call when no refresh token is stored.
     */
    private boolean refresh() {
        String refreshToken = SecurePrefs.refreshToken();
        if (refreshToken.trim().isEmpty()) return false;
        try {
            JSONObject body = base(); body.put("refresh_token", refreshToken);
            // The refresh request itself carries no bearer token; the refresh token goes in the
            // body.
            saveSession(client.post("api/app/v1/auth/refresh.php", body, false)); return true;
        } catch (ApiException ex) {
            // The session is cleared only when the server rejects the token (401, TOKEN_INVALID or
            // TOKEN_EXPIRED). Other failures, such as a 500 or a network error, keep the tokens
            // for a later attempt.
            if (ex.httpCode == 401 || "TOKEN_INVALID".equals(ex.errorCode) || "TOKEN_EXPIRED".equals(ex.errorCode)) {
                SecurePrefs.clearSession();
            }
            return false;
        } catch (Exception ex) { return false; }
    }

    /**
     * A new object is built on each call, so callers can add fields without affecting other
     * requests.
     */
    private JSONObject base() throws Exception {
        JSONObject body = new JSONObject();
        body.put("device_id", SecurePrefs.installId(context));
        body.put("platform", AppConfig.PLATFORM); body.put("app_version", BuildConfig.VERSION_NAME);
        body.put("version_code", BuildConfig.VERSION_CODE);
        body.put("locale", I18n.language()); return body;
    }

    /**
     * Both sections are optional. A user without an id is stored with user_id "0", and a missing
     * nickname as an empty string.
     */
    private static void saveSession(JSONObject response) {
        JSONObject session = response.optJSONObject("session");
        if (session != null) SecurePrefs.saveTokens(session.optString("access_token", ""),
                session.optString("refresh_token", ""), session.optString("expires_at", ""),
                session.optString("refresh_expires_at", ""));
        JSONObject user = response.optJSONObject("user");
        if (user != null) {
            SecurePrefs.putString("user_id", String.valueOf(user.optInt("id", 0)));
            SecurePrefs.putString("nickname", user.optString("nickname", ""));
        }
    }

    /**
     * A null value is encoded as an empty string. UTF-8 form encoding turns spaces into "+".
     */
    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
