/*
 * Keeps the wake state for background creation work in the "google-creation-work" preferences and
 * keeps the periodic job registered while work is pending. prepareApproval bumps the epoch and
 * marks work pending before scheduling. The job reads the epoch when it starts and later passes it
 * to settle, which asks GoogleCreationWakePolicy whether to keep, clear or ignore the state.
 * Writes share one lock and use commit, and check turns a failed write into IllegalStateException.
 */
package app.garrania.android

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log

object GoogleCreationSchedule {
    const val JOB_ID = 1_398_031_881
    private val lock = Any()

    fun prepareApproval(context: Context): Boolean = synchronized(lock) {
        val prefs = context.getSharedPreferences("google-creation-work", Context.MODE_PRIVATE)
        check(
            prefs.edit()
                .putBoolean("pending", true)
                .putLong("epoch", Math.addExact(prefs.getLong("epoch", 0L), 1L))
                .putLong("next_due", 0L)
                .commit()
        )
        // A scheduling failure returns false instead of throwing, and the pending state is already
        // committed, so reconcile can register the job later.
        runCatching { ensureScheduled(context) }.isSuccess
    }

    fun arm(context: Context) {
        if (!prepareApproval(context)) {
            throw IllegalStateException("GOOGLE-CREATION-JOB-UNAVAILABLE")
        }
    }

    private fun ensureScheduled(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        // If the job is already pending, the existing periodic job and its timing are kept.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        val job = JobInfo.Builder(
            JOB_ID,
            ComponentName(context, GoogleCreationJobService::class.java)
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setRequiresStorageNotLow(true)
            .setPersisted(true)
            .setPeriodic(15 * 60_000L)
            .build()
        check(scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS)
    }

    fun reconcile(context: Context) = synchronized(lock) {
        if (context.getSharedPreferences("google-creation-work", Context.MODE_PRIVATE)
                .getBoolean("pending", false)
        ) {
            ensureScheduled(context)
        }
    }

    /**
     * This is a single read and takes no lock.
     */
    fun epoch(context: Context): Long =
        context.getSharedPreferences("google-creation-work", Context.MODE_PRIVATE)
            .getLong("epoch", 0L)

    fun failure(context: Context, error: Exception) = synchronized(lock) {
        // Only a message that fully matches the pattern is stored, so "ANDROID-CORE-STORE-LOCKED"
        // is kept while "disk full" becomes BACKGROUND-WORK-FAILED.
        val kind = error.message
            ?.takeIf { Regex("""ANDROID-CORE-[A-Z-]+""").matches(it) }
            ?: "BACKGROUND-WORK-FAILED"
        Log.e("STRIPSCalendar", "Background creation failed; encrypted work and wake intent retained.")
        check(
            context.getSharedPreferences("google-creation-work", Context.MODE_PRIVATE)
                .edit()
                .putString("last_error", kind)
                .commit()
        )
    }

    fun settle(context: Context, epoch: Long, outstanding: Boolean, nextDue: Long?) =
        synchronized(lock) {
            val prefs = context.getSharedPreferences("google-creation-work", Context.MODE_PRIVATE)
            when (
                GoogleCreationWakePolicy.decide(outstanding, epoch, prefs.getLong("epoch", 0L))
            ) {
                // A newer prepareApproval changed the epoch after this run read it, so the run's
                // view is stale and the newer pending state is left as it is.
                GoogleCreationWakePolicy.Decision.SUPERSEDED -> Unit
                GoogleCreationWakePolicy.Decision.KEEP -> {
                    // KEEP requires a due time of zero or more; anything else throws
                    // IllegalStateException.
                    check(nextDue != null && nextDue >= 0)
                    check(
                        prefs.edit()
                            .putBoolean("pending", true)
                            .putLong("next_due", nextDue)
                            .commit()
                    )
                    ensureScheduled(context)
                }
                GoogleCreationWakePolicy.Decision.CLEAR -> {
                    check(
                        prefs.edit().putBoolean("pending", false).remove("next_due").commit()
                    )
                    // Clearing also cancels the periodic job, so no further wakes occur until
                    // prepareApproval schedules it again.
                    context.getSystemService(JobScheduler::class.java)!!.cancel(JOB_ID)
                }
            }
        }
}
