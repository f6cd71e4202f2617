/*
 * Process-wide pump that runs queue drains on the upload executor one at a time and reports states
 * to a listener on the main thread. requestDrain sets a request flag and either starts drainLoop
 * or, inside a retry window, posts a delayed retry. drainLoop repeats UploadCoordinator.flush
 * while requests arrive or ready items remain. After each flush it maps the outcome to a state,
 * records it in UploadDiagnostics and, on failure, sets retryAt. A request made during a drain is
 * picked up by the loop or by the restart in finally, unless a retry is already scheduled.
 */
package com.garrevel.cnative.core.sync;

import android.content.Context;

import com.garrevel.cnative.AppConfig;
import com.garrevel.cnative.core.storage.QueueDatabase;
import com.garrevel.cnative.core.util.Threading;

import java.util.concurrent.atomic.AtomicBoolean;

public final class UploadPump {
    public interface Listener { void onUploadState(String state, int pending); }

    /**
     * Created on first use; get is synchronized so concurrent first calls share one pump.
     */
    private static UploadPump instance;
    private final Context context;
    private final QueueDatabase db;
    /**
     * True while a drainLoop is queued or running; compareAndSet keeps it to one at a time.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set by each requestDrain and cleared at the start of each pass, so a request during a flush
     * causes another pass.
     */
    private final AtomicBoolean requested = new AtomicBoolean(false);
    private volatile Listener listener;
    /**
     * Wall-clock time before which requestDrain only schedules a retry; 0 means there is no wait.
     */
    private volatile long retryAt = 0L;
    /**
     * Once set to a non-empty id it stays until a different non-empty id replaces it;
     * requestDrain("") leaves it as is.
     */
    private volatile String preferredLocalSessionId = "";

    /**
     * Clears the wait first, so the following requestDrain starts a drain instead of posting the
     * retry again.
     */
    private final Runnable retryRunnable = () -> {
        retryAt = 0L;
        requestDrain();
    };

    public static synchronized UploadPump get(Context context) {
        if (instance == null) instance = new UploadPump(context);
        return instance;
    }

    private UploadPump(Context context) {
        // Keeps the application context, so the long-lived singleton holds no shorter-lived
        // context.
        this.context = context.getApplicationContext();
        db = QueueDatabase.get(this.context);
    }

    public void setListener(Listener value) { listener = value; }

    public boolean requestDrain() {
        return requestDrain("");
    }

    public boolean requestDrain(String preferredSessionId) {
        String trimmed = preferredSessionId == null ? "" : preferredSessionId.trim();
        if (!trimmed.isEmpty() && !trimmed.equals(preferredLocalSessionId)) {
            // 新的优先会话立即生效，取消等待中的重试。
            preferredLocalSessionId = trimmed;
            retryAt = 0L;
            Threading.MAIN.removeCallbacks(retryRunnable);
        }
        requested.set(true);
        // Inside a retry window the request is only remembered and the timer is reset; for
        // example, retryAt 10 s ahead posts the retry 10 s out.
        long wait = retryAt - System.currentTimeMillis();
        if (wait > 0L) {
            postRetry(wait);
            return true;
        }
        // Only the caller that flips running from false starts a drain; other callers rely on
        // requested being seen by that drain.
        if (running.compareAndSet(false, true)) {
            Threading.UPLOAD.execute(this::drainLoop);
        }
        return true;
    }

