/*
 * Runs the scheduled update check as a job on a background thread. Each start gets its own stop
 * flag, so a later onStopJob or onDestroy silences only the current run. That run then skips the
 * finished announcement and the jobFinished call. onStopJob asks for a reschedule while
 * AppUpdates.automatic returns true.
 */
package app.garrania.android

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

class AppUpdateJobService : JobService() {
    private var stopped = AtomicBoolean(false)
    override fun onStartJob(params: JobParameters): Boolean {
        // Only job AppUpdates.JOB is handled; any other id finishes at once.
        if (params.jobId != AppUpdates.JOB) return false
        val context = applicationContext
        val owner = AppUpdates.automaticCheckOwner(context) ?: return false
        val stop = AtomicBoolean(false)
        stopped = stop
        Thread {
            val current = { !stop.get() && AppUpdates.automaticCheckCurrent(context, owner) }
            val check = try { AppUpdates.checkNow(context, current) } catch (_: RuntimeException) { false }
            try {
                // Reschedule the automatic check when this job no longer owns it.
                if (!AppUpdates.automaticCheckCurrent(context, owner))
                    AppUpdates.checkAutomatically(context)
            } catch (_: RuntimeException) { }
            if (!stop.get()) try { AppUpdates.announceCheckFinished(context) } catch (_: RuntimeException) { }
            Handler(Looper.getMainLooper()).post {
                // A reschedule is asked for only when the check succeeded and this job still owns
                // the automatic check.
                if (!stop.get()) jobFinished(params, check && try { current() } catch (_: RuntimeException) { false })
            }
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped.set(true)
        return AppUpdates.automatic(this)
    }
    override fun onDestroy() = run { stopped.set(true); super.onDestroy() }
}
