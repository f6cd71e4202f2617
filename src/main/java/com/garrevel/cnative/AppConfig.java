/*
 * Collects app-wide constants: client and gateway identifiers copied from BuildConfig, the API
 * base URL, and timing, batch and job limits. The base URL comes from a system property when one
 * is set, otherwise from the build default.
 */
package com.garrevel.cnative;

/**
 * Build-time environment defaults.
 */
public final class AppConfig {
    public static final String CLIENT_TYPE = BuildConfig.CLIENT_TYPE;
    public static final String GATEWAY_TYPE = BuildConfig.GATEWAY_TYPE;
    public static final String PLATFORM = "android";
    /** The "garrevel.base_url" system property points the app at another API host. */
    private static final String API_URL = System.getProperty("garrevel.base_url", BuildConfig.BASE_URL);
    public static final String BASE_URL = API_URL.endsWith("/")
            ? API_URL
            : API_URL + "/";
    public static final String FF22_UUID = "0000ff22-0000-1000-8000-00805f9b34fb";

    public static final long LOCAL_RETENTION_MS = 0L;

    public static final int NOTIFY_BATCH_MAX = 20;

    public static final long SNAPSHOT_MIN_INTERVAL_MS = 500L;
    public static final long ATOMIC_UPLOAD_MIN_INTERVAL_MS = 500L;
    public static final long UPLOAD_RETRY_DELAY_MS = 15_000L;
    public static final int UPLOAD_JOB_ID = 311_040;

    private AppConfig() {
    }
}
