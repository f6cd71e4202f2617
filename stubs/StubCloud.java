/*
 * Each request enters handle, which holds the instance lock, logs the method and path, serves
 * files/ paths and the pages/ or reports/ HTML directly, and sends the rest through route to a
 * handler whose JSONObject answer gets ok set to true. A Failure becomes its status with ok false,
 * error_code and message, and any other exception becomes a plain-text 500. Sign-ins keep Login
 * records in a list that auth scans for the bearer access token, and refresh issues new access and
 * refresh tokens on the matching record. A V2.4 session must first be opened by session_start or
 * complete_group_upload, because the raw batch, latest sync, event and end calls look it up by
 * session_id and refuse one that has ended. Uploaded frames pass through take, which copies their
 * fields, except PACKET_TYPE, over the device's latest data and adds an alarm for each catalogue
 * threshold the values reach. A stage report summarises the groups stored for a session.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's cloud API (BuildConfig.BASE_URL), which cannot be reached here: a small
 * working server on loopback, on the JDK's HTTP server. It serves the calls that AppApi, V24Api,
 * UploadCoordinator, CloudQueue, SplashActivity, UpdateManager and RemoteImageLoader make and
 * computes every answer from its in-memory state and the request. Settings and the product
 * catalogue come from stub-cloud.json beside it. Accounts are a plain sign-in stand-in: SMS codes
 * are written to the log instead of being sent.
 */
