/*
 * Puts upload rows straight into QueueDatabase for one owner and UID, then starts a drain with
 * UploadScheduler.schedule. It watches the queue counts, the UploadDiagnostics snapshots and the
 * cloud's request log. Both tests share the database and the pump, and the name order runs the
 * draining case first.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.core.network.AppApi;
import com.garrevel.cnative.core.network.V24Api;
import com.garrevel.cnative.core.storage.QueueDatabase;
import com.garrevel.cnative.core.sync.CloudTelemetryPolicy;
import com.garrevel.cnative.core.sync.UploadDiagnostics;
import com.garrevel.cnative.core.sync.UploadScheduler;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows a caller puts in QueueDatabase are drained through UploadPump and
 * UploadCoordinator. The second test leaves the pump backing off, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QueuedUploadTest extends AppHarness {
    /**
     * Every row is queued under this owner, and every count and snapshot below is read for the
     * same owner.
     */
    private static final String OWNER = CloudTelemetryPolicy.owner();
    private static final String UID = "XM0A0000000019";

    /**
     * Queues one local session whose rows are inserted out of their sending order: the raw packet
     * with sequence 2 goes in before sequence 1, and the end goes in before the event and the
     * snapshot. The cloud and local session ids are the same string.
     */
    private QueueDatabase queueSession(String local) {
        QueueDatabase db = QueueDatabase.get(app);
        db.enqueue(OWNER, UID, local, local, QueueDatabase.SESSION_OPEN, "{\"uid\":\"" + UID + "\",\"model\":\"XM-000\",\"start_soc\":\"80\"}", true);
        db.enqueueRaw(OWNER, UID, local, local, 2, "{\"seq\":2,\"packet_type\":\"CELL\",\"raw\":\"XM1,CELL,CELLS:3.30|3.31\"}", false);
        db.enqueueRaw(OWNER, UID, local, local, 1, "{\"seq\":1,\"packet_type\":\"SYS\",\"raw\":\"XM1,SYS,SOC:80,T:28\"}", false);
        db.enqueue(OWNER, UID, local, local, QueueDatabase.SESSION_END, "{\"reason\":\"ble_disconnect\"}", false);
        db.enqueue(OWNER, UID, local, local, QueueDatabase.EVENT, "{\"event_type\":\"PORT_ON\"}", false);
        db.enqueueSnapshot(OWNER, UID, local, local, "{\"data\":{\"SOC\":\"79\"}}", false, true);
        return db;
    }

    /**
     * Lists the v24 endpoint names from the cloud log in request order. The copy is taken under
     * the log's lock, because the cloud adds entries from other threads.
     */
    private static List<String> v24Calls() {
        List<String> calls = new ArrayList<>();
        synchronized (cloud.log) {
            for (String line : cloud.log) if (line.startsWith("POST /api/v24/")) calls.add(line.substring("POST /api/v24/".length()));
        }
        return calls;
    }

    @Test
    public void a_drainsOpenRawSnapshotEventAndEndInOrder() throws Exception {
        QueueDatabase db = queueSession("L-QUEUE-1");
        // Counting earlier calls lets the check ignore requests made before this test.
        int before = v24Calls().size();
        assertTrue(UploadScheduler.schedule(app, true));
        waitFor("the drain", () -> db.count(OWNER) == 0 && "server_confirmed".equals(UploadDiagnostics.snapshot(OWNER).state));
        // The open comes first and the end last, whatever the insert order. The raw batch and then
        // the snapshot, sent through latest_sync, go before the event.
        assertEquals(List.of("session_start.php", "raw_batch_upload.php", "latest_sync.php", "event_upload.php", "session_end.php"),
                v24Calls().subList(before, v24Calls().size()));
        assertEquals("79", new AppApi(app).latest(UID).getJSONObject("data").getString("SOC"));
        // SOC 79 comes from the snapshot, but CELLS can only have come from the raw CELL packet,
        // so both kinds of row reached the server.
        assertEquals("3.30|3.31", new AppApi(app).latest(UID).getJSONObject("data").getString("CELLS"));
    }

    @Test
    public void b_endedSessionIsQuarantinedAndAFailedOpenBacksOff() throws Exception {
        QueueDatabase db = QueueDatabase.get(app);
        db.clearAllTelemetry();
        V24Api v24 = new V24Api(app);
        // The session is opened and ended on the cloud directly, so every raw row queued for it
        // points at a closed session.
        String ended = v24.sessionStart(new JSONObject().put("uid", UID).put("session_id", "L-QUEUE-2")).getString("session_id");
        v24.sessionEnd(new JSONObject().put("session_id", ended));
        db.enqueueRaw(OWNER, UID, ended, "L-QUEUE-2", 1, "{\"seq\":1,\"packet_type\":\"SYS\",\"raw\":\"XM1,SYS,SOC:10\"}", true);
        // Copies of that row up to more than SQLite binds in one statement (32766 here).
        db.getWritableDatabase().execSQL("WITH RECURSIVE n(seq) AS (SELECT 2 UNION ALL SELECT seq+1 FROM n WHERE seq<?) "
                + "INSERT INTO upload_queue(owner,uid,session_id,local_session_id,kind,payload,created_at,sequence) "
                + "SELECT owner,uid,session_id,local_session_id,kind,payload,created_at,n.seq FROM upload_queue, n", new Object[]{33_000});
        UploadScheduler.schedule(app, true);
        // All 33000 rows are expected to end in quarantine, with none left queued.
        waitFor("the quarantine", () -> db.quarantineCount(OWNER) == 33_000 && db.count(OWNER) == 0);
        waitFor("the diagnostics", () -> "reconnecting".equals(UploadDiagnostics.snapshot(OWNER).state));

        // Reopening the ended cloud session is refused; an open is never terminal, so it waits.
        db.enqueue(OWNER, UID, ended, "L-QUEUE-3", QueueDatabase.SESSION_OPEN, "{\"uid\":\"" + UID + "\",\"requested_session_id\":\"" + ended + "\"}", true);
        UploadScheduler.schedule(app, true);
        // The refused open records HTTP 409, and the row stays queued with a retry_wait state and
        // its own local session id.
        waitFor("the failure", () -> UploadDiagnostics.snapshot(OWNER).httpStatus == 409);
        UploadDiagnostics.Snapshot failure = UploadDiagnostics.snapshot(OWNER);
        assertEquals("retry_wait", failure.state);
        assertEquals("L-QUEUE-3", failure.localSessionId);
        assertEquals(1, db.count(OWNER));
        // The next attempt lies at least 10000 ms ahead, so the pump is left backing off when the
        // test ends.
        assertTrue(db.nextAttemptAt(OWNER, "L-QUEUE-3") >= System.currentTimeMillis() + 10_000);
        db.clearAllTelemetry();
    }
}
