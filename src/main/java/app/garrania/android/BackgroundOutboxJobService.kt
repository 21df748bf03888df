/*
 * Runs outbox delivery as a JobService on one worker thread and reports back to the scheduler on
 * the main thread. The companion's owned flag is shared by every instance in the process, so only
 * one BackgroundOutboxRun executes at a time. current lets yieldToForeground cancel that run. When
 * a run ends, its result is recorded and finishRun is posted to the main thread, where it decides
 * whether to call jobFinished.
 */
package app.garrania.android

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class BackgroundOutboxJobService : JobService() {
    private class Run(val params: JobParameters, val work: BackgroundOutboxRun) {
        val stopped = AtomicBoolean(false)
    }

    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var active: Run? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // Returning false tells the system there is no work for foreign job IDs or while this
        // instance already has a run.
        if (params.jobId != BackgroundOutboxDelivery.JOB_ID || active != null) return false
        // Another instance owns the outbox. The job is finished with a reschedule request, posted
        // so that it happens after onStartJob returns.
        if (!owned.compareAndSet(false, true)) {
            main.post { jobFinished(params, true) }
            return true
        }
        val run = Run(params, BackgroundOutboxRun(applicationContext))
        active = run
        current.set(run.work)
        worker.execute {
            val result = try {
                run.work.run()
            } finally {
                // The compare-and-set clears only this run's reference, and ownership is released
                // even if run() throws.
                current.compareAndSet(run.work, null)
                owned.set(false)
            }
            BackgroundOutboxDelivery.record(applicationContext, result)
            main.post { finishRun(run, params, result) }
        }
        return true
    }

    /**
     * Returning true asks for a reschedule. The stopped flag keeps the later finishRun from
     * calling jobFinished for this run.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        val active = this.active?.takeIf { it.params.jobId == params.jobId }
        if (active != null) {
            this.active = null
            active.stopped.set(true)
            active.work.cancel()
        }
        return true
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

    private fun finishRun(run: Run, params: JobParameters, result: BackgroundOutboxResult) {
        // The run was stopped or replaced, and the system already considers the job ended.
        if (active !== run || run.stopped.get()) return
        active = null
        // result.retry decides whether the scheduler retries with backoff.
        jobFinished(params, result.retry)
    }

    companion object {
        private val owned = AtomicBoolean(false)
        private val current = AtomicReference<BackgroundOutboxRun?>(null)

        /**
         * Does nothing when no run is in progress.
         */
        internal fun yieldToForeground() {
            current.get()?.cancel()
        }
    }
}