public final class StubCloud {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final JSONObject config;
    private final String base;
    /** Access log and the "SMS" codes, newest last. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<Login> logins = new ArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, JSONObject> reports = new LinkedHashMap<>();
    private int nextUserId = 1000;

    private static final class User {
        long id; String phone; String password; String nickname; String localePref = "system";
        String temperatureUnit = "C"; String registeredAt; String lastLoginAt = "";
        final List<String> deviceUids = new ArrayList<>();
    }

    private static final class Login {
        User user; String access; long accessExpires; String refresh; long refreshExpires;
        String deviceId; String platform; String appVersion; String createdAt; String lastUsedAt;
    }

    private static final class Device {
        String uid; String model = ""; String activatedAt = ""; String lastSeenAt = "";
        final JSONObject data = new JSONObject();
        final JSONArray alarms = new JSONArray();
    }

    private static final class Session {
        String id; String requestedId; String uid; String model; String startedAt; boolean ended;
        final List<JSONObject> groups = new ArrayList<>();
        final List<String> batches = new ArrayList<>();
        final JSONArray events = new JSONArray();
        final JSONArray alarms = new JSONArray();
    }

    /** An answered error: HTTP status, error_code and message. */
    private static final class Failure extends Exception {
        final int status; final String code;
        Failure(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private StubCloud(int port) throws Exception {
        try (InputStream in = StubCloud.class.getResourceAsStream("/stub-cloud.json")) {
            config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
    }

    /** Starts the stub on the loopback port given, or on any free one for 0. */
    public static StubCloud start(int port) throws Exception {
        StubCloud cloud = new StubCloud(port);
        cloud.server.start();
        return cloud;
    }

    public static void main(String[] args) throws Exception {
        StubCloud cloud = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("Stub cloud at " + cloud.baseUrl() + " (run the app with -Dgarrevel.base_url=" + cloud.baseUrl() + ")");
        while (true) {
            Thread.sleep(1000);
            synchronized (cloud.log) {
                for (String line : cloud.log) System.out.println(line);
                cloud.log.clear();
            }
        }
    }

    public String baseUrl() { return base; }

    public void stop() { server.stop(0); }

    /** The settings and release of stub-cloud.json as held in memory, to change while it runs. */
    public JSONObject config() { return config; }

    /** Lets every access token run out, as the ttl would. */
    public synchronized void expireAccessTokens() {
        for (Login login : logins) login.accessExpires = 0;
    }

    private synchronized void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        log.add(exchange.getRequestMethod() + " /" + path);
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] input = exchange.getRequestBody().readAllBytes();
            JSONObject body = input.length == 0 ? new JSONObject() : new JSONObject(new String(input, StandardCharsets.UTF_8));
            if (path.startsWith("files/")) {
                File file = file(path.substring("files/".length()));
                if (file == null) throw new Failure(404, "NOT_FOUND", "No such file");
                send(exchange, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png", Files.readAllBytes(file.toPath()));
                return;
            }
            if (path.startsWith("pages/") || path.startsWith("reports/")) {
                send(exchange, 200, "text/html; charset=utf-8", page(path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject answer = route(path, query, body, exchange);
            answer.put("ok", true);
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Failure failure) {
            JSONObject error = new JSONObject();
            try {
                error.put("ok", false).put("error_code", failure.code).put("message", failure.getMessage());
            } catch (Exception ignored) { }
            send(exchange, failure.status, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.add("error: " + e);
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject route(String path, Map<String, String> q, JSONObject body, HttpExchange exchange) throws Exception {
        switch (path) {
            case "api/app/v1/bootstrap.php": return bootstrap(q);
            case "api/app/v1/auth/send_code.php": return sendCode(body);
            case "api/app/v1/auth/register.php": return register(body, exchange);
            case "api/app/v1/auth/login.php": return login(body, exchange);
            case "api/app/v1/auth/forgot_password.php": return forgot(body);
            case "api/app/v1/auth/refresh.php": return refresh(body);
            case "api/app/v1/auth/me.php": return me(auth(exchange, true).user);
            case "api/app/v1/auth/profile_update.php": return profileUpdate(auth(exchange, true).user, body);
            case "api/app/v1/auth/change_password.php": return changePassword(auth(exchange, true), body);
            case "api/app/v1/auth/sessions.php": return loginSessions(auth(exchange, true));
            case "api/app/v1/auth/revoke_sessions.php": return revoke(auth(exchange, true));
            case "api/app/v1/auth/delete_account.php": return deleteAccount(auth(exchange, true), body);
            case "api/app/v1/auth/logout.php": logins.remove(auth(exchange, true)); return new JSONObject();
            case "api/app/v1/device/list.php": return new JSONObject().put("devices", deviceList(auth(exchange, true).user));
            case "api/device/latest.php": return latest(device(q.get("uid")));
            case "api/miniprogram/schema.php": return schema(q.get("model"));
            case "api/app/v1/device/profile.php": return profile(device(q.get("uid")));
            case "api/v24/session_start.php": return new JSONObject().put("session_id", open(body, exchange).id);
            case "api/v24/complete_group_upload.php": return completeGroup(body, exchange);
            case "api/v24/raw_batch_upload.php": return rawBatch(body, exchange);
            case "api/v24/latest_sync.php": return latestSync(body, exchange);
            case "api/v24/event_upload.php": return event(body, exchange);
            case "api/v24/session_end.php": return sessionEnd(body, exchange);
            case "api/v24/stage_report_create.php": return reportCreate(body, exchange);
            case "api/v24/stage_report_latest.php": return reportLatest(q);
            default: throw new Failure(404, "NOT_FOUND", "Unknown API " + path);
        }
    }

    // ---- Bootstrap and files ----

    private JSONObject bootstrap(Map<String, String> q) throws Exception {
        String locale = q.getOrDefault("locale", "zh-CN");
        JSONObject settings = new JSONObject();
        JSONObject given = config.getJSONObject("settings");
        for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = given.get(key);
            settings.put(key, value instanceof String ? ((String) value).replace("{base}", base) : value);
        }
        if (file(config.optString("app_logo")) != null) settings.put("app_logo_url", base + "files/" + config.optString("app_logo"));
        JSONArray menus = new JSONArray();
        JSONArray menuItems = config.getJSONArray("menus");
        for (int i = 0; i < menuItems.length(); i++) {
            JSONObject item = menuItems.getJSONObject(i);
            menus.put(new JSONObject().put("key", item.opt("key"))
                    .put("tab_title", localized(item.opt("tab_title"), locale))
                    .put("page_title", localized(item.opt("page_title"), locale)));
        }
        JSONObject answer = new JSONObject().put("settings", settings)
                .put("supported_locales", config.getJSONArray("supported_locales")).put("menus", menus);
        File splash = file(config.optString("splash_image"));
        if (splash != null) answer.put("splash", new JSONObject().put("image_url", base + "files/" + splash.getName())
                .put("file_size", splash.length()).put("sha256", sha256(splash)));
        JSONObject release = config.getJSONObject("release");
        File apk = new File(release.getString("file"));
        boolean offered = release.optBoolean("published") && apk.isFile()
                && release.getInt("version_code") > Integer.parseInt(q.getOrDefault("version_code", "0"));
        JSONObject update = new JSONObject().put("has_update", offered).put("required", offered && release.optBoolean("required"));
        if (offered) update.put("release", new JSONObject().put("id", release.getInt("id"))
                .put("version_code", release.getInt("version_code")).put("version_name", release.getString("version_name"))
                .put("release_notes", release.optString("release_notes")).put("package_name", release.getString("package_name"))
                .put("download_url", base + "files/" + apk.getName()).put("file_size", apk.length()).put("sha256", sha256(apk)));
        return answer.put("update", update);
    }

    /** Files that the stub serves: the release APK by its path, images from beside this class. */
    private File file(String name) throws Exception {
        File apk = new File(config.getJSONObject("release").getString("file"));
        if (name.equals(apk.getName())) return apk.isFile() ? apk : null;
        if (name.isEmpty() || name.contains("/") || StubCloud.class.getResource("/" + name) == null) return null;
        return new File(StubCloud.class.getResource("/" + name).toURI());
    }

    private String page(String path) throws Exception {
        if (path.startsWith("pages/")) {
            String html = config.getJSONObject("pages").optString(path.substring("pages/".length()), "");
            if (html.isEmpty()) throw new Failure(404, "NOT_FOUND", "No such page");
            return "<html><body>" + html + "</body></html>";
        }
        JSONObject report = reports.get(path.substring("reports/".length()));
        if (report == null) throw new Failure(404, "REPORT_NOT_FOUND", "No such report");
        JSONObject s = report.getJSONObject("summary");
        return "<html><body><h1>Stage report " + report.getString("report_id") + "</h1><ul>"
                + "<li>Device: " + report.getString("uid") + " (" + s.optString("model") + ")</li>"
                + "<li>Session: " + report.getString("session_id") + "</li>"
                + "<li>Data groups: " + s.getInt("group_count") + "</li>"
                + "<li>From " + s.optString("first_at") + " to " + s.optString("last_at") + "</li>"
                + "<li>SOC: " + s.optString("soc_start") + "% → " + s.optString("soc_end") + "%</li>"
                + "<li>Highest temperature: " + s.optString("max_temperature") + " °C</li>"
                + "<li>Alarms: " + s.getInt("alarm_count") + "</li></ul></body></html>";
    }

    // ---- Accounts ----

    private JSONObject sendCode(JSONObject body) throws Exception {
        String phone = phone(body);
        String purpose = body.optString("purpose");
        boolean known = users.containsKey(phone);
        if ("register".equals(purpose) && known) throw new Failure(409, "PHONE_EXISTS", "This phone number is already registered");
        if (!"register".equals(purpose) && !known) throw new Failure(404, "USER_NOT_FOUND", "No account uses this phone number");
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        codes.put(phone + "|" + purpose, code);
        log.add("SMS to " + phone + " (" + purpose + "): " + code);
        return new JSONObject().put("expires_in", 300);
    }

    private void useCode(String phone, String purpose, String code) throws Failure {
        String expected = codes.get(phone + "|" + purpose);
        if (expected == null || !expected.equals(code)) throw new Failure(400, "CODE_INVALID", "The verification code is wrong or has expired");
        codes.remove(phone + "|" + purpose);
    }

    private JSONObject register(JSONObject body, HttpExchange exchange) throws Exception {
        String phone = phone(body);
        if (!body.optBoolean("agree_privacy")) throw new Failure(400, "AGREEMENT_REQUIRED", "Please agree to the terms");
        if (users.containsKey(phone)) throw new Failure(409, "PHONE_EXISTS", "This phone number is already registered");
        useCode(phone, "register", body.optString("code"));
        User user = new User();
        user.id = nextUserId++;
        user.phone = phone;
        user.password = password(body.optString("password"));
        user.nickname = body.optString("nickname");
        user.localePref = body.optString("locale_pref", "system");
        user.temperatureUnit = body.optString("temperature_unit", "C");
        user.registeredAt = now();
        users.put(phone, user);
        return signIn(user, exchange);
    }

    private JSONObject login(JSONObject body, HttpExchange exchange) throws Exception {
        User user = users.get(phone(body));
        if (user == null || !user.password.equals(body.optString("password"))) {
            throw new Failure(400, "LOGIN_FAILED", "Wrong phone number or password");
        }
        return signIn(user, exchange);
    }

    private JSONObject signIn(User user, HttpExchange exchange) throws Exception {
        Login login = new Login();
        login.user = user;
        login.deviceId = exchange.getRequestHeaders().getFirst("X-Device-ID");
        login.platform = exchange.getRequestHeaders().getFirst("X-App-Platform");
        login.appVersion = exchange.getRequestHeaders().getFirst("X-App-Version");
        login.createdAt = now();
        user.lastLoginAt = login.createdAt;
        logins.add(login);
        return userJson(user).put("session", tokens(login));
    }

    private JSONObject tokens(Login login) throws Exception {
        login.access = token();
        login.refresh = token();
        login.accessExpires = System.currentTimeMillis() + config.getLong("access_token_ttl_seconds") * 1000L;
        login.refreshExpires = System.currentTimeMillis() + config.getLong("refresh_token_ttl_seconds") * 1000L;
        return new JSONObject().put("access_token", login.access).put("refresh_token", login.refresh)
                .put("expires_at", time(login.accessExpires)).put("refresh_expires_at", time(login.refreshExpires));
    }

    /** A refresh token is good for one new pair of tokens. */
    private JSONObject refresh(JSONObject body) throws Exception {
        String refresh = body.optString("refresh_token");
        for (Login login : logins) {
            if (!refresh.equals(login.refresh)) continue;
            if (login.refreshExpires < System.currentTimeMillis()) {
                logins.remove(login);
                throw new Failure(401, "TOKEN_EXPIRED", "Please sign in again");
            }
            return userJson(login.user).put("session", tokens(login));
        }
        throw new Failure(401, "TOKEN_INVALID", "Please sign in again");
    }

    private JSONObject forgot(JSONObject body) throws Exception {
        User user = users.get(phone(body));
        if (user == null) throw new Failure(404, "USER_NOT_FOUND", "No account uses this phone number");
        useCode(user.phone, "reset_password", body.optString("code"));
        user.password = password(body.optString("new_password"));
        logins.removeIf(login -> login.user == user);
        return new JSONObject();
    }

    private JSONObject me(User user) throws Exception {
        return userJson(user).put("devices", deviceList(user));
    }

    private JSONObject profileUpdate(User user, JSONObject body) throws Exception {
        if (body.has("nickname")) user.nickname = body.optString("nickname").trim();
        if (body.has("locale_pref")) user.localePref = body.optString("locale_pref");
        if (body.has("temperature_unit")) user.temperatureUnit = "F".equalsIgnoreCase(body.optString("temperature_unit")) ? "F" : "C";
        return userJson(user);
    }

    private JSONObject changePassword(Login current, JSONObject body) throws Exception {
        if (!current.user.password.equals(body.optString("old_password"))) {
            throw new Failure(400, "OLD_PASSWORD_WRONG", "The current password is wrong");
        }
        current.user.password = password(body.optString("new_password"));
        return revoke(current);
    }

    private JSONObject loginSessions(Login current) throws Exception {
        JSONArray list = new JSONArray();
        for (Login login : logins) {
            if (login.user != current.user) continue;
            list.put(new JSONObject().put("is_current", login == current).put("platform", login.platform)
                    .put("app_version", login.appVersion).put("device_id", login.deviceId)
                    .put("created_at", login.createdAt).put("last_used_at", login.lastUsedAt));
        }
        return new JSONObject().put("sessions", list);
    }

    /** Signs out every other session of the user. */
    private JSONObject revoke(Login current) throws Exception {
        int before = logins.size();
        logins.removeIf(login -> login.user == current.user && login != current);
        return new JSONObject().put("revoked", before - logins.size());
    }

    private JSONObject deleteAccount(Login current, JSONObject body) throws Exception {
        User user = current.user;
        if (!user.phone.equals(phone(body))) throw new Failure(400, "PHONE_MISMATCH", "The phone number does not match this account");
        useCode(user.phone, "cancel_account", body.optString("code"));
        users.remove(user.phone);
        logins.removeIf(login -> login.user == user);
        return new JSONObject();
    }

    /** The signed-in session of the bearer token; without a token, null unless one is required. */
    private Login auth(HttpExchange exchange, boolean required) throws Failure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            if (required) throw new Failure(401, "AUTH_REQUIRED", "Please sign in");
            return null;
        }
        String token = header.substring("Bearer ".length()).trim();
        for (Login login : logins) {
            if (!token.equals(login.access)) continue;
            if (login.accessExpires < System.currentTimeMillis()) throw new Failure(401, "TOKEN_EXPIRED", "The sign-in has expired");
            login.lastUsedAt = now();
            return login;
        }
        throw new Failure(401, "TOKEN_INVALID", "Please sign in again");
    }

    private JSONObject userJson(User user) throws Exception {
        String masked = user.phone.length() == 11 ? user.phone.substring(0, 3) + "****" + user.phone.substring(7) : user.phone;
        return new JSONObject().put("user", new JSONObject().put("id", user.id).put("phone_masked", masked)
                .put("nickname", user.nickname).put("registered_at", user.registeredAt).put("last_login_at", user.lastLoginAt)
                .put("locale_pref", user.localePref).put("temperature_unit", user.temperatureUnit));
    }

    private JSONArray deviceList(User user) throws Exception {
        JSONArray list = new JSONArray();
        for (String uid : user.deviceUids) {
            Device device = devices.get(uid);
            list.put(new JSONObject().put("uid", uid).put("model", device.model).put("device_alias", "")
                    .put("first_use_at", device.activatedAt).put("last_seen_at", device.lastSeenAt));
        }
        return list;
    }

    private static String phone(JSONObject body) throws Failure {
        String phone = body.optString("phone").trim();
        if (!phone.matches("\\d{6,15}")) throw new Failure(400, "PHONE_INVALID", "Please enter a valid phone number");
        return phone;
    }

    private static String password(String value) throws Failure {
        if (value.length() < 8 || value.length() > 72 || !value.matches(".*[A-Za-z].*") || !value.matches(".*\\d.*")) {
            throw new Failure(400, "PASSWORD_WEAK", "The password needs 8 to 72 characters with letters and numbers");
        }
        return value;
    }

    // ---- Devices ----

    private Device device(String uid) throws Failure {
        Device device = devices.get(uid == null ? "" : uid.trim().toUpperCase(Locale.ROOT));
        if (device == null) throw new Failure(404, "DEVICE_NOT_FOUND", "This device has not synced yet");
        return device;
    }

    /** The catalogue entry of a model, or null. */
    private JSONObject entryOf(String model) {
        return config.optJSONObject("catalogue").optJSONObject(model == null ? "" : model.trim());
    }

    private JSONObject catalogue(String model) throws Failure {
        JSONObject entry = entryOf(model);
        if (entry == null) throw new Failure(404, "MODEL_NOT_FOUND", "Unknown model " + model);
        return entry;
    }

    private JSONObject schema(String model) throws Exception {
        JSONObject entry = catalogue(model);
        return new JSONObject().put("model", model).put("product", entry.getJSONObject("product"))
                .put("battery", entry.getJSONObject("battery")).put("fields", entry.getJSONArray("fields"));
    }

    private JSONObject latest(Device device) throws Exception {
        JSONObject entry = entryOf(device.model);
        return new JSONObject().put("device", deviceJson(device)).put("data", device.data).put("alarms", device.alarms)
                .put("thresholds", entry == null ? new JSONArray() : entry.getJSONArray("thresholds"));
    }

    private JSONObject profile(Device device) throws Exception {
        JSONObject answer = latest(device).put("activation", new JSONObject().put("uid", device.uid).put("activated_at", device.activatedAt));
        JSONObject entry = entryOf(device.model);
        if (entry != null) answer.put("product", entry.getJSONObject("product")).put("battery", entry.getJSONObject("battery"))
                .put("fields", entry.getJSONArray("fields"));
        return answer;
    }

    private JSONObject deviceJson(Device device) throws Exception {
        return new JSONObject().put("uid", device.uid).put("model", device.model)
                .put("first_use_at", device.activatedAt).put("last_seen_at", device.lastSeenAt);
    }

    /** Stores the fields as the device's latest data and raises the catalogue's alarms on them. */
    private void take(Session session, JSONObject fields) throws Exception {
        Device device = devices.get(session.uid);
        device.lastSeenAt = now();
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"PACKET_TYPE".equals(key)) device.data.put(key, fields.get(key));
        }
        JSONObject entry = entryOf(device.model);
        if (entry == null) return;
        JSONArray thresholds = entry.getJSONArray("thresholds");
        for (int i = 0; i < thresholds.length(); i++) {
            JSONObject rule = thresholds.getJSONObject(i);
            Double value = "CELLS".equals(rule.getString("field_key")) ? spread(fields.optString("CELLS"))
                    : number(fields.optString(rule.getString("field_key")));
            double limit = rule.getDouble("threshold_value");
            if (value == null || !(">".equals(rule.optString("compare_op")) ? value > limit : value >= limit)) continue;
            JSONObject alarm = new JSONObject().put("alarm_type", rule.getString("alarm_code"))
                    .put("alarm_title", rule.optString("alarm_title", rule.getString("alarm_code")))
                    .put("alarm_value", String.format(Locale.ROOT, "%s=%.3f", rule.getString("field_key"), value))
                    .put("alarm_level", rule.optString("alarm_level", "warn")).put("created_at", now());
            device.alarms.put(alarm);
            session.alarms.put(alarm);
        }
    }

    private static Double spread(String cells) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (String part : cells.split("\\|")) {
            Double value = number(part.replaceAll("[vV]", ""));
            if (value == null) continue;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        return max < min ? null : max - min;
    }

    private static Double number(String text) {
        try { return Double.parseDouble(text.trim()); } catch (Exception e) { return null; }
    }

    // ---- V2.4 sessions ----

    /** Opens the session named by requested_session_id, or reuses the one it already opened. */
    private Session open(JSONObject body, HttpExchange exchange) throws Exception {
        Login login = auth(exchange, false);
        String uid = body.optString("uid").trim().toUpperCase(Locale.ROOT);
        if (uid.isEmpty()) throw new Failure(400, "UID_REQUIRED", "uid is required");
        String requested = body.optString("requested_session_id", body.optString("session_id"));
        Session session = sessions.get(requested);
        if (session == null) {
            for (Session known : sessions.values()) if (requested.equals(known.requestedId) && uid.equals(known.uid)) session = known;
        }
        if (session != null && session.ended) throw new Failure(409, "SESSION_ENDED", "The cloud session has ended");
        Device device = devices.computeIfAbsent(uid, key -> new Device());
        device.uid = uid;
        if (!body.optString("model").isEmpty()) device.model = body.optString("model");
        if (session == null) {
            session = new Session();
            session.id = "CS-" + (sessions.size() + 1) + "-" + token().substring(0, 8).toUpperCase(Locale.ROOT);
            session.requestedId = requested;
            session.uid = uid;
            session.model = device.model;
            session.startedAt = now();
            sessions.put(session.id, session);
            if (device.activatedAt.isEmpty()) device.activatedAt = session.startedAt;
        }
        if (login != null && !login.user.deviceUids.contains(uid)) login.user.deviceUids.add(uid);
        return session;
    }

    /** The session a queued call names, which must exist and not have ended. */
    private Session existing(JSONObject body, HttpExchange exchange) throws Exception {
        auth(exchange, false);
        Session session = sessions.get(body.optString("session_id"));
        if (session == null) throw new Failure(404, "SESSION_NOT_FOUND", "Session not found");
        if (session.ended) throw new Failure(409, "SESSION_ENDED", "The cloud session has ended");
        return session;
    }

    private JSONObject completeGroup(JSONObject body, HttpExchange exchange) throws Exception {
        Session session = open(body, exchange);
        String batch = body.optString("batch_id");
        if (!session.batches.contains(batch)) {
            session.batches.add(batch);
            JSONObject fields = new JSONObject();
            JSONArray frames = body.optJSONArray("frames");
            for (int i = 0; frames != null && i < frames.length(); i++) {
                JSONObject parsed = parsed(frames.getJSONObject(i));
                for (Iterator<String> keys = parsed.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, parsed.get(key));
                }
            }
            session.groups.add(new JSONObject().put("at", now()).put("fields", fields));
            take(session, fields);
        }
        return new JSONObject().put("session_id", session.id).put("group_seq", body.optLong("group_seq"))
                .put("activation", new JSONObject().put("uid", session.uid).put("activated_at", devices.get(session.uid).activatedAt));
    }

