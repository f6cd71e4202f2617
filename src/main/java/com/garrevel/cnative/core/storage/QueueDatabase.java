/*
 * Keeps a durable SQLite queue of per-owner upload rows (session opens, raw chunks, snapshots,
 * events and session ends). Beside it sit a table that links each local session id to a cloud
 * session id and a quarantine table for rows taken out of the queue. Callers get the one shared
 * instance through get and enqueue rows, many of them with ready=0. activateSession later gives
 * those rows the cloud session id and marks them ready. An uploader then pulls work through
 * sessionOpenReady, rawBatch and nextReady, removes sent rows with delete, and pushes failed rows
 * back with fail, which delays them through UploadRetryPolicy. nextAttemptAt tells it when a
 * session next has something due. Every public method is synchronized on the single instance, so
 * calls from several threads run one at a time.
 */
package com.garrevel.cnative.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrevel.cnative.core.sync.UploadRetryPolicy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper, so onCreate builds the schema on a fresh install and onUpgrade
 * migrates any file stored with a version below 7.
 */
public final class QueueDatabase extends SQLiteOpenHelper {
    /**
     * Values of the kind column. The CASE ordering in nextAttemptAt and nextReady spells snapshot,
     * event and session_end as literals, so renaming a value here must be matched there.
     */
    public static final String SESSION_OPEN = "session_open";
    public static final String RAW = "raw";
    public static final String SNAPSHOT = "snapshot";
    public static final String EVENT = "event";
    public static final String SESSION_END = "session_end";

    /**
     * The process-wide singleton, created lazily under the class lock in get.
     */
    private static QueueDatabase instance;

