/*
 * Sends the boot-completed broadcast to the app's own package, reads the upload job that the
 * JobScheduler now holds, and then reruns the application's onCreate to show that an app start
 * leaves no jobs pending.
 */
package com.garrevel.cnative.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.garrevel.cnative.AppConfig;
import com.garrevel.cnative.AppHarness;
import com.garrevel.cnative.core.sync.UploadJobService;

import org.junit.Test;

/** Boot schedules the periodic upload job, and every app start cancels it. */
public class BootTest extends AppHarness {
    @Test
    public void bootSchedulesTheUploadJobAndAppStartCancelsIt() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        app.sendBroadcast(boot);
        // The condition is true from the start, so this wait adds no check of its own. The
        // pending-job lookup below is what shows the receiver ran.
        waitFor("the broadcast", () -> true);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(AppConfig.UPLOAD_JOB_ID);
        assertEquals(UploadJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        app.onCreate();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}
