/*
 * Assembles frames into groups that must arrive in the order HW, SYS, PORT, CELL, with consecutive
 * sequence numbers and no conflicting UID. Each accept returns a Result: a partial snapshot while
 * collecting, a complete one when CELL closes the group, or an empty incomplete one when a frame
 * is ignored or breaks the group. An HW frame always starts a new group and raises the ordinal,
 * and any wrong type, sequence gap or UID mismatch discards the group in progress. The public
 * methods are synchronized.
 */
package com.garrevel.cnative.core.sync;

import com.garrevel.cnative.core.model.DeviceSnapshot;
import com.garrevel.cnative.core.model.Xm1Frame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class PacketGroupAccumulator {
    private static final String[] ORDER = new String[]{"HW", "SYS", "PORT", "CELL"};

    /**
     * groupPosition is the number of frames collected so far, and frameSeq is the sequence number
     * of the last one.
     */
    public static final class Result {
        public final String groupId;
        public final long groupOrdinal;
        public final long groupStartSeq;
        public final long frameSeq;
        public final int groupPosition;
        public final boolean complete;
        public final DeviceSnapshot snapshot;
        public final List<String> packetTypes;
        public final List<Xm1Frame> frames;
        public final List<Long> frameSeqs;

        Result(String groupId,
               long groupOrdinal,
               long groupStartSeq,
               long frameSeq,
               int groupPosition,
               boolean complete,
               DeviceSnapshot snapshot,
               List<String> packetTypes,
               List<Xm1Frame> frames,
               List<Long> frameSeqs) {
            this.groupId = groupId;
            this.groupOrdinal = groupOrdinal;
            this.groupStartSeq = groupStartSeq;
            this.frameSeq = frameSeq;
            this.groupPosition = groupPosition;
            this.complete = complete;
            this.snapshot = snapshot;
            // Wraps the given lists as unmodifiable views. result() passes fresh copies, so later
            // changes in the accumulator do not show through.
            this.packetTypes = Collections.unmodifiableList(packetTypes);
            this.frames = Collections.unmodifiableList(frames);
            this.frameSeqs = Collections.unmodifiableList(frameSeqs);
        }
    }

    /**
     * Snapshot merged from each frame of the group in progress and replaced on discard.
     */
    private DeviceSnapshot current = new DeviceSnapshot();
    private final ArrayList<String> types = new ArrayList<>();
    private final ArrayList<Xm1Frame> frames = new ArrayList<>();
    private final ArrayList<Long> frameSeqs = new ArrayList<>();
    /**
     * Counts HW starts. discard keeps it, and only reset sets it back to zero.
     */
    private long groupOrdinal = 0L;
    private long groupStartSeq = 0L;
    /**
     * UID from the HW frame, or the first non-empty UID seen later in the group.
     */
    private String groupUid = "";
    private boolean collecting = false;

    public synchronized Result accept(Xm1Frame frame, long seq) {
        if (frame == null) return incomplete();
        // A sequence number below 1 abandons the group in progress.
        if (seq < 1L) {
            discard();
            return incomplete();
        }
        // A null type becomes empty, which never matches an expected type and so breaks the group.
        String packetType = frame.packetType == null ? "" : frame.packetType.trim().toUpperCase(Locale.ROOT);
        // HW starts a new group even mid-group, dropping the unfinished one.
        if ("HW".equals(packetType)) {
            start(frame, seq);
            return result(false);
        }
        if (!collecting) return incomplete();
        // The expected type is ORDER at the index equal to the number of frames collected. For
        // example, after HW and SYS it expects PORT.
        String expected = types.size() < ORDER.length ? ORDER[types.size()] : "";
        // With HW at seq 10, the next frames must be SYS at 11, PORT at 12 and CELL at 13.
        long lastObserved = frameSeqs.isEmpty() ? 0L : frameSeqs.get(frameSeqs.size() - 1);
        if (!packetType.equals(expected) || seq != lastObserved + 1L || identityConflict(frame)) {
            discard();
            return incomplete();
        }
        add(frame, seq);
        boolean complete = types.size() == ORDER.length;
        Result result = result(complete);
        // The result is already copied, so clearing here is safe for it, and the next frame must
        // be HW.
        if (complete) discard();
        return result;
    }

    public synchronized void reset() {
        discard();
        groupOrdinal = 0L;
    }

    private void start(Xm1Frame frame, long seq) {
        discard();
        collecting = true;
        groupOrdinal++;
        groupStartSeq = seq;
        groupUid = clean(frame.get("UID"));
        add(frame, seq);
    }

    private void add(Xm1Frame frame, long seq) {
        types.add(frame.packetType.toUpperCase(Locale.ROOT));
        frames.add(frame);
        frameSeqs.add(seq);
        current.merge(frame, seq);
    }

    /**
     * Empty UIDs never conflict, and the first non-empty UID fills an empty groupUid. Otherwise
     * the check reports a case-insensitive mismatch.
     */
    private boolean identityConflict(Xm1Frame frame) {
        String uid = clean(frame.get("UID"));
        if (groupUid.isEmpty() && !uid.isEmpty()) {
            groupUid = uid;
            return false;
        }
        return !groupUid.isEmpty() && !uid.isEmpty() && !groupUid.equalsIgnoreCase(uid);
    }

    private void discard() {
        current = new DeviceSnapshot();
        types.clear();
        frames.clear();
        frameSeqs.clear();
        groupStartSeq = 0L;
        groupUid = "";
        collecting = false;
    }

    /**
     * Keeps the current ordinal but has an empty id, zero sequence numbers and empty lists.
     */
    private Result incomplete() {
        return new Result("", groupOrdinal, 0L, 0L, 0, false,
                new DeviceSnapshot(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList());
    }

    private Result result(boolean complete) {
        long lastSeq = frameSeqs.isEmpty() ? 0L : frameSeqs.get(frameSeqs.size() - 1);
        // The id combines ordinal and start sequence, so the third group starting at seq 41
        // becomes "G3-41".
        return new Result("G" + groupOrdinal + "-" + groupStartSeq,
                groupOrdinal, groupStartSeq, lastSeq, types.size(), complete,
                current.copy(),
                new ArrayList<>(types),
                new ArrayList<>(frames),
                new ArrayList<>(frameSeqs));
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
