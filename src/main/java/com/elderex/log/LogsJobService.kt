/*
 * Android job that uploads stored logs through a lazily built Postman and schedules the periodic
 * upload again when a run ends. onStartJob hands LogsManager.postAllLogs a listener. Posted and
 * problematic logs are removed from the vault, and problematic ones also send an error broadcast.
 * Success or error finishes the job with no reschedule request and calls
 * PostLogsScheduler.schedulePeriodic. Job ids come from static overrides once they are set to zero
 * or more; otherwise they come from this service's manifest meta-data.
 */
package com.elderex.log

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageItemInfo
import android.content.pm.PackageManager

class LogsJobService : JobService() {

    companion object {
        const val TAG: String = "LogsJobService"
        /**
         * A negative value means unset, so any override of zero or above takes precedence over the
         * manifest value.
         */
        private var sOverrideImmediateScanJobId: Int = -1
        private var sOverridePeriodicScanJobId: Int = -1

        @JvmStatic
        fun setOverrideImmediateScanJobId(jobId: Int) {
            sOverrideImmediateScanJobId = jobId
        }

        @JvmStatic
        fun setOverridePeriodicScanJobId(jobId: Int) {
            sOverridePeriodicScanJobId = jobId
        }

        @JvmStatic
        fun getImmediateScanJobId(context: Context): Int {
            return if (sOverrideImmediateScanJobId >= 0) sOverrideImmediateScanJobId else getJobIdFromManifest(
                context,
                "immediateScanJobId"
            )
        }

        @JvmStatic
        fun getPeriodicScanJobId(context: Context): Int {
            return if (sOverridePeriodicScanJobId >= 0) sOverridePeriodicScanJobId else getJobIdFromManifest(
                context,
                "periodicScanJobId"
            )
        }

        @JvmStatic
        private fun getJobIdFromManifest(context: Context, key: String): Int {
            val jobService = ComponentName(
                context,
                LogsJobService::class.java
            )
            var info: PackageItemInfo? = null
            // A missing service is swallowed here, so a null info and an absent key both end in
            // the RuntimeException below.
            try {
                info = context.packageManager.getServiceInfo(
                    jobService,
                    PackageManager.GET_META_DATA
                )
            } catch (e: PackageManager.NameNotFoundException) {
            }
            val metaData = info?.metaData
            if (metaData?.get(key) == null) {
                throw RuntimeException(
                    "Cannot get job id from manifest.  Make sure that the "
                            + key + " is configured in the manifest for the ScanJob."
                )
            }
            return metaData.getInt(key)
        }
    }

    private var mPostman: Postman? = null

    /**
     * Built on first use from the application context and then reused for later jobs run by this
     * service instance.
     */
    private val postman: Postman
        get() {
            if (mPostman == null) {
                mPostman = Postman(applicationContext)
            }
            return mPostman as Postman
        }

    // Started jobs together with the listener that reports on them.
    private val params: MutableList<Pair<JobParameters, Postman.PostLogsListener>> = mutableListOf()

    override fun onStartJob(params: JobParameters): Boolean {

        // Each callback closes over this job's params, so jobFinished always targets the job that
        // created the listener.
        val listener = object : Postman.PostLogsListener {
            override fun onSuccess() {
                jobFinished(params, false)
                PostLogsScheduler.schedulePeriodic(applicationContext)
            }

            // Drops the rejected log from the vault, then broadcasts the error intent that
            // LogsManager builds for it.
            override fun onProblematicLog(logItem: LogItem, error: Error) {
                LogsManager.removeLogFromVault(applicationContext, logItem)
                sendBroadcast(LogsManager.getProblematicLogErrorIntent(logItem, error))
            }

            override fun onError(error: Error) {
                jobFinished(params, false)
                PostLogsScheduler.schedulePeriodic(applicationContext)
            }

            override fun onLogPosted(log: LogItem) {
                LogsManager.removeLogFromVault(applicationContext, log)
            }
        }

        this.params.add(Pair(params, listener))
        LogsManager.postAllLogs(applicationContext, postman, listener)

        // Returning true tells the system the work goes on asynchronously until jobFinished is
        // called.
        return true
    }

    /**
     * Finishes and schedules the periodic upload directly; returning true also asks the system to
     * reschedule this stopped job.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        jobFinished(params, false)
        PostLogsScheduler.schedulePeriodic(applicationContext)

        return true
    }
}
