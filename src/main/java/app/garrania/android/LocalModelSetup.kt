/*
 * Runs the local AI model setup flow on the main thread: listing saved models, verifying a signed
 * catalog from two picked files, reviewing one model, importing its file, and reviewing and
 * applying removal or cleanup of model data. Each public method first checks that it runs on the
 * main looper, and each action that starts work refuses while another Work is active. start()
 * records one Work, shows a progress notice and runs its task on a single background thread. The
 * result is posted back to complete(), which folds it into the immutable view and calls changed.
 * An epoch counter, bumped by dismiss(), and each Work's cancelled flag let complete() drop late
 * results and release their review tokens.
 */
package app.garrania.android

import android.net.Uri
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * backend is called with a callback that receives a backend port; start() uses it only when no
 * known backend is passed in, and otherwise reuses currentBackend.
 */
class LocalModelSetup(
    private val backend: ((LocalModelBackend) -> Unit) -> Unit,
    private val files: LocalModelFiles,
    private val changed: () -> Unit,
    private val compiled: () -> Boolean = NativeMailCore::localAiRuntimeCompiled,
    private val jobs: LocalAiJobPort = AndroidLocalAiJobs,
) : AutoCloseable {
    /**
     * pickerResult accepts a ticket only if it is the same instance as the pending picker and
     * carries the current epoch, so a picker that returns after dismiss() is ignored.
     */
    class Picker(internal val catalog: Boolean, internal val epoch: Long)

    /**
     * Each result carries the backend that produced it, so complete() can adopt it as
     * currentBackend or release a review token on it when the result arrives stale.
     */
    private sealed interface Result {
        data class Catalog(val backend: LocalModelBackend, val models: List<LocalModelChoice>) : Result
        data class Review(val backend: LocalModelBackend, val review: LocalModelReview) : Result
        /**
         * saved is null when reloading the saved list after the import failed; complete() then
         * keeps the current list.
         */
        data class Imported(val outcome: LocalModelOutcome, val saved: SavedLocalModels?) : Result
        data class Saved(
            val backend: LocalModelBackend,
            val saved: SavedLocalModels,
            val notice: String?,
        ) : Result
        data class Management(
            val backend: LocalModelBackend,
            val review: LocalModelManagementReview,
        ) : Result
        data class Managed(
            val outcome: LocalModelManagementOutcome,
            val saved: SavedLocalModels?,
        ) : Result
    }

    var view = LocalModelSetupView()
        private set
    /**
     * This stays true after dismiss() while a Work is still running, until complete() clears
     * active.
     */
    val retainsSession: Boolean get() = view.visible || active != null
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread keeps tasks and queued cancelReview calls in submission order, so a token release
     * queued during a task runs after that task.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var epoch = 0L
    private var active: Work? = null
    private var picker: Picker? = null
    private var selected: Uri? = null
    private var currentBackend: LocalModelBackend? = null
    private var closed = false

    /**
     * Throws IllegalStateException when called off the main thread; all mutable state here is
     * touched only on the main thread, apart from the Work fields and the settled flag.
     */
    private fun checkMain() = check(Looper.myLooper() == Looper.getMainLooper())

    /**
     * The view is still replaced after close(); only the changed callback is suppressed. Some
     * callers assign view directly to avoid a notification before start() sends its own.
     */
    private fun update(value: LocalModelSetupView) {
        view = value
        if (!closed) changed()
    }

    fun open() {
        checkMain()
        if (closed) return
        // If work is still running, the only change is the stopping notice; the saved list is
        // reloaded only when idle.
        update(view.copy(
            visible = true,
            compiled = compiled(),
            notice =
                if (active != null) "Stopping model setup…"
                else view.notice,
        ))
        // A blank notice becomes null, so the Saved result falls back to its default text.
        if (active == null) refresh(view.notice.ifBlank { null })
    }

    fun refresh(notice: String? = null) {
        checkMain()
        // Refreshing during a pending picker or active work would replace the view state those
        // flows rely on.
        if (closed || !view.visible || active != null || picker != null) return
        clearReview()
        view = view.copy(choices = emptyList())
        // No base is passed, so the backend is obtained through the backend callback rather than
        // currentBackend.
        start("saved", null) { port, work ->
            check(!work.cancelled.get())
            Result.Saved(port, port.saved(), notice)
        }
    }

    fun reviewRemoval(model: SavedLocalModel) {
        checkMain()
        // Identity comparison accepts only an object from the list that is currently shown, not an
        // equal copy.
        if (view.saved.models.none { it === model }) return
        prepareManagement(model.id)
    }

    fun reviewCleanup() {
        checkMain()
        if (view.saved.unusedFiles <= 0) return
        prepareManagement(null)
    }

    /**
     * A null id asks the backend for a cleanup review of unused files rather than for removal of
     * one model.
     */
    private fun prepareManagement(id: String?) {
        val port = currentBackend ?: return
        if (!view.visible || active != null || picker != null) return
        clearReview()
        start("manage_review", base = port) { checkedPort, work ->
            check(!work.cancelled.get())
            Result.Management(checkedPort, checkedPort.reviewManagement(id))
        }
    }

    fun cancelManagement() {
        checkMain()
        // While work runs, its token may be in use by the task, so the review is not cancelled
        // here.
        if (active != null) return
        clearReview()
        update(view.copy(notice = "Model removal cancelled."))
    }

    fun confirmManagement() {
        checkMain()
        val port = currentBackend ?: return
        val expected = view.management ?: return
        if (!view.visible || active != null || picker != null) return
        // The task releases the management token in its finally block whether applying succeeds,
        // fails or is cancelled.
        val started = start("apply", base = port) { checkedPort, work ->
            try {
                check(!work.cancelled.get())
                val outcome = checkedPort.applyManagement(
                    expected.token,
                    checkNotNull(work.job),
                    work.binding,
                )
                // Reloading the list is best effort; a null here makes complete() drop the removed
                // model from the current list.
                val saved = runCatching { checkedPort.saved() }.getOrNull()
                Result.Managed(outcome, saved)
            } finally {
                runCatching { checkedPort.cancelReview(expected.token) }
            }
        }
        // If jobs.begin failed, start() returns false and the management review stays in place so
        // the user can retry.
        if (started) update(view.copy(management = null))
    }

    fun requestPicker(catalog: Boolean): Picker? {
        checkMain()
        if (
            closed ||
            !view.visible ||
            !view.compiled ||
            active != null ||
            picker != null
        ) return null
        // A model file picker is only offered once a model review exists; a catalog picker clears
        // any review first.
        if (!catalog && view.review == null) return null
        if (catalog) clearReview()
        // The ticket records the epoch, and the previous model file selection is discarded.
        return Picker(catalog, epoch).also {
            picker = it
            selected = null
            update(view.copy(selected = false))
        }
    }

    fun pickerResult(ticket: Picker, uris: List<Uri>) {
        checkMain()
        if (closed || picker !== ticket || epoch != ticket.epoch || !view.visible) return
        picker = null
        // An empty list means the user cancelled the picker; the ticket is consumed either way.
        if (uris.isEmpty()) {
            update(view.copy(notice = "File selection cancelled."))
            return
        }
        if (ticket.catalog) {
            // Exactly two distinct files are needed: one catalog and one signature, in any order.
            if (uris.size != 2 || uris.distinct().size != 2) {
                update(view.copy(notice = "Choose the catalog JSON and its signature together (two files)."))
                return
            }
            start("catalog", null) { port, work ->
                val inputs = mutableListOf<ByteArray>()
                try {
                    // Both files are read into memory through files.read, which gets 65536, the
                    // work's CancellationSignal and a check of the cancelled flag.
                    for (uri in uris) inputs.add(
                        files.read(
                            uri,
                            65536,
                            work.signal,
                        ) { work.cancelled.get() },
                    )
                    // The catalog is the file whose first non-whitespace byte opens a JSON object.
                    val isCatalog = { bytes: ByteArray ->
                        bytes.firstOrNull {
                            // Leading newline, carriage return, tab and space are skipped; for
                            // example a file starting with two spaces, a newline and then "{"
                            // counts as the catalog.
                            it != '\n'.code.toByte() &&
                                it != '\r'.code.toByte() &&
                                it != '\t'.code.toByte() &&
                                it != ' '.code.toByte()
                        } == '{'.code.toByte()
                    }
                    // If both files, or neither, look like JSON objects, the check fails and the
                    // user sees the generic failure notice.
                    val catalog = inputs.filter(isCatalog).run {
                        check(size == 1)
                        single()
                    }
                    // Identity is used so the other buffer is chosen even when both hold equal
                    // bytes.
                    val signature = inputs.single { it !== catalog }
                    // A signature longer than 8192 bytes is rejected before the backend sees it.
                    check(signature.size <= 8192)
                    check(!work.cancelled.get())
                    Result.Catalog(port, port.catalog(catalog, signature))
                } finally {
                    // Buffers are zeroed whether verification succeeds or throws.
                    for (bytes in inputs) bytes.fill(0)
                }
            }
            return
        }
        if (uris.size != 1) {
            update(view.copy(notice = "Choose one model file."))
            return
        }
        // Only the URI is stored here; the file is read later by import(), against the current
        // review.
        selected = uris.single()
        update(view.copy(
            notice = "File selected. Review the signed model details, then choose Import.",
            selected = true,
        ))
    }

    fun choose(choice: LocalModelChoice) {
        checkMain()
        val port = currentBackend ?: return
        if (!view.visible || active != null || picker != null) return
        if (view.choices.none { it === choice }) return
        // Incompatible choices are ignored even if they are in the shown list.
        if (!choice.compatible) return
        clearReview()
        start("review", base = port) { checkedPort, work ->
            check(!work.cancelled.get())
            Result.Review(checkedPort, checkedPort.review(choice.id))
        }
    }

    fun import() {
        checkMain()
        val port = currentBackend ?: return
        val review = view.review ?: return
        val uri = selected ?: return
        if (!view.visible || !view.compiled || active != null || picker != null) return
        val started = start("import", base = port) { checkedPort, work ->
            try {
                check(!work.cancelled.get())
                // files.source must return the block's result; a null return fails the import
                // through checkNotNull.
                checkNotNull(files.source(uri, work.signal) { source ->
                    check(!work.cancelled.get())
                    val outcome = checkedPort.import(
                        review.token,
                        checkNotNull(work.job),
                        work.binding,
                        source,
                    )
                    Result.Imported(outcome, runCatching { checkedPort.saved() }.getOrNull())
                })
            } finally {
                // Release the review token whether or not the import succeeded.
                runCatching { checkedPort.cancelReview(review.token) }
            }
        }
        // The review and selection are cleared only once the work has started, so a rejected job
        // leaves them ready for retry.
        if (started) {
            selected = null
            update(view.copy(review = null, selected = false))
        }
    }

    private fun start(
        phase: String,
        base: LocalModelBackend?,
        task: (LocalModelBackend, Work) -> Result,
    ): Boolean {
        // Each Work gets 32 fresh random bytes, which are zeroed once the task ends or cannot be
        // scheduled.
        val binding = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // Only import and apply hold a job; if jobs.begin throws, no Work is recorded and active
        // stays null.
        val job = if (phase == "import" || phase == "apply") {
            try {
                jobs.begin(binding)
            } catch (_: Exception) {
                update(view.copy(
                    notice = "Another local AI operation is still settling. Try again after it finishes.",
                ))
                binding.fill(0)
                return false
            }
        } else {
            null
        }
        // active is set before dispatch so other actions are refused at once.
        val work = Work(epoch, phase, job, binding).also { active = it }
        update(view.copy(
            phase = phase,
            notice = when (phase) {
                "saved" -> "Reading saved models…"
                "catalog" -> "Verifying signed catalog…"
                "apply" -> "Removing the reviewed model data…"
                "manage_review" -> "Preparing model review…"
                "review" -> "Preparing model review…"
                else -> "Importing and verifying the model…"
            }
        ))
        // The flag lets only the first dispatch run, even if the backend callback fires twice or
        // fires and then throws.
        val settled = AtomicBoolean(false)
        fun dispatchTask(port: LocalModelBackend?) {
            if (!settled.compareAndSet(false, true)) return
            val command = Runnable {
                var result: Result? = null
                var failure: Exception? = null
                try {
                    check(!work.cancelled.get())
                    result = task(checkNotNull(port), work)
                } catch (exception: Exception) {
                    failure = exception
                } finally {
                    // The job is released and the binding wiped on the worker before the result is
                    // posted to the main thread.
                    work.job?.let { id -> runCatching { jobs.release(id) } }
                    work.binding.fill(0)
                }
                main.post { complete(work, result, failure) }
            }
            try {
                worker.execute(command)
            } catch (_: RejectedExecutionException) {
                // Closing happened after entry; preserve one terminal callback.
                work.job?.let { id -> runCatching { jobs.release(id) } }
                work.binding.fill(0)
                main.post { complete(work, null, IllegalStateException("Closed")) }
            }
        }
        // With a known backend the task is queued directly; otherwise it waits for the backend
        // callback to supply a port.
        if (base != null) dispatchTask(base) else try {
            backend { port -> dispatchTask(port) }
        } catch (_: Exception) {
            // Still complete the work so the setup is not left busy.
            dispatchTask(null)
        }
        return true
    }

    private fun complete(work: Work, result: Result?, error: Throwable?) {
        checkMain()
        // Results from a Work that is no longer the active one are ignored.
        if (active !== work) return
        active = null
        // A result is stale when the setup was closed, dismissed (for example the epoch went from
        // 3 to 4 while the Work holds 3), hidden or stopped.
        if (closed || epoch != work.epoch || !view.visible || work.cancelled.get()) {
            (result as? Result.Review)?.let { cancelReview(it.backend, it.review.token) }
            (result as? Result.Management)?.let { cancelReview(it.backend, it.review.token) }
            // close() leaves shutdown to this point when work was running; cancelReview calls
            // queued just above still run before the executor ends.
            if (closed) worker.shutdown()
            if (!closed) {
                // An import or removal that finished despite the stop did take effect, so its
                // notice says so instead of "stopped".
                val notice =
                    if (result is Result.Imported) {
                        "Model saved. Local AI remains disabled until device checks pass."
                    } else if (result is Result.Managed) {
                        managementNotice(result.outcome)
                    } else {
                        "Model setup stopped."
                    }
                update(view.copy(phase = "idle", notice = notice))
                // refresh() returns early unless the view is visible, so this only reloads while
                // the setup is shown.
                if (view.visible) refresh(notice)
            }
            return
        }
        if (error != null) {
            // Error messages from the backend map to user notices; any other failure, including
            // failed checks, gets the generic text.
            val message = when (error.message) {
                "ANDROID-CORE-CLOSED" -> "This model review expired or its session closed. Choose the signed catalog and review the model again."
                "ANDROID-AI-MODEL-CATALOG" -> "The catalog could not be authenticated or is older than one already accepted. Choose the current publisher catalog and matching signature."
                "ANDROID-AI-MODEL-CLOSED" -> "This model review expired or its session closed. Choose the signed catalog and review the model again."
                "ANDROID-AI-MODEL-REVIEW" -> "This model review expired or its session closed. Choose the signed catalog and review the model again."
                "ANDROID-AI-MODEL-INPUT" -> "Choose a readable local model file. This provider may supply a pipe; save the file on this device first."
                "ANDROID-AI-MODEL-SPACE" -> "Not enough free storage for this model and working space. Free space, then review again."
                "ANDROID-AI-MODEL-VERIFY" -> "The file does not match the reviewed model, or could not be read. No new installation was accepted."
                else -> "Model setup could not finish. Check the selected files and try again."
            }
            update(view.copy(phase = "idle", notice = message))
            return
        }
        when (result) {
            is Result.Catalog -> {
                currentBackend = result.backend
                update(view.copy(
                    phase = "idle",
                    notice = "Publisher signature verified. Choose a compatible model to review.",
                    choices = result.models,
                    review = null,
                    selected = false,
                ))
            }
            is Result.Review -> {
                currentBackend = result.backend
                update(view.copy(
                    phase = "idle",
                    notice = "Review this model before importing its file.",
                    review = result.review,
                    selected = false,
                ))
            }
            is Result.Imported -> {
                // If the saved list could not be reloaded, the previous list is kept.
                val saved = result.saved ?: view.saved
                update(view.copy(
                    phase = "idle",
                    notice = "Model saved and verified. Local AI remains disabled until this device passes speed, memory, battery and quality checks.",
                    choices = view.choices.map {
                        // Only the imported choice is marked as installed; the others are
                        // unchanged.
                        if (it.id == result.outcome.id) it.copy(installed = true) else it
                    },
                    review = null,
                    selected = false,
                    saved = saved,
                ))
            }
            is Result.Saved -> {
                currentBackend = result.backend
                update(view.copy(
                    phase = "idle",
                    notice = result.notice
                        ?: "Saved models are listed below. Files are verified again before use.",
                    saved = result.saved,
                ))
            }
            is Result.Management -> {
                currentBackend = result.backend
                update(view.copy(
                    phase = "idle",
                    notice = "Review before removing model data.",
                    management = result.review,
                ))
            }
            is Result.Managed -> {
                // Without a fresh list, the removed model is filtered out locally; a cleanup
                // outcome has removed null and filters nothing.
                val saved =
                    result.saved
                        ?: view.saved.copy(
                            models =
                                view.saved.models.filter {
                                    it.id != result.outcome.removed
                                },
                        )
                update(view.copy(
                    phase = "idle",
                    notice = managementNotice(result.outcome),
                    choices = view.choices.map {
                        if (it.id == result.outcome.removed) it.copy(installed = false) else it
                    },
                    saved = saved,
                    management = null,
                ))
            }
            null -> update(view.copy(phase = "idle"))
        }
    }

    private fun managementNotice(outcome: LocalModelManagementOutcome): String {
        // For example, removed null, files 3 and neither pending nor cancelled gives "Removed 3
        // unused model file(s). Local AI remains disabled."
        val first =
            outcome.removed?.let { "Saved model approval removed." }
                ?: "Removed ${outcome.files} unused model file(s)."
        val second =
            if (outcome.pending) {
                " Some file cleanup remains. Refresh saved models, then review unused files."
            } else if (outcome.cancelled) {
                " Cleanup stopped."
            } else {
                " Local AI remains disabled."
            }
        return first + second
    }

    fun stop() {
        checkMain()
        val work = active ?: return
        // The flag is set only once, so repeated stops do not cancel the job or the signal again.
        if (!work.cancelled.compareAndSet(false, true)) return
        work.job?.let { id -> runCatching { jobs.cancel(id) } }
        runCatching { work.signal.cancel() }
        // active is left set; it is cleared when the worker's result reaches complete().
        update(view.copy(
            phase = "stopping",
            notice = "Stopping… Waiting for the file operation to finish. You can return to mail."
        ))
    }

    private fun cancelReview(port: LocalModelBackend, token: Long) {
        // The release is queued on the worker, so it runs after any task already queued there.
        try {
            worker.execute { runCatching { port.cancelReview(token) } }
        } catch (_: RejectedExecutionException) {}
    }

    private fun clearReview() {
        // Both a model review and a management review are released, but only when a backend is
        // known.
        listOfNotNull(view.review?.token, view.management?.token).forEach { token ->
            currentBackend?.let { cancelReview(it, token) }
        }
        selected = null
        // The view is replaced without notifying; callers send the notification afterwards.
        view = view.copy(review = null, selected = false, management = null)
    }

    fun dismiss() {
        checkMain()
        if (!view.visible && picker == null) return
        // Bumping the epoch invalidates any pending picker ticket and marks running work as stale.
        epoch += 1
        picker = null
        view = view.copy(visible = false)
        clearReview()
        stop()
        update(view.copy(
            phase = if (active == null) "idle" else "stopping",
            choices = emptyList()
        ))
        currentBackend = null
    }

    /**
     * Repeated calls do nothing after the first.
     */
    override fun close() {
        checkMain()
        if (closed) return
        dismiss()
        closed = true
        // With work still running, the executor is shut down later by complete() once the result
        // arrives.
        if (active == null) worker.shutdown()
    }

    /**
     * The epoch and phase are fixed at start; cancelled and signal are shared between the main
     * thread and the worker.
     */
    private class Work(
        val epoch: Long,
        val phase: String,
        val job: Long?,
        val binding: ByteArray,
    ) {
        val cancelled = AtomicBoolean(false)
        val signal = CancellationSignal()
    }
}
