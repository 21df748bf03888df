/*
 * Drives the on-device AI evaluation as a main-thread state machine. Most public actions check the
 * current phase, record one Work as active, publish an interim view and hand blocking backend
 * calls to a single worker thread through dispatch. complete applies worker results on the main
 * thread, but only for the active Work, and treats a result as successful only if the epoch,
 * visibility and platform still match and the work was not cancelled. A series runs through start,
 * then runNext and review in turns until the status is complete, then saveChecks. openStored and
 * forgetChecks handle stored approvals.
 */
package app.garrania.android

import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Async state machine for the on-device AI evaluation. It owns no widgets; results of work started
 * under an earlier epoch are not published as a successful step of a later series.
 */
class LocalAiEvaluationFlow(
    private val backend: (EvaluationPlatform, (EvaluationBackend?) -> Unit) -> Unit,
    private val changed: () -> Unit,
    private val compiled: () -> Boolean = { NativeMailCore.localAiRuntimeCompiled() },
    private val jobs: LocalAiJobPort = AndroidLocalAiJobs,
) : AutoCloseable {
    // Worker results are posted here so that complete runs on the main thread.
    private val mainHandler = Handler(Looper.getMainLooper())
    // A single thread, so dispatched bodies and deferred cancels run one at a time in submission
    // order.
    private val worker = Executors.newSingleThreadExecutor()
    private var platform: EvaluationPlatform? = null
    // Set only by a successful start or openStored result; cleared when a session opens or the
    // flow is dismissed, so backend actions return early until then.
    private var port: EvaluationBackend? = null
    // Bumped by open, openStored and dismiss. Each Work keeps the value it was created under, and
    // complete treats a mismatch as not owning the result.
    private var epoch = 0L
    // At most one operation in flight. Actions refuse to begin while this is set, and complete
    // ignores any Work other than this one.
    private var active: Work? = null
    // Set by close. After that, update no longer calls changed, and the worker is shut down once
    // no work is active.
    private var closed = false

    var view: LocalAiEvaluationView = LocalAiEvaluationView()
        private set
    // Stays true after dismiss hides the dialog, as long as an operation has not yet completed.
    val retainsSession: Boolean get() = view.visible || active != null

    // Public methods call this first because the state fields are plain vars used without locks.
    private fun assertMainThread() = check(Looper.myLooper() == Looper.getMainLooper())
    // A platform check that throws counts as not able to act.
    private fun canAct(p: EvaluationPlatform) = runCatching { p.canAct() }.getOrDefault(false)
    private fun update(value: LocalAiEvaluationView) {
        view = value
        if (!closed) changed()
    }

    // The memory cap is a third of total RAM, limited to 2 GiB. With 6 GiB of RAM it is
    // 2,147,483,648 bytes; with 4 GiB it is 4,294,967,296 / 3 = 1,431,655,765.
    private fun budget(p: EvaluationPlatform, model: SavedLocalModel): LocalAiDeviceBudget =
        LocalAiDeviceBudget(model.bytes, minOf(2_147_483_648L, p.sample().totalRamBytes / 3), true)

    fun open(model: SavedLocalModel, p: EvaluationPlatform): Boolean {
        assertMainThread()
        // Only a present model file with the one accepted runtime string may open a new series.
        if (closed || active != null || !canAct(p) || model.fileState != "present" || model.runtime != "experimental-qwen3-nonthinking-json") return false
        // The previous session's series and approval are cancelled on the worker with the old
        // backend, before port is cleared below.
        view.status?.let { port?.let { backend -> cancelLater(backend, it.id) } }
        view.approval?.let { port?.let { backend -> cancelApprovalLater(backend, it.token) } }
        // Bumping the epoch makes any result still in flight from the previous session fail the
        // ownership test in complete.
        epoch++; platform = p; port = null
        // Assigned without update because checkAvailability runs next with this view in the
        // consent phase and publishes it along with the availability notice.
        view = LocalAiEvaluationView(true, "consent", model)
        checkAvailability()
        return true
    }

    fun openStored(model: SavedLocalModel, p: EvaluationPlatform): Boolean {
        assertMainThread()
        if (closed || active != null || !canAct(p)) return false
        view.status?.let { port?.let { backend -> cancelLater(backend, it.id) } }
        view.approval?.let { port?.let { backend -> cancelApprovalLater(backend, it.token) } }
        epoch++; platform = p; port = null
        view = LocalAiEvaluationView(true, "loading_saved", model, notice = "Checking saved device checks…", storedMode = true)
        // Stored lookups use no job, so the binding is empty and the zeroing in dispatch has
        // nothing to clear.
        val work = Work(epoch, "stored", null, ByteArray(0), p).also { active = it }
        update(view)
        // Only the first callback delivery dispatches work. If backend throws before any delivery,
        // the catch below dispatches an error instead, so this Work reaches complete once.
        val delivered = AtomicBoolean(false)
        try {
            backend(p) { port ->
                if (delivered.compareAndSet(false, true)) {
                    work.backend = port
                    dispatch(work) {
                        // A null backend throws here on the worker and takes the error path of
                        // complete.
                        val stored = checkNotNull(port)
                        val review = stored.approval(model.id)
                        // The token is recorded before validation so that a rejected review still
                        // has its approval cancelled by dispatch's error handling.
                        work.reviewToken = review.token
                        validate(review, model)
                        Change.Stored(stored, review)
                    }
                }
            }
        } catch (_: Exception) {
            // The error still goes through the worker, so complete runs asynchronously as it does
            // on success.
            if (delivered.compareAndSet(false, true)) dispatch(work) { error("Unavailable") }
        }
        return true
    }

    fun refreshStored() {
        assertMainThread(); val p = platform ?: return; val model = view.model ?: return
        // openStored returns false while an operation is active, so a refresh requested during
        // work is dropped.
        if (view.visible) openStored(model, p)
    }

    fun saveChecks() {
        assertMainThread(); val p = platform ?: return; val backend = port ?: return
        val status = view.status ?: return; val model = view.model ?: return
        // Saving needs a complete, non-pending series shown in the complete phase, plus a compiled
        // runtime.
        if (!view.visible || view.phase != "complete" || active != null || !status.complete ||
            status.pending || !canAct(p) || !compiled()) return
        // Fresh random bytes for each job. They are zeroed on each exit path, here and in
        // dispatch.
        val binding = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // If the job cannot begin, only the notice changes; no Work is created and active stays
        // null.
        val job = try { jobs.begin(binding) } catch (_: Exception) {
            binding.fill(0); update(view.copy(notice = "Another AI operation is finishing. Try saving after it stops.")); return
        }
        val work = Work(epoch, "save", job, binding, p).also { it.backend = backend; it.series = status.id; active = it }
        try {
            // The lease callback cancels the work unless it is retiring. Teardown sets retiring
            // first, so closing the lease itself does not trigger a cancel.
            work.lease = p.lease(budget(p, model)) { if (!work.retiring.get()) cancel(work) }
            // If the lease fired its callback during acquisition, the work is already cancelled
            // and saving is refused.
            check(!work.cancelled.get())
            work.lease!!.check()
        } catch (_: Exception) {
            // Teardown order: mark retiring, cancel the job if not already cancelled, close the
            // lease, release the job, wipe the binding, then free active.
            work.retiring.set(true)
            if (work.cancelled.compareAndSet(false, true)) runCatching { jobs.cancel(job) }
            work.lease?.close(); runCatching { jobs.release(job) }; binding.fill(0); active = null
            // The series is cancelled because the status is dropped from the view below and can no
            // longer be saved.
            cancelLater(backend, status.id)
            update(view.copy(phase = "stopped", status = null, notice = "Saving did not start because resources changed. Inspect saved checks before starting a new series."))
            return
        }
        update(view.copy(phase = "saving", notice = "Saving the reviewed checks on this device…"))
        // On the worker, the lease is checked again just before the backend save. committed is set
        // only after save returns true.
        dispatch(work) {
            work.lease!!.check()
            check(backend.save(status.id, job, binding))
            // Once committed is set, dispatch accepts the result even if a cancel arrives
            // afterwards, and complete reports the checks as saved.
            work.committed = true
            Change.Committed(true)
        }
    }

    fun forgetChecks(review: DeviceApprovalReview) {
        assertMainThread(); val p = platform ?: return; val backend = port ?: return
        // The identity check ties the action to the review object currently shown, not to an equal
        // copy.
        if (!view.visible || view.phase != "stored" || active != null || view.approval !== review ||
            !review.stored || !canAct(p)) return
        val binding = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val job = try { jobs.begin(binding) } catch (_: Exception) {
            binding.fill(0); update(view.copy(notice = "Another AI operation is finishing. Try forgetting after it stops.")); return
        }
        val work = Work(epoch, "forget", job, binding, p).also { it.backend = backend; it.reviewToken = review.token; active = it }
        // Forgetting takes no lease; only the job and binding accompany the backend call.
        update(view.copy(phase = "forgetting", notice = "Forgetting these device checks…"))
        dispatch(work) {
            check(backend.forget(review.token, job, binding))
            work.committed = true
            Change.Committed(false)
        }
    }

    private fun validate(r: DeviceApprovalReview, m: SavedLocalModel) {
        // The token must be positive, an approval for the current installation must also be
        // stored, and each identity field must equal the model's.
        if (r.token <= 0L || (r.currentInstallation && !r.stored) || r.model != m.id || r.revision != m.revision ||
            r.runtime != m.runtime || r.sha != m.sha256 || r.bytes != m.bytes) throw IllegalStateException("Check failed.")
    }

    fun checkAvailability() {
        assertMainThread(); val p = platform ?: return; val model = view.model ?: return
        // Only applies before a series starts; views in other phases are left unchanged.
        if (!view.visible || active != null || view.phase !in listOf("consent", "unavailable")) return
        // A runtime that is not compiled maps to UNAVAILABLE, a throwing availability probe counts
        // as memory pressure, and null means nothing blocks starting.
        val stop = if (!compiled()) LocalAiStop.UNAVAILABLE else try { p.availability(budget(p, model)) } catch (_: Exception) { LocalAiStop.MEMORY_PRESSURE }
        update(view.copy(
            phase = if (stop == null) "consent" else "unavailable",
            notice = when (stop) {
                // Stop values without their own branch share the last notice below.
                null -> "Review the test details before starting."
                LocalAiStop.BACKGROUND, LocalAiStop.LOCKED -> "Keep the app open and unlocked to check this device."
                LocalAiStop.DEVICE_CHANGED -> "Device checks require a physical Android phone; emulators cannot qualify."
                LocalAiStop.MEMORY_PRESSURE -> "There is not enough memory available for this model. Close other apps or choose a smaller compatible model."
                LocalAiStop.UNAVAILABLE -> "This build or device cannot provide the runtime and measurements needed for these checks. AI stays disabled."
                else -> "Unplug the phone, keep at least 30% battery, turn off power saving and let the device cool before checking again."
            },
        ))
    }

    fun start() {
        assertMainThread(); val p = platform ?: return; val model = view.model ?: return
        if (!view.visible || view.phase != "consent" || active != null || !canAct(p) || !compiled()) return
        // Beginning uses no job or binding. The backend arrives through the callback and is stored
        // on the Work so that a failure can cancel the series.
        val work = Work(epoch, "begin", null, ByteArray(0), p).also { active = it }
        update(view.copy(phase = "starting", notice = "Preparing the device checks…"))
        val delivered = AtomicBoolean(false)
        try {
            backend(p) { port ->
                if (delivered.compareAndSet(false, true)) {
                    work.backend = port
                    dispatch(work) {
                        val started = checkNotNull(port)
                        // The series id is recorded before validation so that a rejected status is
                        // still cancelled on the error path.
                        val status = started.begin(model.id); work.series = status.id
                        validate(status, model)
                        // A new series must have zero runs for all four tasks and no result
                        // awaiting review.
                        check(status.runs == listOf(0, 0, 0, 0) && !status.pending)
                        Change.Begun(started, status)
                    }
                }
            }
        } catch (_: Exception) { if (delivered.compareAndSet(false, true)) dispatch(work) { error("Unavailable") } }
    }

    fun runNext() {
        assertMainThread(); val p = platform ?: return; val backend = port ?: return
        // The next task comes from the view; without one there is nothing to run.
        val status = view.status ?: return; val model = view.model ?: return; val task = view.nextTask ?: return
        if (!view.visible || view.phase != "ready" || active != null || !canAct(p) || !compiled()) return
        val binding = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val job = try { jobs.begin(binding) } catch (_: Exception) {
            binding.fill(0); update(view.copy(notice = "Another local AI operation is still finishing. Try again after it stops.")); return
        }
        val work = Work(epoch, "run", job, binding, p).also { it.backend = backend; it.series = status.id; active = it }
        try {
            // Same lease handshake and teardown as saveChecks.
            work.lease = p.lease(budget(p, model)) { if (!work.retiring.get()) cancel(work) }
            check(!work.cancelled.get())
            work.lease!!.check()
        } catch (_: Exception) {
            work.retiring.set(true)
            if (work.cancelled.compareAndSet(false, true)) runCatching { jobs.cancel(job) }
            work.lease?.close(); runCatching { jobs.release(job) }; binding.fill(0); active = null
            cancelLater(backend, status.id)
            update(view.copy(phase = "stopped", status = null, sample = null, notice = "Device resources changed. Check availability and start a new series."))
            return
        }
        update(view.copy(phase = "running", notice = "Running one fictional-message test…"))
        dispatch(work) {
            // The lease is checked before and after the backend run, so a resource change during
            // inference fails the step.
            work.lease!!.check()
            val sample = backend.run(status.id, task, job, binding)
            work.lease!!.check()
            // RAM is sampled again here, so the peak limit follows the current total.
            validate(sample, status, model, task, p.sample().totalRamBytes)
            // The lease's own measurement is checked below, separately from the figures inside the
            // sample.
            val measurement = work.lease!!.complete()
            val peak = measurement.peakRssBytes
            val energy = measurement.energyUsedMicroWh
            val remaining = measurement.remainingEnergyBudgetMicroWh
            // Limits: elapsed time from 1 to 30,000 ms; peak at least the model size, at most 2
            // GiB and at most a third of RAM; energy positive and no more than 1% of the remaining
            // budget. For example, 50,000,000 µWh remaining allows at most 500,000.
            if (measurement.elapsedMs !in 1L..30_000L ||
                peak == null ||
                peak < model.bytes ||
                peak > 2_147_483_648L ||
                peak > p.sample().totalRamBytes / 3 ||
                energy == null ||
                energy <= 0L ||
                remaining == null ||
                energy > remaining / 100
            ) throw IllegalStateException("Check failed.")
            val next = backend.status(status.id)
            validate(next, model)
            // After a run the counts stay unchanged and the status awaits review; only review
            // advances a count.
            check(next.id == status.id && next.runs == status.runs && next.pending && !next.complete)
            Change.Ran(sample, next)
        }
    }

    fun review(sample: EvaluationSample, accurate: Boolean) {
        assertMainThread(); val p = platform ?: return; val backend = port ?: return
        val status = view.status ?: return; val model = view.model ?: return
        // Sample identity ties the verdict to the result currently shown.
        if (!view.visible || view.phase != "review" || active != null || view.sample !== sample || !canAct(p)) return
        val work = Work(epoch, "review", null, ByteArray(0), p).also { it.backend = backend; it.series = status.id; active = it }
        update(view.copy(phase = "reviewing", notice = "Saving your quality review…"))
        dispatch(work) {
            // An accepted result must yield a status and a rejected one must yield null; any other
            // pairing fails.
            val next = backend.review(status.id, sample.review, accurate)
            if (accurate) {
                checkNotNull(next)
                validate(next, model)
                // Example: runs [1,0,0,0] with a sample whose task ordinal is 1 must become
                // [1,1,0,0], with nothing pending.
                val expected = status.runs.toMutableList().also { it[sample.task.ordinal] += 1 }
                check(next.id == status.id && next.runs == expected && !next.pending)
            } else if (next != null) {
                throw IllegalStateException("Check failed.")
            }
            Change.Reviewed(next)
        }
    }

    private fun validate(s: EvaluationStatus, m: SavedLocalModel) {
        // Four tasks with 0 to 3 runs each. complete must hold exactly when all four are at 3 and
        // nothing is pending, which is twelve reviewed results. A pending result with all tasks at
        // 3 is rejected.
        if (s.id <= 0L || s.model != m.id || s.sha != m.sha256 || s.bytes != m.bytes || s.runs.size != 4 ||
            s.runs.any { it !in 0..3 } ||
            (s.pending && s.runs.all { it == 3 }) ||
            s.complete != (s.runs == listOf(3, 3, 3, 3) && !s.pending)
        ) throw IllegalStateException("Check failed.")
    }

    // The sample must belong to this series and task, carry a positive review id, match the model
    // hash, and give the runtime hash as 64 lowercase hex characters.
    private fun validate(s: EvaluationSample, state: EvaluationStatus, m: SavedLocalModel, task: LocalAiTask, ram: Long) {
        // Remaining budget must be between 1,000,000 and 100,000,000. Text may be up to 12,000
        // bytes and source up to 65,536 bytes; neither may be blank or hold control characters
        // other than newline, carriage return and tab.
        if (s.series != state.id || s.review <= 0L || s.task != task || s.modelSha != m.sha256 || !s.runtimeSha.matches(Regex("[0-9a-f]{64}")) ||
            s.elapsed !in 1L..30_000L || m.bytes > s.peak || s.peak > minOf(2_147_483_648L, ram / 3) ||
            s.remaining !in 1_000_000L..100_000_000L || s.energy !in 1L..(s.remaining / 100) ||
            listOf(s.text to 12_000, s.source to 65_536)
                .any { (text, limit) -> text.isBlank() || text.toByteArray().size > limit || text.any { it.code < 32 && it !in charArrayOf('\n', '\r', '\t') } }
        ) throw IllegalStateException("Check failed.")
    }

    // Runs the body on the worker; the lease, job and binding are always released before the result is posted to the main thread.
    private fun dispatch(work: Work, body: () -> Change) {
        // Once the worker is shut down, execute throws, and the same cleanup runs on the calling
        // thread before completing with a Closed error.
        try { worker.execute {
            var change: Change? = null; var error: Throwable? = null
            // A cancel before the body starts skips it. A cancel during the body turns the result
            // into an error unless the backend commit already happened.
            try { check(!work.cancelled.get()); change = body(); check(work.committed || !work.cancelled.get()) }
            catch (e: Exception) {
                error = e
                // Error cleanup on the worker cancels any series and approval this Work recorded,
                // ignoring failures.
                work.series?.let { series -> work.backend?.let { backend -> runCatching { backend.cancel(series) } } }
                work.reviewToken?.let { token -> work.backend?.let { backend -> runCatching { backend.cancelApproval(token) } } }
            }
            finally {
                // retiring is set first so that closing the lease does not call cancel.
                work.retiring.set(true); work.lease?.close(); work.job?.let { runCatching { jobs.release(it) } }; work.binding.fill(0)
            }
            // Posted after cleanup, so complete runs only once the lease, job and binding are
            // released.
            mainHandler.post { complete(work, change, error) }
        } } catch (_: RejectedExecutionException) {
            work.retiring.set(true); work.lease?.close(); work.job?.let { runCatching { jobs.release(it) } }; work.binding.fill(0)
            mainHandler.post { complete(work, null, IllegalStateException("Closed")) }
        }
    }

    private fun complete(work: Work, change: Change?, error: Throwable?) {
        // Clearing active here lets new actions start.
        assertMainThread(); if (active !== work) return; active = null
        // Ownership requires the flow to be open, the dialog visible, the same epoch and a
        // platform that can still act.
        val owner = !closed && view.visible && epoch == work.epoch && canAct(work.platform)
        val success = owner && !work.cancelled.get()
        // A committed result is reported even when it is not owned or was cancelled, because the
        // backend change already happened. The view stays visible only if owned.
        if (work.committed && change is Change.Committed) {
            // The saved series or forgotten approval is released on the backend.
            work.series?.let { series -> work.backend?.let { backend -> cancelLater(backend, series) } }
            work.reviewToken?.let { token -> work.backend?.let { backend -> cancelApprovalLater(backend, token) } }
            if (!closed) update(view.copy(visible = owner, phase = if (change.saved) "saved" else "forgotten", status = null, sample = null, approval = null,
                notice = if (change.saved) {
                    if (work.cancelled.get()) "Device checks were saved before stopping completed. They are validated again before use."
                    else "Device checks saved on this phone. They are validated again before use; open a saved message to request a summary or translation."
                } else {
                    if (work.cancelled.get()) "Device checks were forgotten before stopping completed."
                    else "Device checks forgotten. The saved model is still available."
                }))
            // The return always ends this branch; the shutdown applies only after close.
            if (closed) worker.shutdown(); return
        }
        if (!success || error != null) {
            work.series?.let { series -> work.backend?.let { backend -> cancelLater(backend, series) } }
            work.reviewToken?.let { token -> work.backend?.let { backend -> cancelApprovalLater(backend, token) } }
            // Stored-mode failures go to stored_error so the user refreshes rather than starting a
            // series.
            var reset = if (view.storedMode) "stored_error" else "stopped"
            if (!closed) {
            // Cancellation takes precedence, then stored mode, then a failed save, then the error
            // message.
            val message = if (work.cancelled.get()) "Device checks stopped. Refresh saved checks to confirm their stored state."
                else if (view.storedMode) "Saved checks could not be confirmed. Refresh before trying again."
                else if (work.kind == "save") "Saving could not be confirmed. View saved checks before starting again."
                else when (error?.message) {
                    "ANDROID-AI-EVAL-CHANGED", "ANDROID-AI-EVAL-CLOSED", "ANDROID-CORE-CLOSED" -> "The model or session changed. Start a new series."
                    else -> "The device check could not finish. Keep the app open and unlocked, check resources, then start a new series."
                }
            update(view.copy(visible = owner, phase = reset, status = null, sample = null, approval = null, notice = message))
            }
            if (closed) worker.shutdown(); return
        }
        // Reached only for an owned, uncancelled result without error.
        when (change) {
            is Change.Begun -> {
                // The backend becomes available to runNext, review and saveChecks only after a
                // validated begin.
                port = change.port
                update(view.copy(phase = "ready", status = change.status, sample = null, notice = "Ready. Start each test when you want to continue."))
            }
            is Change.Ran -> {
                update(view.copy(phase = "review", status = change.status, sample = change.sample, notice = "Compare the result with the fictional message. Review meaning, dates and completeness before accepting."))
            }
            is Change.Reviewed -> {
                // A rejected result ends the series with no status.
                if (change.status == null) update(view.copy(phase = "quality_failed", status = null, sample = null, notice = "Checks stopped because the result needs work. AI remains disabled."))
                else update(view.copy(phase = if (change.status.complete) "complete" else "ready", status = change.status, sample = null,
                    notice = if (change.status.complete) "All twelve results were reviewed. AI remains disabled until these checks are saved and a request passes current model and device checks." else "Review saved. Start the next test when you are ready."))
            }
            is Change.Stored -> {
                // A stored lookup also installs the backend that forgetChecks needs.
                port = change.port
                update(view.copy(phase = "stored", approval = change.review,
                    notice = if (change.review.stored) {
                        if (change.review.currentInstallation) "Checks are stored for this model. They are validated again before use; this does not confirm AI is available now."
                        else "Stored checks are from a previous model installation. New checks are needed before use."
                    } else "No device checks are stored for this model."))
            }
            is Change.Committed, null -> Unit
        }
        // Deferred shutdown for a close that happened while this Work was active.
        if (closed) worker.shutdown()
    }

    private fun cancel(work: Work) {
        // Runs at most once per Work. It may be called from the lease callback on another thread,
        // so the view change is posted.
        if (!work.cancelled.compareAndSet(false, true)) return
        work.job?.let { runCatching { jobs.cancel(it) } }
        work.lease?.close()
        // Applied only if this Work is still active and shown, so a late post cannot overwrite
        // newer state.
        mainHandler.post { if (!closed && active === work && view.visible) update(view.copy(phase = "stopping", notice = "Stopping… Waiting for the current operation to finish.")) }
    }

    private fun cancelLater(b: EvaluationBackend, id: Long) {
        // Fire-and-forget; once the worker is shut down, the cancel is dropped.
        try { worker.execute { runCatching { b.cancel(id) } } } catch (_: RejectedExecutionException) {}
    }

    private fun cancelApprovalLater(b: EvaluationBackend, token: Long) {
        try { worker.execute { runCatching { b.cancelApproval(token) } } } catch (_: RejectedExecutionException) {}
    }

    fun stop() {
        // Cancellation is cooperative: active stays set until the worker finishes and complete
        // runs.
        assertMainThread(); active?.let(::cancel)
    }

    fun dismiss() {
        assertMainThread()
        // Already hidden: only in-flight work is cancelled.
        if (!view.visible) { active?.let(::cancel); return }
        // The epoch is bumped and the view hidden before cancelling, so neither the posted
        // stopping notice nor a late result is applied as owned.
        epoch++; view = view.copy(visible = false, sample = null); active?.let(::cancel)
        view.status?.let { port?.let { backend -> cancelLater(backend, it.id) } }
        view.approval?.let { port?.let { backend -> cancelApprovalLater(backend, it.token) } }
        platform = null; port = null
        // Shows stopping while work is in flight; complete later replaces it.
        update(view.copy(phase = if (active == null) "closed" else "stopping", status = null, approval = null))
    }

    override fun close() {
        assertMainThread()
        if (closed) return
        // dismiss runs before closed is set, so its final update still notifies changed.
        dismiss(); closed = true
        // With work in flight, shutdown is left to complete.
        if (active == null) worker.shutdown()
    }

    // Shared between the main thread and the worker, hence the volatile and atomic fields.
    // retiring suppresses the lease callback during teardown, and committed marks that the backend
    // change took effect.
    private class Work(
        val epoch: Long,
        val kind: String,
        val job: Long?,
        val binding: ByteArray,
        val platform: EvaluationPlatform,
    ) { @Volatile var backend: EvaluationBackend? = null; @Volatile var series: Long? = null; @Volatile var reviewToken: Long? = null; val cancelled = AtomicBoolean(false); val retiring = AtomicBoolean(false); @Volatile var committed = false; @Volatile var lease: LocalAiDevicePolicy.Lease? = null }

    // Result of a worker body, applied by complete on the main thread. In Committed, saved
    // distinguishes a save from a forget.
    private sealed interface Change {
        data class Begun(val port: EvaluationBackend, val status: EvaluationStatus) : Change
        data class Ran(val sample: EvaluationSample, val status: EvaluationStatus) : Change
        data class Reviewed(val status: EvaluationStatus?) : Change
        data class Stored(val port: EvaluationBackend, val review: DeviceApprovalReview) : Change
        data class Committed(val saved: Boolean) : Change
    }
}