    public static synchronized QueueDatabase get(Context context) {
        if (instance == null) {
            // Holding the application context keeps a short-lived Activity or Service from being
            // retained by the singleton.
            instance = new QueueDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Deletes the same file name the helper opens. Context.deleteDatabase returns false when no
     * such file existed.
     */
    public static synchronized boolean deleteLegacy(Context context) {
        return context.getApplicationContext().deleteDatabase("xm_upload_queue.db");
    }

    private QueueDatabase(Context context) {
        // Raising this version number is what makes Android call onUpgrade for an existing file.
        super(context, "xm_upload_queue.db", null, 7);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Column defaults: next_at 0 makes a row due at once, ready 1 makes it sendable without
        // activation, and sequence 0 means the row carries no ordering number.
        database.execSQL("CREATE TABLE upload_queue("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "owner TEXT NOT NULL,"
                + "uid TEXT NOT NULL,"
                + "session_id TEXT NOT NULL,"
                + "local_session_id TEXT NOT NULL DEFAULT '',"
                + "kind TEXT NOT NULL,"
                + "payload TEXT NOT NULL,"
                + "created_at INTEGER NOT NULL,"
                + "attempts INTEGER NOT NULL DEFAULT 0,"
                + "next_at INTEGER NOT NULL DEFAULT 0,"
                + "ready INTEGER NOT NULL DEFAULT 1,"
                + "sequence INTEGER NOT NULL DEFAULT 0,"
                + "snapshot_complete INTEGER NOT NULL DEFAULT 0)");
        // Serves the due-work scans, which filter on owner, ready and next_at and then order by
        // kind or id.
        database.execSQL("CREATE INDEX idx_upload_ready ON upload_queue(owner,ready,next_at,kind,id)");
        database.execSQL("CREATE INDEX idx_upload_session ON upload_queue(owner,local_session_id,session_id,kind,id)");
        // A partial unique index: raw rows with a positive sequence must be unique per owner and
        // local session, while rows with sequence 0 are not constrained at all.
        database.execSQL("CREATE UNIQUE INDEX idx_upload_raw_seq ON upload_queue(owner,local_session_id,kind,sequence) WHERE kind='raw' AND sequence>0");
        // One link per owner and local session, which lets activateSession replace an existing
        // link in place.
        database.execSQL("CREATE TABLE session_links("
                + "owner TEXT NOT NULL,"
                + "local_session_id TEXT NOT NULL,"
                + "cloud_session_id TEXT NOT NULL,"
                + "status TEXT NOT NULL,"
                + "updated_at INTEGER NOT NULL,"
                + "PRIMARY KEY(owner,local_session_id))");
        createQuarantineTable(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Each block is guarded by the stored version, so a file several versions behind runs
        // every later block in order. An ALTER or CREATE INDEX that throws, for example because
        // the column already exists, is ignored and the upgrade goes on.
        if (oldVersion < 2) {
            try {
                database.execSQL("ALTER TABLE upload_queue ADD COLUMN local_session_id TEXT NOT NULL DEFAULT ''");
            } catch (Exception ignored) {
            }
            try {
                database.execSQL("ALTER TABLE upload_queue ADD COLUMN ready INTEGER NOT NULL DEFAULT 1");
            } catch (Exception ignored) {
            }
            try {
                database.execSQL("CREATE INDEX idx_upload_session ON upload_queue(owner,local_session_id,session_id,kind,id)");
            } catch (Exception ignored) {
            }
            database.execSQL("CREATE TABLE IF NOT EXISTS session_links("
                    + "owner TEXT NOT NULL,"
                    + "local_session_id TEXT NOT NULL,"
                    + "cloud_session_id TEXT NOT NULL,"
                    + "status TEXT NOT NULL,"
                    + "updated_at INTEGER NOT NULL,"
                    + "PRIMARY KEY(owner,local_session_id))");
        }
        if (oldVersion < 3) {
            try {
                database.execSQL("ALTER TABLE upload_queue ADD COLUMN sequence INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            try {
                database.execSQL("ALTER TABLE upload_queue ADD COLUMN snapshot_complete INTEGER NOT NULL DEFAULT 0");
            } catch (Exception ignored) {
            }
            // The backfill runs before the unique index is built so existing raw rows already
            // carry their sequences. If two rows end up with the same sequence, the index creation
            // fails and that failure is ignored.
            backfillRawSequences(database);
            try {
                database.execSQL("CREATE UNIQUE INDEX idx_upload_raw_seq ON upload_queue(owner,local_session_id,kind,sequence) WHERE kind='raw' AND sequence>0");
            } catch (Exception ignored) {
            }
        }
        if (oldVersion < 4) {
            // Creating the quarantine table first gives migrateRuntimeQueue a place to copy rows.
            // IF NOT EXISTS makes the repeat call in the next block harmless.
            createQuarantineTable(database);
            migrateLegacyQueue(database);
        }
        if (oldVersion < 5) {
            createQuarantineTable(database);
            migrateRuntimeQueue(database, "upgrade_v12132_reset_v4_runtime");
        }
        if (oldVersion < 6) {
            migrateAutomaticOwner(database);
        }
        // Whatever the blocks above moved or rewrote, an upgrade from any version below 7 ends
        // with all three tables empty.
        if (oldVersion < 7) {
            database.delete("upload_queue", null, null);
            database.delete("session_links", null, null);
            database.delete("upload_quarantine", null, null);
        }
    }

    /**
     * Holds a copy of each removed queue row plus why it was removed, an HTTP status, an error
     * message and when it was removed. It has no ready or next_at columns, so rows here are never
     * picked up for sending.
     */
    private static void createQuarantineTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS upload_quarantine("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "original_id INTEGER NOT NULL,"
                + "owner TEXT NOT NULL,"
                + "uid TEXT NOT NULL,"
                + "session_id TEXT NOT NULL,"
                + "local_session_id TEXT NOT NULL,"
                + "kind TEXT NOT NULL,"
                + "payload TEXT NOT NULL,"
                + "created_at INTEGER NOT NULL,"
                + "attempts INTEGER NOT NULL,"
                + "sequence INTEGER NOT NULL DEFAULT 0,"
                + "reason TEXT NOT NULL,"
                + "http_status INTEGER NOT NULL DEFAULT 0,"
                + "error_message TEXT NOT NULL DEFAULT '',"
                + "quarantined_at INTEGER NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_quarantine_owner_time ON upload_quarantine(owner,quarantined_at)");
    }

    private static void migrateLegacyQueue(SQLiteDatabase database) {
        migrateRuntimeQueue(database, "upgrade_v12131_legacy_session");
    }

    /**
     * Copies every queue row into quarantine with the given reason and one shared timestamp,
     * empties the queue, and marks links that were active or closing as migrated. Apostrophes are
     * stripped from reason because it is spliced into the SQL text as a quoted literal.
     */
    private static void migrateRuntimeQueue(SQLiteDatabase database, String reason) {
        long now = System.currentTimeMillis();
        database.execSQL("INSERT INTO upload_quarantine("
                + "original_id,owner,uid,session_id,local_session_id,kind,payload,"
                + "created_at,attempts,sequence,reason,http_status,error_message,quarantined_at) "
                + "SELECT id,owner,uid,session_id,local_session_id,kind,payload,"
                + "created_at,attempts,sequence,'" + reason.replace("'", "") + "',0,'',"
                + now + " FROM upload_queue");
        database.execSQL("DELETE FROM upload_queue");
        database.execSQL("UPDATE session_links SET status='migrated',updated_at=" + now
                + " WHERE status IN ('active','closing')");
    }

    // Moves rows of other owners to the telemetry owner, keeping their local session ids distinct.
    private static void migrateAutomaticOwner(SQLiteDatabase database) {
        // The transaction applies all three rewrites or none. SQLite evaluates the SET expressions
        // with the row's old values, so owner "alpha" with local id "s1" becomes local id
        // "MIGRATED-alpha-s1" under owner telemetry_device.
        database.beginTransaction();
        try {
            database.execSQL("UPDATE upload_queue SET "
                    + "local_session_id='MIGRATED-' || owner || '-' || local_session_id,"
                    + "owner='telemetry_device' WHERE owner<>'telemetry_device'");
            database.execSQL("UPDATE upload_quarantine SET "
                    + "local_session_id='MIGRATED-' || owner || '-' || local_session_id,"
                    + "owner='telemetry_device' WHERE owner<>'telemetry_device'");
            database.execSQL("UPDATE session_links SET "
                    + "local_session_id='MIGRATED-' || owner || '-' || local_session_id,"
                    + "owner='telemetry_device' WHERE owner<>'telemetry_device'");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Reads the seq field from each raw payload that still has sequence 0 and stores it in the
     * column. Rows whose seq is missing or not positive stay at 0. Any exception, such as a
     * payload that is not JSON, ends the whole loop and leaves the remaining rows untouched.
     */
    private void backfillRawSequences(SQLiteDatabase database) {
        try (Cursor cursor = database.query(
                "upload_queue", new String[]{"id", "payload"}, "kind=? AND sequence=0",
                new String[]{RAW}, null, null, "id ASC", null)) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                long sequence = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("payload")))
                        .optLong("seq", 0);
                if (sequence <= 0) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("sequence", sequence);
                database.update("upload_queue", values, "id=?", new String[]{String.valueOf(id)});
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Inserts with sequence 0 and no snapshot-complete flag and returns the new row id. A failed
     * insert throws from insertOrThrow rather than returning -1.
     */
    public synchronized long enqueue(String owner, String uid, String sessionId, String localSessionId,
            String kind, String payload, boolean ready) {
        return enqueue(owner, uid, sessionId, localSessionId, kind, payload, ready, 0, false);
    }

    private long enqueue(String owner, String uid, String sessionId, String localSessionId,
            String kind, String payload, boolean ready, long sequence, boolean snapshotComplete) {
        ContentValues values = new ContentValues();
        values.put("owner", owner);
        values.put("uid", uid);
        values.put("session_id", sessionId);
        values.put("local_session_id", localSessionId);
        values.put("kind", kind);
        values.put("payload", payload);
        values.put("created_at", System.currentTimeMillis());
        values.put("next_at", 0);
        // Rows stored with ready=0 are skipped by every due-work query until activateSession sets
        // ready=1.
        values.put("ready", ready ? 1 : 0);
        values.put("sequence", sequence);
        values.put("snapshot_complete", snapshotComplete ? 1 : 0);
        return getWritableDatabase().insertOrThrow("upload_queue", null, values);
    }

    /**
     * Returns -1 when the row is not stored. For example, if sequence 5 is already queued for this
     * owner and local session, a second sequence 5 is dropped. A sequence of 0 or less skips the
     * duplicate check and is stored as 0.
     */
    public synchronized long enqueueRaw(String owner, String uid, String sessionId,
            String localSessionId, long sequence, String payload, boolean ready) {
        if (sequence > 0 && countWhere("owner=? AND local_session_id=? AND kind=? AND sequence=?",
                new String[]{owner, localSessionId, RAW, String.valueOf(sequence)}) > 0) {
            return -1;
        }
        // The unique index can still reject a duplicate, and that or any other insert error also
        // comes back as -1.
        try {
            return enqueue(owner, uid, sessionId, localSessionId, RAW, payload, ready, sequence, false);
        } catch (Exception error) {
            return -1;
        }
    }

    /**
     * Each call first deletes any earlier snapshot with the same complete flag, so snapshots
     * stored through this method leave a session with at most one complete and one incomplete
     * snapshot.
     */
    public synchronized long enqueueSnapshot(String owner, String uid, String sessionId,
            String localSessionId, String payload, boolean ready, boolean complete) {
        getWritableDatabase().delete("upload_queue",
                "owner=? AND local_session_id=? AND kind=? AND snapshot_complete=?",
                new String[]{owner, localSessionId, SNAPSHOT, complete ? "1" : "0"});
        return enqueue(owner, uid, sessionId, localSessionId, SNAPSHOT, payload, ready, 0, complete);
    }

    /**
     * True when the owner's local session has at least one queued session_open row, whether or not
     * it is ready or due.
     */
    public synchronized boolean hasSessionOpen(String owner, String localSessionId) {
        return countWhere("owner=? AND local_session_id=? AND kind=?",
                new String[]{owner, localSessionId, SESSION_OPEN}) > 0;
    }

    /**
     * Raw rows are ordered by sequence when it is positive and by id otherwise. If the first row
     * is not ready or not yet due, the result is empty even when later rows are due. For example,
     * with seq 3 due in the future and seq 4 due now, nothing is returned.
     */
    public synchronized List<QueueItem> rawBatch(String owner, String localSessionId, int maximum) {
        List<QueueItem> first = query("owner=? AND local_session_id=? AND kind=?",
                new String[]{owner, localSessionId, RAW},
                "CASE WHEN sequence>0 THEN sequence ELSE id END ASC,id ASC", 1);
        if (first.isEmpty()) {
            return first;
        }
        // Nothing is sent until the oldest raw item is due, so the order is kept.
        QueueItem head = first.get(0);
        if (!head.ready || head.nextAt > System.currentTimeMillis()) {
            return new ArrayList<>();
        }
        // Limiting the batch to the head row's uid and session_id keeps one batch inside a single
        // cloud session.
        return query("owner=? AND local_session_id=? AND kind=? AND uid=? AND session_id=? "
                        + "AND ready=1 AND next_at<=?",
                new String[]{owner, localSessionId, RAW, head.uid, head.sessionId,
                        String.valueOf(System.currentTimeMillis())},
                "CASE WHEN sequence>0 THEN sequence ELSE id END ASC,id ASC", maximum);
    }

    public synchronized boolean hasRaw(String owner, String localSessionId) {
        return countWhere("owner=? AND local_session_id=? AND kind=?",
                new String[]{owner, localSessionId, RAW}) > 0;
    }

    /**
     * True when any row for the owner is queued, counting rows that are not ready or not yet due.
     */
    public synchronized boolean hasWork(String owner) {
        return countWhere("owner=?", new String[]{owner}) > 0;
    }

    public synchronized boolean hasWork(String owner, String localSessionId) {
        return countWhere("owner=? AND local_session_id=?", new String[]{owner, localSessionId}) > 0;
    }

    /**
     * Returns the oldest session_open that is ready and due, or null.
     */
    public synchronized QueueItem sessionOpenReady(String owner, String localSessionId) {
        List<QueueItem> rows = query("owner=? AND local_session_id=? AND kind=? AND ready=1 AND next_at<=?",
                new String[]{owner, localSessionId, SESSION_OPEN, String.valueOf(System.currentTimeMillis())},
                "id ASC", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Returns 0 when nothing is pending and otherwise a wake time, which is now for work already
     * due. With a blank local id it takes the earliest non-zero answer across the sessions listed
     * by sessionIds, which returns at most 32.
     */
    public synchronized long nextAttemptAt(String owner, String localSessionId) {
        String local = localSessionId == null ? "" : localSessionId.trim();
        if (local.isEmpty()) {
            long earliest = 0;
            for (String id : sessionIds(owner)) {
                long next = nextAttemptAt(owner, id);
                if (next > 0 && (earliest == 0 || next < earliest)) {
                    earliest = next;
                }
            }
            return earliest;
        }
        // A session_open decides the answer whenever one exists, and its ready flag is not checked
        // here.
        List<QueueItem> open = query("owner=? AND local_session_id=? AND kind=?",
                new String[]{owner, local, SESSION_OPEN}, "id ASC", 1);
        if (!open.isEmpty()) {
            return readyAt(open.get(0));
        }
        List<QueueItem> rawItems = query("owner=? AND local_session_id=? AND kind=?",
                new String[]{owner, local, RAW}, "CASE WHEN sequence>0 THEN sequence ELSE id END ASC,id ASC", 1);
        if (!rawItems.isEmpty()) {
            // A raw head that still waits for activation yields 0, so the session reports no
            // scheduled time rather than one.
            return rawItems.get(0).ready ? readyAt(rawItems.get(0)) : 0;
        }
        List<QueueItem> others = query("owner=? AND local_session_id=? AND kind NOT IN (?,?) AND ready=1",
                new String[]{owner, local, RAW, SESSION_OPEN},
                "CASE kind WHEN 'snapshot' THEN 0 WHEN 'event' THEN 1 "
                        + "WHEN 'session_end' THEN 2 ELSE 3 END,id ASC", 1);
        return !others.isEmpty() ? readyAt(others.get(0)) : 0;
    }

    /**
     * Clamps a past next_at to the current time, so callers never get a timestamp that is already
     * behind them.
     */
    private static long readyAt(QueueItem item) {
        long now = System.currentTimeMillis();
        return item.nextAt <= now ? now : item.nextAt;
    }

    /**
     * Returns one row of any kind except raw and session_open that is ready and due. Snapshots
     * come before events, events before session ends, and those before any other kind, with id
     * breaking ties. Returns null when none qualifies.
     */
    public synchronized QueueItem nextReady(String owner, String localSessionId) {
        List<QueueItem> rows = query("owner=? AND local_session_id=? AND kind NOT IN (?,?) "
                        + "AND ready=1 AND next_at<=?",
                new String[]{owner, localSessionId, RAW, SESSION_OPEN,
                        String.valueOf(System.currentTimeMillis())},
                "CASE kind WHEN 'snapshot' THEN 0 WHEN 'event' THEN 1 "
                        + "WHEN 'session_end' THEN 2 ELSE 3 END,id ASC", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Lists distinct non-empty local session ids, ordered by each one's oldest queued row and
     * capped at 32.
     */
    public synchronized List<String> sessionIds(String owner) {
        ArrayList<String> ids = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT local_session_id FROM upload_queue WHERE owner=? AND local_session_id<>'' "
                        + "GROUP BY local_session_id ORDER BY MIN(id) ASC LIMIT 32", new String[]{owner})) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /**
     * Matches on the cloud session_id, not the local id, and counts every kind except session_end.
     */
    public synchronized boolean hasSessionWorkBeforeEnd(String owner, String sessionId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM upload_queue WHERE owner=? AND session_id=? AND kind<>?",
                new String[]{owner, sessionId, SESSION_END})) {
            return cursor.moveToFirst() && cursor.getLong(0) > 0;
        }
    }

    /**
     * Inside one transaction, gives every row except session_open the cloud session id and
     * ready=1, then upserts the link as active. A failure leaves neither change in place.
     */
    public synchronized void activateSession(String owner, String localSessionId, String cloudSessionId) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("session_id", cloudSessionId);
            values.put("ready", 1);
            database.update("upload_queue", values, "owner=? AND local_session_id=? AND kind<>?",
                    new String[]{owner, localSessionId, SESSION_OPEN});
            ContentValues link = new ContentValues();
            link.put("owner", owner);
            link.put("local_session_id", localSessionId);
            link.put("cloud_session_id", cloudSessionId);
            link.put("status", "active");
            link.put("updated_at", System.currentTimeMillis());
            // CONFLICT_REPLACE on the primary key overwrites an earlier link for the same owner
            // and local session.
            database.insertWithOnConflict("session_links", null, link, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns an empty string unless an active link exists.
     */
    public synchronized String resolvedSession(String owner, String localSessionId) {
        try (Cursor cursor = getReadableDatabase().query("session_links",
                new String[]{"cloud_session_id"}, "owner=? AND local_session_id=? AND status=?",
                new String[]{owner, localSessionId, "active"}, null, null, null, "1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Updates nothing if the link row does not exist; it never creates one.
     */
    public synchronized void markSessionLink(String owner, String localSessionId, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("session_links", values,
                "owner=? AND local_session_id=?", new String[]{owner, localSessionId});
    }

    /**
     * Refreshing only updated_at keeps a non-active link from being removed by purgeExpired.
     */
    public synchronized void touchSessionLink(String owner, String localSessionId) {
        ContentValues values = new ContentValues();
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("session_links", values,
                "owner=? AND local_session_id=?", new String[]{owner, localSessionId});
    }

    /**
     * Keeps session_end rows, any other kinds and all session links.
     */
    public synchronized void discardOwnerTelemetry(String owner) {
        getWritableDatabase().delete("upload_queue",
                "owner=? AND kind IN (?,?,?,?)",
                new String[]{owner, SESSION_OPEN, RAW, SNAPSHOT, EVENT});
    }

    /**
     * Removes the owner's queue rows and links in one transaction but leaves its quarantine rows.
     */
    public synchronized void discardOwnerAll(String owner) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("upload_queue", "owner=?", new String[]{owner});
            database.delete("session_links", "owner=?", new String[]{owner});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Empties all three tables in one transaction.
     */
    public synchronized void clearAllTelemetry() {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("upload_queue", null, null);
            database.delete("session_links", null, null);
            database.delete("upload_quarantine", null, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Quarantines every row of this owner and uid whose local session differs from the active one.
     * A limit of 0 means the query is not limited.
     */
    public synchronized int quarantineSuperseded(String owner, String uid, String activeLocalSessionId) {
        return quarantine(query("owner=? AND uid=? AND local_session_id<>?",
                new String[]{owner, uid, activeLocalSessionId}, "id ASC", 0),
                "superseded_by_current_session", 0, "");
    }

    /**
     * quarantine first marks the touched link superseded. markSessionLink then overwrites it with
     * abandoned as a separate update after that transaction commits, and only when at least one
     * row was moved.
     */
    public synchronized int quarantineSession(String owner, String localSessionId, String reason,
            int httpStatus, String errorMessage) {
        int count = quarantine(query("owner=? AND local_session_id=?",
                new String[]{owner, localSessionId}, "id ASC", 0),
                reason, httpStatus, errorMessage);
        if (count > 0) {
            markSessionLink(owner, localSessionId, "abandoned");
        }
        return count;
    }

    /**
     * Copies each row into quarantine, deletes the originals and marks their links superseded, all
     * in one transaction. If any insert throws, nothing is moved and the exception reaches the
     * caller. Returns the number of items given.
     */
    private int quarantine(List<QueueItem> items, String reason, int httpStatus,
            String errorMessage) {
        if (items.isEmpty()) {
            return 0;
        }
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // Keys are "owner\nlocalSessionId" of every session link that is touched.
            Set<String> touched = new LinkedHashSet<>();
            for (QueueItem item : items) {
                ContentValues values = new ContentValues();
                values.put("original_id", item.id);
                values.put("owner", item.owner);
                values.put("uid", item.uid);
                values.put("session_id", item.sessionId);
                values.put("local_session_id", item.localSessionId);
                values.put("kind", item.kind);
                values.put("payload", item.payload);
                values.put("created_at", item.createdAt);
                values.put("attempts", item.attempts);
                values.put("sequence", item.sequence);
                values.put("reason", safe(reason, 80));
                values.put("http_status", httpStatus);
                values.put("error_message", safe(errorMessage, 240));
                values.put("quarantined_at", System.currentTimeMillis());
                database.insertOrThrow("upload_quarantine", null, values);
                // Splitting with limit 2 turns each key back into exactly the two values the link
                // WHERE clause binds.
                touched.add(item.owner + "\n" + item.localSessionId);
            }
            ArrayList<Long> ids = new ArrayList<>();
            for (QueueItem item : items) {
                ids.add(item.id);
            }
            // Uses the transaction's database handle so the delete commits or rolls back together
            // with the copies.
            deleteWithDatabase(database, ids);
            for (String key : touched) {
                String[] parts = key.split("\n", 2);
                ContentValues link = new ContentValues();
                link.put("status", "superseded");
                link.put("updated_at", System.currentTimeMillis());
                database.update("session_links", link,
                        "owner=? AND local_session_id=?", parts);
            }
            database.setTransactionSuccessful();
            return items.size();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes queue rows by id, typically after they have been sent. An empty list does nothing.
     */
    public synchronized void delete(List<Long> ids) {
        deleteWithDatabase(getWritableDatabase(), ids);
    }

    private static void deleteWithDatabase(SQLiteDatabase database, List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        // SQLite caps the bound parameters of one statement (999 on older builds), so a longer
        // list goes in parts of 999 ids.
        while (ids.size() > 999) {
            deleteWithDatabase(database, ids.subList(0, 999));
            ids = ids.subList(999, ids.size());
        }
        // For example, 2100 ids are deleted as 999 and 999 in the loop above and the last 102
        // here.
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
        }
        String[] args = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            args[i] = String.valueOf(ids.get(i));
        }
        database.delete("upload_queue", "id IN (" + placeholders + ")", args);
    }

    /**
     * Each item's attempts as read earlier plus one is written back, and next_at becomes now plus
     * the policy delay for that count. For example, an item read with attempts 2 is stored with
     * attempts 3 and next_at = now + delayAfterFailure(3). All updates commit together.
     */
    public synchronized void fail(List<QueueItem> items) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (QueueItem item : items) {
                int attempts = item.attempts + 1;
                long delay = UploadRetryPolicy.delayAfterFailure(attempts);
                ContentValues values = new ContentValues();
                values.put("attempts", attempts);
                values.put("next_at", System.currentTimeMillis() + delay);
                database.update("upload_queue", values, "id=?", new String[]{String.valueOf(item.id)});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Queue rows expire by created_at and quarantine rows by quarantined_at. Links expire by
     * updated_at only when their status is not active, so active links are kept however old they
     * are.
     */
    public synchronized void purgeExpired(long cutoffAt) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("upload_queue", "created_at<?", new String[]{String.valueOf(cutoffAt)});
        database.delete("upload_quarantine", "quarantined_at<?", new String[]{String.valueOf(cutoffAt)});
        database.delete("session_links", "updated_at<? AND status<>?",
                new String[]{String.valueOf(cutoffAt), "active"});
    }

    public synchronized int count(String owner) {
        return countWhere("owner=?", new String[]{owner});
    }

    public synchronized int count(String owner, String localSessionId) {
        return countWhere("owner=? AND local_session_id=?", new String[]{owner, localSessionId});
    }

    /**
     * Counts every ready, due row of any kind, including raw rows that rawBatch would hold back
     * behind an undue head.
     */
    public synchronized int countReady(String owner) {
        return countWhere("owner=? AND ready=1 AND next_at<=?",
                new String[]{owner, String.valueOf(System.currentTimeMillis())});
    }

    public synchronized int countReady(String owner, String localSessionId) {
        return countWhere("owner=? AND local_session_id=? AND ready=1 AND next_at<=?",
                new String[]{owner, localSessionId, String.valueOf(System.currentTimeMillis())});
    }

    /**
     * Returns 0 when the owner has nothing in quarantine.
     */
    public synchronized int quarantineCount(String owner) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM upload_quarantine WHERE owner=?", new String[]{owner})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * The WHERE text is spliced into the SQL while its values stay bound as arguments, so callers
     * pass only fixed clause text.
     */
    private int countWhere(String where, String[] args) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM upload_queue WHERE " + where, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * A limit of 0 or less passes no LIMIT and returns all matches. Columns are looked up by name,
     * so the result does not depend on column order in the table.
     */
    private List<QueueItem> query(String where, String[] args, String order, int limit) {
        ArrayList<QueueItem> output = new ArrayList<>();
        String limitText = limit > 0 ? String.valueOf(limit) : null;
        try (Cursor cursor = getReadableDatabase().query(
                "upload_queue", null, where, args, null, null, order, limitText)) {
            while (cursor.moveToNext()) {
                output.add(new QueueItem(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("owner")),
                        cursor.getString(cursor.getColumnIndexOrThrow("uid")),
                        cursor.getString(cursor.getColumnIndexOrThrow("session_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("local_session_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("kind")),
                        cursor.getString(cursor.getColumnIndexOrThrow("payload")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("next_at")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("sequence")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("attempts")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("ready")) == 1,
                        cursor.getInt(cursor.getColumnIndexOrThrow("snapshot_complete")) == 1));
            }
        }
        return output;
    }

    /**
     * Turns null into an empty string, trims, and cuts to maximum characters. For example, a
     * 300-character message is kept to its first 240.
     */
    private static String safe(String value, int maximum) {
        String normalized = value == null ? "" : value.trim();
        return normalized.length() > maximum ? normalized.substring(0, maximum) : normalized;
    }
}
