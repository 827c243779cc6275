/*
 * Starts and stops the jobs that run LogsJobService, both of which need a network of any kind. The
 * periodic and immediate jobs use separate ids from LogsJobService, so they coexist and can be
 * cancelled separately. Every call fetches JobScheduler from the given Context.
 */
package com.elderex.log;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

/**
 * Schedules LogsJobService under the job ids that its manifest entry declares: a periodic job
 * every LogsManager.DEFAULT_POST_INTERVAL_MINUTES, and an immediate one.
 */
class PostLogsScheduler {

    static void schedulePeriodic(Context context) {
        // setPeriodic takes milliseconds. With 15 minutes, for example, the product is 15 * 60 *
        // 1000 = 900000, and 1000L makes the last multiplication long.
        schedule(context, builder(context, LogsJobService.getPeriodicScanJobId(context))
                .setPeriodic(LogsManager.DEFAULT_POST_INTERVAL_MINUTES * 60 * 1000L));
    }

    static void scheduleImmediate(Context context) {
        // A deadline of 0 makes the job due at once.
        schedule(context, builder(context, LogsJobService.getImmediateScanJobId(context))
                .setOverrideDeadline(0));
    }

    static void cancelAll(Context context) {
        // Both ids are cancelled, so a pending immediate job does not outlive cancelAll.
        jobScheduler(context).cancel(LogsJobService.getPeriodicScanJobId(context));
        jobScheduler(context).cancel(LogsJobService.getImmediateScanJobId(context));
    }

    private static JobInfo.Builder builder(Context context, int jobId) {
        return new JobInfo.Builder(jobId, new ComponentName(context, LogsJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    }

    private static void schedule(Context context, JobInfo.Builder builder) {
        // JobScheduler replaces a job scheduled under an id already in use, so calling
        // schedulePeriodic again does not add a second periodic job.
        jobScheduler(context).schedule(builder.build());
    }

    private static JobScheduler jobScheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
