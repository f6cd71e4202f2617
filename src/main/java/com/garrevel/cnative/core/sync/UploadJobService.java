/*
 * Job service whose start callback marks each job finished without rescheduling and reports no
 * ongoing work; stopping also declines rescheduling.
 */
package com.garrevel.cnative.core.sync;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class UploadJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
