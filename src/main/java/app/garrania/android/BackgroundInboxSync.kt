/*
 * Builds the periodic inbox-sync job, keeps the system scheduler in line with the user's
 * background-sync preferences, and opens the native mail core for foreground use. reconcile reads
 * BackgroundSyncPrefs. It cancels the job when sync is disabled, and otherwise schedules the job
 * only when no job is pending or the pending one differs from what job() would build.
 * openForeground first asks both background job services to cancel their current work, then
 * retries the open while the core reports busy.
 */
package app.garrania.android

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import java.io.File

object BackgroundInboxSync {
    const val JOB_ID = 1398031873

    /**
     * Fifteen minutes in milliseconds (900000). It serves both as the sync interval and as the
     * initial backoff.
     */
    const val PERIOD = 15 * 60 * 1000L

    fun job(context: Context, unmetered: Boolean, jobId: Int = JOB_ID): JobInfo =
        JobInfo.Builder(jobId, ComponentName(context, InboxSyncJobService::class.java))
            .setPeriodic(PERIOD, 5 * 60 * 1000L)
            .setPersisted(true)
            .setRequiredNetworkType(
                if (unmetered) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY,
            )
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .setBackoffCriteria(PERIOD, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()

    /**
     * After yielding, it tries up to 20 opens, sleeping 100 ms after each busy failure (about two
     * seconds). A final 21st attempt then lets its exception propagate. An IllegalStateException
     * with any other message is rethrown at once.
     */
    fun openForeground(directory: File, key: ByteArray): NativeMailCore.Session {
        InboxSyncJobService.yieldToForeground()
        BackgroundOutboxJobService.yieldToForeground()
        repeat(20) {
            try {
                return NativeMailCore.open(directory, key)
            } catch (error: IllegalStateException) {
                if (error.message != "ANDROID-CORE-BUSY") throw error
            }
            Thread.sleep(100)
        }
        return NativeMailCore.open(directory, key)
    }

    /**
     * Compares every scheduling property that job() sets, plus charging and idle. The job ID is
     * not compared, because the pending job is looked up by JOB_ID.
     */
    private fun sameSchedule(current: JobInfo, wanted: JobInfo): Boolean =
        current.service == wanted.service &&
            current.isPeriodic == wanted.isPeriodic &&
            current.intervalMillis == wanted.intervalMillis &&
            current.flexMillis == wanted.flexMillis &&
            current.networkType == wanted.networkType &&
            current.isPersisted == wanted.isPersisted &&
            current.isRequireBatteryNotLow == wanted.isRequireBatteryNotLow &&
            current.isRequireStorageNotLow == wanted.isRequireStorageNotLow &&
            current.isRequireCharging == wanted.isRequireCharging &&
            current.isRequireDeviceIdle == wanted.isRequireDeviceIdle &&
            current.initialBackoffMillis == wanted.initialBackoffMillis &&
            current.backoffPolicy == wanted.backoffPolicy

    fun reconcile(context: Context) {
        val prefs = BackgroundSyncPrefs(context)
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        if (!prefs.enabled) {
            scheduler.cancel(JOB_ID)
            return
        }
        val current = scheduler.getPendingJob(JOB_ID)
        val wanted = job(context, prefs.unmetered)
        // Scheduling replaces any pending job with the same ID, so it is skipped when the schedule
        // already matches. check throws IllegalStateException if the scheduler refuses the job.
        if (current == null || !sameSchedule(current, wanted)) {
            check(scheduler.schedule(wanted) == JobScheduler.RESULT_SUCCESS)
        }
    }
}
