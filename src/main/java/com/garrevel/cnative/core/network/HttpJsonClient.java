/*
 * Sends one HTTP GET or POST per call through HttpURLConnection and returns the parsed JSON body.
 * request resolves the endpoint against AppConfig.BASE_URL and adds platform, version, install-id
 * and locale headers, plus an optional bearer token. It then writes the JSON payload and reads the
 * reply from the success or error stream. A reply counts as success only with a 2xx status and
 * "ok": true; anything else becomes an ApiException carrying the status and error code. No state
 * is kept between calls.
 */
package com.garrevel.cnative.core.network;

import com.garrevel.cnative.AppConfig;
import com.garrevel.cnative.BuildConfig;
import com.garrevel.cnative.core.i18n.I18n;
import com.garrevel.cnative.core.storage.SecurePrefs;

import java.io.BufferedReader;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Dependency-free JSON client that adds the app's request headers. */
public final class HttpJsonClient {
    public JSONObject get(String endpoint, boolean bearer) throws Exception {
        return request("GET", endpoint, null, bearer);
    }

    public JSONObject post(String endpoint, JSONObject body, boolean bearer) throws Exception {
        return request("POST", endpoint, body, bearer);
    }

    private JSONObject request(String method, String endpoint, JSONObject payload, boolean bearer) throws Exception {
        // Endpoints starting with "http" are used unchanged. Otherwise leading slashes are
        // stripped, so "/api/x" and "api/x" both join BASE_URL the same way.
        String url = endpoint.startsWith("http") ? endpoint : AppConfig.BASE_URL + endpoint.replaceFirst("^/+", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Gives 15 s to connect and 20 s for each read before an exception is thrown.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-App-Platform", AppConfig.PLATFORM);
            connection.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME);
            connection.setRequestProperty("X-App-Version-Code", String.valueOf(BuildConfig.VERSION_CODE));
            // The device header is read from the stored "install_id" key and falls back to an
            // empty string.
            connection.setRequestProperty("X-Device-ID", SecurePrefs.getString("install_id", ""));
            connection.setRequestProperty("X-App-Locale", I18n.language());
            if (bearer) {
                String token = SecurePrefs.accessToken();
                // A blank token sends no Authorization header, so the request goes out
                // anonymously.
                if (!token.trim().isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (payload != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, not the character count; a two-character
                // Chinese nickname adds 6 bytes.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int code = connection.getResponseCode();
            // Bodies for 2xx and 3xx replies are read from the input stream, and others from the
            // error stream, which can be null; read() handles that case.
            String responseText = read(code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream());
            // An empty body becomes an empty object, so the check below still throws an
            // ApiException. A non-JSON body throws a JSONException instead.
            JSONObject response = responseText.trim().isEmpty() ? new JSONObject() : new JSONObject(responseText);
            // A 3xx reply, or a 200 without "ok": true, also fails. The error code is taken from
            // error_code, then error, then "API_ERROR"; the message from message, then error, then
            // a localized default.
            if (code < 200 || code >= 300 || !response.optBoolean("ok", false)) {
                throw new ApiException(
                        code,
                        response.optString("error_code", response.optString("error", "API_ERROR")),
                        response.optString("message", response.optString("error",
                                I18n.english() ? "Request failed" : "请求失败")));
            }
            return response;
        } finally { connection.disconnect(); }
    }

    /**
     * Returns "" for a null stream. Lines are joined without separators, which leaves JSON content
     * intact.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder value = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new BufferedInputStream(stream), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) value.append(line);
        }
        return value.toString();
    }
}
