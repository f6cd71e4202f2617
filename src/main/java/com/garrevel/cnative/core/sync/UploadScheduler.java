package com.garrevel.cnative.core.sync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.garrevel.cnative.AppConfig;

/**
 * Schedules recurring upload work, or requests an immediate drain. The periodic job runs every
 * 15 minutes and requires a network connection.
 */
public final class UploadScheduler {
    /**
     * 900,000 ms. Fifteen minutes is also the shortest period Android allows for a periodic job.
     */
    private static final long PERIOD_MS = 15L * 60L * 1_000L;

    private UploadScheduler() {
    }

    /**
     * With opportunisticDrain set, no job is touched and the pump's result is returned. Otherwise
     * true means the system accepted the job. Any exception gives false.
     */
    public static boolean schedule(Context context, boolean opportunisticDrain) {
        if (opportunisticDrain) {
            // Drain right away through the upload pump instead of scheduling a job.
            return UploadPump.get(context).requestDrain();
        }
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return false;
            // The fixed UPLOAD_JOB_ID means scheduling again replaces the existing job rather than
            // adding a second one, and lets cancel() find it.
            JobInfo.Builder builder = new JobInfo.Builder(AppConfig.UPLOAD_JOB_ID,
                    new ComponentName(context, UploadJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setBackoffCriteria(AppConfig.UPLOAD_RETRY_DELAY_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
            builder.setPeriodic(PERIOD_MS);
            return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void cancel(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) scheduler.cancel(AppConfig.UPLOAD_JOB_ID);
        } catch (Exception ignored) {
        }
    }
}