    private JSONObject rawBatch(JSONObject body, HttpExchange exchange) throws Exception {
        Session session = existing(body, exchange);
        String batch = body.optString("batch_id");
        JSONArray frames = body.optJSONArray("frames");
        boolean duplicate = session.batches.contains(batch);
        if (!duplicate) {
            session.batches.add(batch);
            for (int i = 0; frames != null && i < frames.length(); i++) take(session, parsed(frames.getJSONObject(i)));
        }
        return new JSONObject().put("batch_id", batch).put("duplicate", duplicate)
                .put("accepted", duplicate || frames == null ? 0 : frames.length());
    }

    /** A frame's parsed fields, or the fields of its raw XM1 text. */
    private static JSONObject parsed(JSONObject frame) throws Exception {
        JSONObject parsed = frame.optJSONObject("parsed");
        if (parsed != null) return parsed;
        JSONObject fields = new JSONObject();
        String[] parts = frame.optString("raw").split(",");
        for (int i = 2; i < parts.length; i++) {
            int colon = parts[i].indexOf(':');
            if (colon > 0) fields.put(parts[i].substring(0, colon).trim().toUpperCase(Locale.ROOT), parts[i].substring(colon + 1).trim());
        }
        return fields;
    }

    private JSONObject latestSync(JSONObject body, HttpExchange exchange) throws Exception {
        Session session = existing(body, exchange);
        JSONObject data = body.optJSONObject("data");
        take(session, data == null ? new JSONObject() : data);
        return new JSONObject().put("session_id", session.id);
    }

