/*
 * Mutable state of a stage report: one Status value plus a message, the report and QR links and a
 * creation time, all empty by default. The copy method returns a detached snapshot.
 */
package com.garrevel.cnative.core.model;

public final class StageReportState {
    public enum Status { IDLE, UNAVAILABLE, GENERATING, READY, ERROR }

    public Status status = Status.IDLE;
    public String message = "";
    public String reportUrl = "";
    public String qrUrl = "";
    public String createdAt = "";

    public StageReportState copy() {
        StageReportState s = new StageReportState();
        s.status = status;
        s.message = message;
        s.reportUrl = reportUrl;
        s.qrUrl = qrUrl;
        s.createdAt = createdAt;
        return s;
    }
}
