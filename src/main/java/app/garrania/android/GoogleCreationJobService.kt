/*
 * Runs the periodic background job that works through pending Google Calendar creation work stored
 * in the encrypted mail database. onStartJob claims a process-wide ownership flag and hands the
 * run to a single worker thread. That thread opens the store, asks the native core for up to two
 * work items, authorizes each through Google Play and performs it, or records a pause when
 * authorization cannot be set up. The stop flag and the 45-second budget feed one isCurrent
 * predicate that every step checks, and onStopJob, onDestroy, budget expiry and yieldToForeground
 * also cancel the verification held in `current`. Completion is reported on the main thread, and
 * only while the job is still the active one.
 */
package app.garrania.android

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import app.garrania.transfer.Account
import app.garrania.transfer.Connection
import app.garrania.transfer.FolderMapping
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.SignatureDefaults
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class GoogleCreationJobService : JobService() {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Only onStartJob, onStopJob and the completion posted to the main looper touch this field, so
     * it is not atomic.
     */
    private var active: JobParameters? = null
    /**
     * Holds the verification in flight so that cancel paths on other threads can interrupt it.
     */
    private val current = AtomicReference<NativeMailCore.Verification>()
    private val stopped = AtomicBoolean(false)

    override fun onStartJob(params: JobParameters): Boolean {
        // Returning false tells the scheduler that no work started, which happens for a foreign
        // job id or while a run is already tracked.
        if (params.jobId != GoogleCreationSchedule.JOB_ID || active != null) return false
        // The flag lives in the companion object and is shared by every instance in the process,
        // so a new service instance cannot start while an older worker is still finishing.
        if (!ownership.compareAndSet(false, true)) return false
        stopped.set(false)
        active = params
        services.set(this)
        worker.execute {
            val epoch = GoogleCreationSchedule.epoch(this)
            // The callback cancels whatever verification is in flight, and budget.current() joins
            // the stop flag in the predicate passed to execute.
            val budget = BackgroundMailBudget(45_000) {
                current.get()?.cancel()
            }
            budget.start()
            // This value becomes jobFinished's reschedule flag, so only a run that threw asks the
            // scheduler for a retry.
            var storeFailed = false
            try {
                execute(epoch) { !stopped.get() && budget.current() }
            } catch (error: Exception) {
                storeFailed = true
                // runCatching stops an error raised while recording the failure from escaping the
                // worker task.
                runCatching { GoogleCreationSchedule.failure(this, error) }
            } finally {
                budget.close()
                // compareAndSet leaves alone any newer instance that registered itself in the
                // meantime.
                services.compareAndSet(this, null)
                ownership.set(false)
                main.post {
                    // If onStopJob has already cleared active, the scheduler has stopped the job,
                    // so jobFinished is skipped.
                    if (active == params) {
                        active = null
                        jobFinished(params, storeFailed)
                    }
                }
            }
        }
        return true
    }

    private fun execute(epoch: Long, isCurrent: () -> Boolean) {
        if (AppLockPrefs(this).enabled || !isCurrent()) return
        val key = MailDatabaseKey(this)
        // This check runs before loadOrCreate, so a missing database returns without loading or
        // creating a key.
        if (!File(key.directory, "mail.db").isFile) return
        val storeKey = key.loadOrCreate()
        val session = try {
            // The guard uses check, so if open calls it after cancellation it throws
            // IllegalStateException, which onStartJob's catch records as a failure.
            BackgroundStoreAdmission.open({ check(isCurrent()) }) {
                NativeMailCore.open(key.directory, storeKey)
            }
        } finally {
            // The key bytes are zeroed whether open returns or throws.
            storeKey.fill(0)
        }
        try {
            // At most two work items per run.
            repeat(2) {
                // Returning here still runs the finally block that closes the session.
                if (!isCurrent()) return
                val next = JSONObject(
                    session.request(
                        JSONObject()
                            .put("operation", "google_creation_background_next")
                            .put("now", System.currentTimeMillis() / 1000)
                    )
                )
                val outstanding = next.getBoolean("outstanding")
                val nextDue = if (next.isNull("next_due")) null else next.getLong("next_due")
                // settle runs before the work is inspected, so the wake schedule follows the
                // core's outstanding flag even when no work comes back; the epoch read at start
                // lets a newer prepareApproval win.
                GoogleCreationSchedule.settle(this, epoch, outstanding, nextDue)
                val work = next.optJSONObject("work") ?: return
                val selector = work.getJSONObject("selector")
                val email = work.getString("email")
                // A minimal Gmail account built only from the work item's email address.
                val local = LocalAccount(
                    selector.getString("account"),
                    Account(
                        email = email,
                        name = email,
                        connection = Connection.Gmail(),
                        identities = emptyList(),
                        folders = FolderMapping(),
                        signatures = emptyList(),
                        defaults = SignatureDefaults()
                    )
                )
                // Reconcile items need read access, and all other items need write access to owned
                // calendars.
                val purpose = if (work.getBoolean("reconcile")) {
                    GoogleAccessPurpose.CALENDAR_READ
                } else {
                    GoogleAccessPurpose.CALENDAR_OWNED_WRITE
                }
                // The constructor throwing BackgroundGoogleSetup counts as having no
                // authorization, which leads to the pause request below.
                val authorization = try {
                    GooglePlayMailAuthorization(this)
                } catch (_: BackgroundGoogleSetup) {
                    null
                }
                // The && short-circuits, so no grant is attempted without authorization, and a
                // BackgroundGoogleSetup thrown by the grant also yields false.
                val completed = authorization != null && try {
                    BackgroundGoogleCalendarGrant.use(
                        authorization,
                        email,
                        purpose,
                        isCurrent
                    ) { access, scopes ->
                        val googleAccess = GoogleMailAccess(
                            local,
                            scopes,
                            access,
                            purpose
                        ) { isCurrent() }
                        // The operation is published before the check, so a cancel that arrives
                        // between the two still reaches it.
                        val operation = session.beginVerification()
                        current.set(operation)
                        try {
                            // The IllegalStateException from check is not a BackgroundGoogleSetup,
                            // so it escapes execute and is recorded as a failure.
                            check(isCurrent())
                            operation.googleCalendarCreationWork(this, local, work, googleAccess)
                        } finally {
                            googleAccess.close()
                            operation.close()
                            // compareAndSet avoids clearing an operation that replaced this one.
                            current.compareAndSet(operation, null)
                        }
                    }
                    true
                } catch (_: BackgroundGoogleSetup) {
                    false
                }
                if (!completed) {
                    // optString returns an empty string for a missing kind, so items without a
                    // kind take the creation pause.
                    val operation = if (work.optString("kind") in setOf("update", "delete")) {
                        "pause_google_update_background"
                    } else {
                        "pause_google_creation_background"
                    }
                    session.request(
                        JSONObject()
                            .put("operation", operation)
                            .put("selector", selector)
                            .put("calendar", work.getJSONObject("calendar"))
                            .put("id", work.getString("id"))
                            .put("revision", work.getJSONArray("revision"))
                    )
                }
            }
        } finally {
            session.close()
        }
    }

    /**
     * Returning true asks for a reschedule; the worker is not interrupted and stops at its next
     * isCurrent check.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        stopped.set(true)
        current.get()?.cancel()
        if (active == params) active = null
        return true
    }

    override fun onDestroy() {
        stopped.set(true)
        current.get()?.cancel()
        // shutdown does not interrupt the running task; the flag and the cancel make it wind down.
        worker.shutdown()
        super.onDestroy()
    }

    companion object {
        private val ownership = AtomicBoolean(false)
        private val services = AtomicReference<GoogleCreationJobService?>()

        /**
         * Stops a running job from outside the service, and does nothing when no service is
         * registered.
         */
        internal fun yieldToForeground() {
            services.get()?.let {
                it.stopped.set(true)
                it.current.get()?.cancel()
            }
        }
    }
}