    private JSONObject event(JSONObject body, HttpExchange exchange) throws Exception {
        Session session = existing(body, exchange);
        session.events.put(body);
        return new JSONObject().put("event_id", session.id + "-E" + session.events.length());
    }

    private JSONObject sessionEnd(JSONObject body, HttpExchange exchange) throws Exception {
        Session session = existing(body, exchange);
        session.ended = true;
        return new JSONObject().put("session_id", session.id).put("ended_at", now());
    }

    // ---- Stage reports ----

    private JSONObject reportCreate(JSONObject body, HttpExchange exchange) throws Exception {
        auth(exchange, true);
        Session session = sessions.get(body.optString("session_id"));
        if (session == null || !session.uid.equalsIgnoreCase(body.optString("uid"))) {
            throw new Failure(404, "SESSION_NOT_FOUND", "Session not found");
        }
        if (session.groups.isEmpty()) throw new Failure(409, "NO_DATA", "The session has no synced data yet");
        Double maxT = null;
        for (JSONObject group : session.groups) {
            Double t = number(group.getJSONObject("fields").optString("T"));
            if (t != null && (maxT == null || t > maxT)) maxT = t;
        }
        JSONObject first = session.groups.get(0), last = session.groups.get(session.groups.size() - 1);
        JSONObject summary = new JSONObject().put("model", session.model).put("group_count", session.groups.size())
                .put("first_at", first.getString("at")).put("last_at", last.getString("at"))
                .put("soc_start", first.getJSONObject("fields").optString("SOC")).put("soc_end", last.getJSONObject("fields").optString("SOC"))
                .put("max_temperature", maxT == null ? "" : String.format(Locale.ROOT, "%.1f", maxT))
                .put("alarm_count", session.alarms.length());
        String id = "R" + (reports.size() + 1) + "-" + session.id;
        JSONObject report = new JSONObject().put("report_id", id).put("uid", session.uid).put("session_id", session.id)
                .put("report_url", base + "reports/" + id).put("qr_url", base + "reports/" + id + "?qr=1")
                .put("created_at", now()).put("summary", summary);
        reports.put(id, report);
        return new JSONObject(report.toString());
    }

    private JSONObject reportLatest(Map<String, String> q) throws Exception {
        JSONObject latest = null;
        for (JSONObject report : reports.values()) {
            if (report.getString("session_id").equals(q.get("session_id"))
                    && report.getString("uid").equalsIgnoreCase(q.getOrDefault("uid", ""))) latest = report;
        }
        return new JSONObject().put("report", latest == null ? JSONObject.NULL : latest);
    }

    // ---- Helpers ----

    private static Object localized(Object value, String locale) {
        return value instanceof JSONObject ? ((JSONObject) value).optString(locale, ((JSONObject) value).optString("en-US")) : value;
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) {
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            // No keep-alive: a client never picks up a connection the server has already dropped.
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static String token() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format("%02x", b));
        return builder.toString();
    }

    private static String sha256(File file) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) builder.append(String.format("%02x", b));
        return builder.toString();
    }

    private static String now() { return time(System.currentTimeMillis()); }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
