/*
 * Holds at most one complete four-frame packet group for the current session and uploads it to the
 * server, one request at a time. beginSession sets the device identity and makes the queue active.
 * offerCompleteGroup stores the newest group, and a delayed task posted through Threading.MAIN
 * then hands the send to the Threading.UPLOAD executor. A generation counter, raised by
 * beginSession and disconnect, lets scheduled tasks and in-flight requests from an earlier session
 * detect that they are stale, so their results are dropped. One lock guards all mutable fields,
 * and each state change is reported to the listener through Threading.main.
 */
package com.garrevel.cnative.core.sync;

import android.content.Context;

import com.garrevel.cnative.AppConfig;
import com.garrevel.cnative.core.model.Xm1Frame;
import com.garrevel.cnative.core.network.V24Api;
import com.garrevel.cnative.core.storage.DeviceActivationStore;
import com.garrevel.cnative.core.util.Threading;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudQueue {
    /**
     * Receives the state label, a count from 0 to 2 of groups waiting or in flight for the current
     * generation, the cloud session id, and the activation timestamp.
     */
    public interface Listener {
        void onState(String state, int pending, String cloudSession, String activation);
    }

    private final Object lock = new Object();
    private final V24Api api;
    private Listener listener;
    /**
     * The single waiting group. A later offer overwrites it, so only the newest complete group is
     * sent.
     */
    private PacketGroupAccumulator.Result pending;

    private String uid = "";
    private String model = "";
    private String key = "";
    private String localSessionId = "";
    private String cloudSessionId = "";
    private String activatedAt = "";
    private String state = "enabled_waiting";
    private boolean active = false;
    private boolean uploading = false;
    /**
     * Raised on every beginSession and disconnect. Scheduled tasks and requests capture it and
     * give up when it no longer matches.
     */
    private long generation = 0L;
    /**
     * Generation of the delayed task that is currently posted, or -1 when none is posted.
     */
    private long scheduledGeneration = -1L;
    private long inFlightGeneration = -1L;
    /**
     * Start time of the last request, used by scheduleLocked to space requests apart.
     */
    private long lastRequestStartedAt = 0L;

    public CloudQueue(Context context) {
        this.api = new V24Api(context.getApplicationContext());
    }

    public boolean available() { return true; }
    public void discardForLogout() { }
    public void setListener(Listener listener) { synchronized (lock) { this.listener = listener; } }

    public void beginSession(String uid, String model, String key, String localSessionId) {
        synchronized (lock) {
            generation++;
            // Trimmed and upper-cased, so " ab12 " is stored as "AB12". The key gets the same
            // treatment below.
            this.uid = clean(uid).toUpperCase(Locale.ROOT);
            this.model = clean(model);
            this.key = clean(key).toUpperCase(Locale.ROOT);
            this.localSessionId = clean(localSessionId);
            cloudSessionId = "";
            activatedAt = DeviceActivationStore.get(this.uid);
            pending = null;
            // Resetting this makes any delayed task left over from the previous session exit at
            // its first check.
            scheduledGeneration = -1L;
            // The queue is active only when both the uid and the local session id are non-empty
            // after trimming. Otherwise the state is "offline" and offers are ignored.
            active = !this.uid.isEmpty() && !this.localSessionId.isEmpty();
            state = active ? "enabled_waiting" : "offline";
            notifyLocked();
        }
    }

    public void offerCompleteGroup(PacketGroupAccumulator.Result result) {
        // Accepts only complete groups with exactly four frames. Partial accumulator results are
        // dropped silently.
        if (result == null || !result.complete || result.frames.size() != 4) return;
        synchronized (lock) {
            if (!active) return;
            pending = result;
            // If a request for this generation is already running, the state stays "syncing". The
            // new group is scheduled once that request finishes, because scheduleLocked returns
            // early while uploading.
            state = uploading && inFlightGeneration == generation ? "syncing" : "waiting_upload";
            scheduleLocked();
            notifyLocked();
        }
    }

    public void disconnect() {
        synchronized (lock) {
            // Does not touch the uploading flag. A request in flight runs to the end, and the
            // generation check then discards its result. The state returns to "enabled_waiting"
            // rather than "offline".
            generation++;
            active = false;
            pending = null;
            scheduledGeneration = -1L;
            uid = "";
            model = "";
            key = "";
            localSessionId = "";
            cloudSessionId = "";
            activatedAt = "";
            state = "enabled_waiting";
            notifyLocked();
        }
    }

    public int pending() {
        synchronized (lock) {
            // One for a waiting group plus one for a request of the current generation, so the
            // result is 0, 1 or 2.
            return (pending == null ? 0 : 1) + (uploading && inFlightGeneration == generation ? 1 : 0);
        }
    }

    public int pending(String localSessionId) {
        synchronized (lock) {
            // Returns 0 when the given session is not the current one.
            return this.localSessionId.equals(clean(localSessionId)) ? pending() : 0;
        }
    }

    public String resolvedSession(String localSessionId) {
        synchronized (lock) {
            return this.localSessionId.equals(clean(localSessionId)) ? cloudSessionId : "";
        }
    }

    public String state() { synchronized (lock) { return state; } }

    private void scheduleLocked() {
        // Returns early when a task for this generation is already posted, so repeated offers do
        // not stack timers.
        if (!active || uploading || scheduledGeneration == generation || pending == null) return;
        // Waits out the remainder of the minimum interval. For example, with a 5000 ms interval
        // and the last request started 2000 ms ago, the delay is 3000 ms. Before the first
        // request, lastRequestStartedAt is 0, so the delay is 0.
        long delay = Math.max(0L, AppConfig.ATOMIC_UPLOAD_MIN_INTERVAL_MS
                - (System.currentTimeMillis() - lastRequestStartedAt));
        long gen = generation;
        scheduledGeneration = gen;
        Threading.MAIN.postDelayed(() -> {
            synchronized (lock) {
                // A reset or replaced scheduledGeneration means this task was superseded.
                if (scheduledGeneration != gen) return;
                scheduledGeneration = -1L;
                if (gen != generation || !active) return;
            }
            // The network call runs on the upload executor, outside the lock.
            Threading.UPLOAD.execute(() -> uploadNext(gen));
        }, delay);
    }

    private void uploadNext(long gen) {
        PacketGroupAccumulator.Result batch;
        String uid;
        String model;
        String key;
        String sessionId;
        synchronized (lock) {
            // Checks again, because the session or queue may have changed between posting and
            // execution.
            if (gen != generation || !active || uploading || pending == null) return;
            batch = pending;
            // The group is removed from pending before sending, which frees the slot for a newer
            // group during the request.
            pending = null;
            uploading = true;
            inFlightGeneration = gen;
            lastRequestStartedAt = System.currentTimeMillis();
            // Identity values are copied under the lock, so the request uses one consistent set
            // even if the session changes mid-request.
            uid = this.uid;
            model = this.model;
            key = this.key;
            sessionId = localSessionId;
            state = "syncing";
            notifyLocked();
        }

        boolean ok = false;
        String returnedSession = "";
        String activation = "";
        // Runs without the lock. Any exception leaves ok false and the activation empty.
        try {
            JSONObject response = api.completeGroup(body(uid, model, key, sessionId, batch));
            ok = response.optBoolean("ok", false);
            // The server may assign a different session id. The local id is used when none is
            // returned.
            returnedSession = response.optString("session_id", sessionId);
            JSONObject record = response.optJSONObject("activation");
            activation = record == null ? "" : record.optString("activated_at", "");
            // The activation is persisted only when the request succeeded and a non-empty
            // timestamp came back.
            if (ok && !activation.isEmpty()) DeviceActivationStore.putFromServer(uid, activation);
        } catch (Exception ignored) { }

        synchronized (lock) {
            // Exits if this request no longer owns the uploading flag.
            if (!uploading || inFlightGeneration != gen) return;
            uploading = false;
            inFlightGeneration = -1L;
            // The request belonged to an earlier session, so its result is ignored. A group the
            // new session queued meanwhile is still scheduled, since scheduleLocked was blocked
            // while uploading.
            if (gen != generation) {
                if (active) {
                    state = pending == null ? "enabled_waiting" : "waiting_upload";
                    scheduleLocked();
                    notifyLocked();
                }
                return;
            }
            if (ok) {
                cloudSessionId = returnedSession;
                if (!activation.isEmpty()) activatedAt = activation;
                // If a newer group arrived during the request, the state shows "waiting_upload"
                // whatever the outcome.
                state = pending == null ? "server_confirmed" : "waiting_upload";
            } else {
                state = pending == null ? "upload_failed" : "waiting_upload";
            }
            // Called after uploading is cleared, so a group offered during the request is sent
            // next.
            scheduleLocked();
            notifyLocked();
        }
    }

    /**
     * Builds the request JSON. For session "S1" and group ordinal 7, batch_id is "A-S1-7" and
     * client_event_id is "ATOMIC-S1-7", so resending the same group repeats the same ids.
     */
    private static JSONObject body(String uid,
                                   String model,
                                   String key,
                                   String sessionId,
                                   PacketGroupAccumulator.Result batch) throws Exception {
        JSONObject body = new JSONObject();
        body.put("uid", uid);
        body.put("model", model);
        // The "k" field is omitted when the key is empty.
        if (!key.isEmpty()) body.put("k", key);
        body.put("session_id", sessionId);
        body.put("requested_session_id", sessionId);
        body.put("batch_id", "A-" + sessionId + "-" + batch.groupOrdinal);
        body.put("group_seq", batch.groupOrdinal);
        body.put("client_event_id", "ATOMIC-" + sessionId + "-" + batch.groupOrdinal);
        body.put("start_soc", batch.snapshot.get("SOC"));
        JSONArray frames = new JSONArray();
        for (int index = 0; index < batch.frames.size(); index++) {
            Xm1Frame frame = batch.frames.get(index);
            JSONObject parsed = new JSONObject();
            for (Map.Entry<String, String> entry : frame.fields.entrySet()) {
                parsed.put(entry.getKey(), entry.getValue());
            }
            JSONObject item = new JSONObject();
            // frameSeqs is index-aligned with frames, so each item carries its own sequence
            // number.
            item.put("seq", batch.frameSeqs.get(index));
            item.put("packet_type", frame.packetType);
            item.put("raw", frame.raw);
            item.put("parsed", parsed);
            item.put("client_time", frame.clientTime);
            item.put("session_id", sessionId);
            frames.put(item);
        }
        body.put("frames", frames);
        V24Api.addClient(body);
        return body;
    }

    /**
     * Must be called with the lock held. Values are copied into locals so the posted callback sees
     * them as they are now, not after later changes. The count uses the same formula as pending().
     */
    private void notifyLocked() {
        Listener current = listener;
        if (current == null) return;
        String stateCopy = state;
        String sessionCopy = cloudSessionId;
        String activationCopy = activatedAt;
        int count = (pending == null ? 0 : 1) + (uploading && inFlightGeneration == generation ? 1 : 0);
        Threading.main(() -> current.onState(stateCopy, count, sessionCopy, activationCopy));
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