    private void drainLoop() {
        try {
            // Passes continue while a request arrived during the pass or ready items remain for
            // the preferred session, or for the whole owner if none is preferred.
            do {
                requested.set(false);
                String owner = CloudTelemetryPolicy.owner();
                // With no owner, the pump reports retry_wait with no count and stops without
                // scheduling a retry.
                if (owner.isEmpty()) {
                    notifyState("retry_wait", 0);
                    return;
                }
                // Reading the volatile once keeps one session id for the whole pass.
                String preferredSession = preferredLocalSessionId;
                int pending = pending(owner, preferredSession);
                if (pending > 0) {
                    UploadDiagnostics.state(owner, preferredSession, "syncing", pending);
                    notifyState("syncing", pending);
                }
                // A new coordinator each pass, so its outcome fields describe only this flush.
                UploadCoordinator coordinator = new UploadCoordinator(context);
                boolean ok = coordinator.flush(preferredSession);
                int remaining = pending(owner, preferredSession);
                if (ok) {
                    retryAt = 0L;
                    // A quarantined session ends draining without a retry and is reported as
                    // reconnecting for the isolated session.
                    if (coordinator.terminalIsolation()) {
                        UploadDiagnostics.state(owner,
                                coordinator.lastFailureSession(), "reconnecting", remaining);
                        notifyState("reconnecting", remaining);
                        return;
                    }
                    long deferredUntil = coordinator.deferredUntil();
                    // Items remain but are not yet due, so the pump waits until deferredUntil; for
                    // example, work due 30 s from now posts a retry in 30 s.
                    if (remaining > 0
                            && deferredUntil > System.currentTimeMillis()) {
                        retryAt = deferredUntil;
                        UploadDiagnostics.state(owner, preferredSession,
                                "waiting_upload", remaining);
                        notifyState("waiting_upload", remaining);
                        postRetry(deferredUntil - System.currentTimeMillis());
                        return;
                    }
                    // The success time is recorded only when a request actually went through;
                    // otherwise only the state is stored.
                    if (coordinator.networkSuccess()) {
                        UploadDiagnostics.success(owner, preferredSession, remaining);
                    } else {
                        UploadDiagnostics.state(owner, preferredSession,
                                remaining > 0 ? "waiting_upload" : "server_confirmed", remaining);
                    }
                    notifyState(remaining > 0 ? "waiting_upload" : "server_confirmed", remaining);
                } else {
                    // Retry timing and diagnostics follow the session that failed, which may
                    // differ from the preferred one.
                    if (!coordinator.lastFailureSession().isEmpty()) {
                        preferredSession = coordinator.lastFailureSession();
                    }
                    long nextAttemptAt = db.nextAttemptAt(owner, preferredSession);
                    // If the next attempt is already due, the pump uses now plus
                    // UPLOAD_RETRY_DELAY_MS so it does not retry at once.
                    retryAt = nextAttemptAt > System.currentTimeMillis()
                            ? nextAttemptAt
                            : System.currentTimeMillis() + AppConfig.UPLOAD_RETRY_DELAY_MS;
                    UploadDiagnostics.failure(owner, preferredSession, remaining,
                            coordinator.lastHttpStatus(), coordinator.lastFailureCode(),
                            coordinator.lastFailure());
                    notifyState("retry_wait", remaining);
                    // Schedules through UploadScheduler as well as posting the in-process retry.
                    UploadScheduler.schedule(context, false);
                    postRetry(retryAt - System.currentTimeMillis());
                    return;
                }
            } while (requested.get() || ready(CloudTelemetryPolicy.owner(), preferredLocalSessionId) > 0);
        } finally {
            running.set(false);
            // A request that arrived after the loop's last check restarts draining, unless a retry
            // time is still ahead.
            if (requested.get() && retryAt <= System.currentTimeMillis()) requestDrain();
        }
    }

    private void postRetry(long delayMillis) {
        // Waits are at least one second, so a zero or negative delay still waits 1 s, and retryAt
        // is set to match.
        long delay = Math.max(1000L, delayMillis);
        retryAt = System.currentTimeMillis() + delay;
        // Removing first leaves at most one pending retry.
        Threading.MAIN.removeCallbacks(retryRunnable);
        Threading.MAIN.postDelayed(retryRunnable, delay);
    }

    private void notifyState(String state, int pending) {
        Listener current = listener;
        // The listener is read once, so a concurrent setListener cannot change it between the
        // check and the call.
        if (current != null) Threading.main(() -> current.onUploadState(state, pending));
    }

    /**
     * Counts all of the owner's items when no session is preferred.
     */
    private int pending(String owner, String localSessionId) {
        return localSessionId == null || localSessionId.isEmpty()
                ? db.count(owner) : db.count(owner, localSessionId);
    }

    /**
     * Returns 0 without an owner, which ends the drain loop.
     */
    private int ready(String owner, String localSessionId) {
        return owner == null || owner.isEmpty() ? 0
                : localSessionId == null || localSessionId.isEmpty()
                ? db.countReady(owner) : db.countReady(owner, localSessionId);
    }

}
