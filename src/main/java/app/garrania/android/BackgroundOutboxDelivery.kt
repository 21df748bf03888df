/*
 * Schedules the one-shot outbox delivery job, keeps it in line with whether the outbox store has
 * anything due, and saves each run's counts to shared preferences. The job is not periodic, so
 * another run needs a new call to schedule or reconcile.
 */
package app.garrania.android

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object BackgroundOutboxDelivery {
    const val JOB_ID = 1398031876

    /**
     * Runs no sooner than 5.1 s after scheduling, on any network, and survives reboot. Failed runs
     * back off exponentially from 30 s.
     */
    fun job(context: Context, jobId: Int = JOB_ID): JobInfo =
        JobInfo.Builder(jobId, ComponentName(context, BackgroundOutboxJobService::class.java))
            .setMinimumLatency(5_100)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setRequiresStorageNotLow(true)
            .setPersisted(true)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()

    fun schedule(context: Context) {
        val result = context.getSystemService(JobScheduler::class.java)!!.schedule(job(context))
        check(result == JobScheduler.RESULT_SUCCESS) { "OUTBOX-JOB-UNAVAILABLE" }
    }

    /**
     * The store reports whether anything is due. When nothing is due the job is cancelled. When
     * something is due, a job is scheduled only if none is pending, so a pending job keeps its
     * original delay.
     */
    fun reconcile(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        BackgroundOutboxStore(context).reconcileJobs { due ->
            when {
                !due -> scheduler.cancel(JOB_ID)
                scheduler.getPendingJob(JOB_ID) == null -> schedule(context)
            }
        }
    }

    /**
     * Stores a snapshot of the last run together with a wall-clock timestamp. apply() writes in
     * the background.
     */
    fun record(context: Context, result: BackgroundOutboxResult) {
        context.getSharedPreferences("background-outbox-status-v1", Context.MODE_PRIVATE).edit()
            .putInt("sent", result.sent)
            .putInt("attention", result.attention)
            .putInt("pending", result.pending)
            .putBoolean("waiting", result.retry)
            .putLong("checked", System.currentTimeMillis())
            .apply()
    }
}
