/*
 * Reports cloud telemetry as always enabled and always names a fixed owner string.
 */
package com.garrevel.cnative.core.sync;

public final class CloudTelemetryPolicy {
    private CloudTelemetryPolicy() { }

    public static boolean isEnabled() {
        return true;
    }

    public static String owner() {
        return "telemetry_device";
    }
}
