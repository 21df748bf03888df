/*
 * Runs the background inbox sync job on one worker thread. owned is shared by every instance in
 * the process and lets only one run proceed at a time. current exposes that run so
 * yieldToForeground can cancel it. The result is posted back to the main thread, and jobFinished
 * is called only if that run is still active and was not stopped.
 */
package app.garrania.android

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class InboxSyncJobService : JobService() {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var active: Run? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // The job is refused if it has a different id, a run is already active, background sync is
        // off, or another instance holds owned.
        if (params.jobId != BackgroundInboxSync.JOB_ID || active != null || !BackgroundSyncPrefs(this).enabled ||
            !owned.compareAndSet(false, true)
        ) return false
        val work = BackgroundInboxRun(applicationContext)
        val run = Run(params, work)
        active = run
        current.set(work)
        worker.execute {
            val retry = try {
                work.run().retryNeeded
            } finally {
                current.compareAndSet(work, null)
                owned.set(false)
            }
            main.post {
                // After onStopJob or onDestroy, jobFinished is skipped because the system has
                // already ended the job.
                if (active === run && !run.stopped.get()) {
                    active = null
                    jobFinished(params, retry)
                }
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        val run = active?.takeIf { it.params.jobId == params.jobId }
        if (run != null) {
            active = null
            run.stopped.set(true)
            run.work.cancel()
        }
        // Asks to reschedule only while background sync stays enabled.
        return BackgroundSyncPrefs(this).enabled
    }

    override fun onDestroy() {
        active?.let {
            it.stopped.set(true)
            it.work.cancel()
        }
        active = null
        worker.shutdown()
        super.onDestroy()
    }

    private class Run(val params: JobParameters, val work: BackgroundInboxRun) {
        val stopped = AtomicBoolean(false)
    }

    companion object {
        private val owned = AtomicBoolean(false)
        private val current = AtomicReference<BackgroundInboxRun?>()
        /**
         * Does nothing when no run is in progress.
         */
        internal fun yieldToForeground() = current.get()?.cancel() ?: Unit
    }
}
