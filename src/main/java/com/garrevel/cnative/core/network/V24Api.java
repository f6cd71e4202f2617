/*
 * Sends the session, batch upload, sync, event and stage-report requests under api/v24, each with
 * the stored bearer token. Every call goes through get or post, which on a 401 asks the wrapped
 * AppApi to refresh the session through its synchronized refreshSession, then retries once.
 * Callers build most request bodies themselves. addClient is public so they can add the same
 * client fields that stageReportCreate adds to its own body.
 */
package com.garrevel.cnative.core.network;

import android.content.Context;

import com.garrevel.cnative.AppConfig;
import com.garrevel.cnative.BuildConfig;
import com.garrevel.cnative.core.storage.SecurePrefs;

import java.net.URLEncoder;

import org.json.JSONObject;

/** Client for the V2.4 session, batch upload and stage report APIs. */
public final class V24Api {
    /**
     * A separate HttpJsonClient sends the requests; appApi is used here only for the session
     * refresh.
     */
    private final HttpJsonClient client = new HttpJsonClient();
    private final AppApi appApi;

    /**
     * AppApi keeps only the application context of the argument.
     */
    public V24Api(Context context) { appApi = new AppApi(context); }

    public JSONObject sessionStart(JSONObject body) throws Exception {
        // The body is posted as given; no client fields are added here.
        return post("api/v24/session_start.php", body);
    }

    public JSONObject rawBatch(JSONObject body) throws Exception {
        return post("api/v24/raw_batch_upload.php", body);
    }

    public JSONObject latestSync(JSONObject body) throws Exception {
        return post("api/v24/latest_sync.php", body);
    }

    public JSONObject completeGroup(JSONObject body) throws Exception {
        return post("api/v24/complete_group_upload.php", body);
    }

    public JSONObject event(JSONObject body) throws Exception {
        return post("api/v24/event_upload.php", body);
    }

    public JSONObject sessionEnd(JSONObject body) throws Exception {
        return post("api/v24/session_end.php", body);
    }

    public JSONObject stageReportLatest(String uid, String protocolSessionId,
                                        String locale) throws Exception {
        // session_id is always in the query, sent as an empty value when the id is null.
        return get("api/v24/stage_report_latest.php?uid=" + enc(uid)
                + "&session_id=" + enc(protocolSessionId) + "&locale=" + enc(locale));
    }

    public JSONObject stageReportCreate(String uid, String protocolSessionId,
                                        String model, String locale) throws Exception {
        JSONObject body = new JSONObject();
        body.put("uid", uid);
        // Unlike the latest-report query, session_id and model are left out when null or empty.
        if (protocolSessionId != null && !protocolSessionId.isEmpty()) {
            body.put("session_id", protocolSessionId);
        }
        if (model != null && !model.isEmpty()) body.put("model", model);
        body.put("locale", locale);
        addClient(body);
        return post("api/v24/stage_report_create.php", body);
    }

    private JSONObject get(String path) throws Exception {
        try { return client.get(path, true); }
        catch (ApiException error) {
            // Only a 401 followed by a successful refresh gets one retry; anything else rethrows
            // the first error.
            if (error.httpCode != 401 || !appApi.refreshSession()) throw error;
            return client.get(path, true);
        }
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        try { return client.post(path, body, true); }
        catch (ApiException error) {
            // The retry re-sends the same body object once, and its failure propagates.
            if (error.httpCode != 401 || !appApi.refreshSession()) throw error;
            return client.post(path, body, true);
        }
    }

    /**
     * Sets telemetry_enabled to true on each call and reuses the app version name as
     * gateway_version. The instance id is read from the stored "install_id" key.
     */
    public static void addClient(JSONObject body) throws Exception {
        body.put("client_type", AppConfig.CLIENT_TYPE);
        body.put("client_version", BuildConfig.VERSION_NAME);
        body.put("client_platform", AppConfig.PLATFORM);
        body.put("gateway_type", AppConfig.GATEWAY_TYPE);
        body.put("gateway_version", BuildConfig.VERSION_NAME);
        body.put("client_instance_id", SecurePrefs.getString("install_id", ""));
        body.put("telemetry_enabled", true);
    }

    /**
     * A null value is encoded as an empty string, and UTF-8 form encoding turns spaces into "+".
     */
    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
