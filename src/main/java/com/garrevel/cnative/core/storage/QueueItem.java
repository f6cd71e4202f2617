/*
 * Immutable record of one queued entry: all thirteen fields are public and final and are set once
 * by the constructor, so a changed value (say a higher attempts count) means building a new
 * instance.
 */
package com.garrevel.cnative.core.storage;

public final class QueueItem {
    public final long id;
    public final String owner;
    public final String uid;
    public final String sessionId;
    public final String localSessionId;
    public final String kind;
    public final String payload;
    public final long createdAt;
    public final long nextAt;
    public final long sequence;
    public final int attempts;
    public final boolean ready;
    public final boolean snapshotComplete;

    /**
     * Arguments are stored exactly as passed, with no null checks, defaults or validation, and
     * several long and String parameters sit side by side, so a swapped argument still compiles.
     */
    public QueueItem(long id, String owner, String uid, String sessionId, String localSessionId,
              String kind, String payload, long createdAt, long nextAt, long sequence,
              int attempts, boolean ready, boolean snapshotComplete) {
        this.id = id;
        this.owner = owner;
        this.uid = uid;
        this.sessionId = sessionId;
        this.localSessionId = localSessionId;
        this.kind = kind;
        this.payload = payload;
        this.createdAt = createdAt;
        this.nextAt = nextAt;
        this.sequence = sequence;
        this.attempts = attempts;
        this.ready = ready;
        this.snapshotComplete = snapshotComplete;
    }
}
