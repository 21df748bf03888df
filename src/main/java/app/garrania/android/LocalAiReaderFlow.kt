/*
 * Runs the reader's on-device AI modal as a chain of steps. open loads a backend and lists its
 * models, choose picks a model with saved checks, run prepares a job and generates a review, and
 * complete applies each worker outcome to the view. Only one Work is in flight at a time, and
 * every public entry point asserts the main thread. dismiss and close bump the epoch and clear the
 * captured state, so a result that arrives later is discarded. close shuts the executor down at
 * once, or leaves that to complete while a request is still outstanding.
 */
package app.garrania.android

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// Reader-side on-device AI session. All state changes happen on the main
// thread; backend loading and generation run on a single worker thread and
// report back through complete(). Every request is bound to an epoch and is
// revalidated against the captured reader source before it updates the view.
class LocalAiReaderFlow(
    private val backend: (ReaderAiPlatform, (ReaderAiBackend?) -> Unit) -> Unit,
    private val changed: () -> Unit,
    private val compiled: () -> Boolean = { NativeMailCore.localAiRuntimeCompiled() },
) : AutoCloseable {
    // Used only to post worker outcomes back to complete on the main thread.
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private var closed = false
    // Raised by open and dismiss with addExact, which throws on overflow rather than wrapping. A
    // Work whose epoch no longer matches is stale.
    private var epoch = 0L
    // port and runtime are set only when a Loaded change is applied, so run returns early until a
    // load has succeeded.
    private var port: ReaderAiBackend? = null
    private var runtime: String? = null
    private var source: LocalAiReaderSource? = null
    private var reader: MessageReader? = null
    // Set in open when the key's provider is "gmail" and the body is incomplete; valid() requires
    // the current reader to give the same answer.
    private var preview = false
    private var platform: ReaderAiPlatform? = null
    // The single in-flight request. open, choose and run refuse while it is set, and complete
    // clears it only for the identical instance.
    private var active: Work? = null
    // Cleared by open, choose, run and any failure; it is set only after present() succeeds, and
    // suggestion() reads it.
    private var result: LocalAiJobOwner.Review? = null
    var view = ReaderAiView(); private set

    // Stays true after dismiss while a request is still pending, for example in phase "stopping".
    val retainsSession get() = view.visible || active != null

    // check throws IllegalStateException when called from any other looper.
    private fun main() = check(Looper.myLooper() == Looper.getMainLooper())

    private fun update(next: ReaderAiView) { view = next; changed() }

    // Example: a Gmail message opened with an incomplete body gives preview = true. If the reader
    // later reports gmailBodyComplete, the comparison gives false, so valid() fails and observe
    // dismisses. It also fails once dismiss has cleared reader.
    private fun valid(): Boolean {
        val current = reader ?: return false
        val currentSource = current.aiSource
        // The captured source must still match the reader's, and the Gmail
        // preview state must be the same as when the session was opened.
        return currentSource != null && source?.same(currentSource) == true &&
            !current.actionReviewOnly &&
            JSONObject(current.key).let {
                it.optString("provider") == "gmail" && !current.gmailBodyComplete
            } == preview &&
            platform?.canAct() == true
    }

    // Dismisses the session when the reader is hidden or shows a message from
    // a different AI context; otherwise follows the current reader.
    fun observe(current: MessageReader?, visible: Boolean) {
        main()
        // A hidden session has nothing to follow.
        if (!view.visible) return
        val document = reader
        if (current == null || document == null || !current.sameAiContext(document) || !visible) {
            dismiss()
        } else {
            // Same AI context: adopt the newer reader instance, then recheck its source and
            // preview state against the captured ones.
            reader = current
            if (!valid()) dismiss()
        }
    }

    fun open(expected: MessageReader, currentPlatform: ReaderAiPlatform): Boolean {
        main()
        if (closed || active != null || view.visible || !compiled() ||
            !currentPlatform.canAct() || expected.actionReviewOnly ||
            expected.aiSource == null) return false
        // A new epoch makes any request from an earlier session stale.
        epoch = Math.addExact(epoch, 1L)
        reader = expected
        source = expected.aiSource
        preview = JSONObject(expected.key).optString("provider") == "gmail" &&
            !expected.gmailBodyComplete
        platform = currentPlatform
        result = null
        val current = Work(epoch, "load", currentPlatform)
        active = current
        update(ReaderAiView(visible = true, phase = "loading", notice = "Checking saved models…"))
        try {
            // The callback hands the result to dispatch, so listing models and checking the
            // runtime run on the worker. A null backend throws, and complete then shows the load
            // error.
            backend(currentPlatform) { loaded ->
                dispatch(current) {
                    val provider = loaded ?: throw IllegalStateException("LOCAL-AI-BACKEND")
                    val models = provider.models()
                    val version = provider.runtime().also {
                        // The runtime string must be exactly 64 lowercase hex characters;
                        // otherwise require throws and the load fails.
                        require(Regex("[0-9a-f]{64}").matches(it))
                    }
                    Change.Loaded(provider, models, version)
                }
            }
        } catch (_: Exception) {
            // If backend throws synchronously, a failing body is queued instead. Because of the
            // queued flag, only the first dispatch for this Work takes effect.
            dispatch(current) { throw IllegalStateException("LOCAL-AI-BACKEND") }
        }
        // Returns true even if loading later fails; that failure reaches the view through
        // complete.
        return true
    }

    fun choose(model: ReaderAiModel) {
        main()
        if (!view.visible || active != null || !valid()) return
        // This is an identity check: the model must be the very instance from the current list,
        // not an equal copy.
        if (view.models.none { it === model }) return
        if (!model.checks) return
        result = null
        update(view.copy(
            phase = "ready",
            selected = model.model,
            task = null,
            notice = "Runs only on this device. Review the suggestion; mail and drafts are not changed.",
        ))
    }

    fun run(task: LocalAiTask) {
        main()
        // Reply drafts are never generated here.
        if (task == LocalAiTask.REPLY_DRAFT || closed || !view.visible || active != null || !valid()) return
        val model = view.selected ?: return
        val readerSource = source ?: return
        val readerPlatform = platform ?: return
        val provider = port ?: return
        val runtimeDigest = runtime ?: return
        result = null
        val generation = try {
            // The source is stamped with the model, task and runtime digest before prepare, so the
            // job is tied to exactly these inputs.
            readerPlatform.jobs.setSource(readerSource.stamp(model, task, runtimeDigest))
            readerPlatform.jobs.prepare(LocalAiDeviceBudget(model.bytes, 2_147_483_648L, false))
        } catch (_: Exception) {
            // The job could not be prepared; keep the modal open and report it.
            update(view.copy(
                phase = "ready",
                notice = "On-device AI is unavailable under the current device conditions. Keep the app open and unlocked; no mail was changed.",
            ))
            return
        }
        // The prepared job is kept as the generation so cancel() can stop it.
        val current = Work(epoch, "generate", readerPlatform, generation)
        active = current
        update(view.copy(
            phase = "running",
            task = task,
            notice = "Generating on this device…",
        ))
        dispatch(current) {
            Change.Generated(generation.run { job, binding -> provider.generate(readerSource, model, task, job, binding) })
        }
    }

    // Runs body on the worker, then posts either (change, null) or (null, exception) to complete,
    // so every accepted request reaches complete exactly once.
    private fun dispatch(current: Work, body: () -> Change) {
        // Each request is queued at most once.
        if (!current.queued.compareAndSet(false, true)) return
        try {
            worker.execute {
            val value = try {
                // A cancel before or after body turns the outcome into a failure and cancels the
                // prepared job.
                check(!current.cancelled.get())
                body().also { check(!current.cancelled.get()) } to null
            } catch (exception: Exception) {
                current.generation?.cancel()
                null to exception
            }
            main.post { complete(current, value.first, value.second) }
        }
        } catch (_: RejectedExecutionException) {
            // The worker has been shut down; finish the request as failed.
            current.generation?.cancel()
            main.post { complete(current, null, IllegalStateException("Closed")) }
        }
    }

    // Applies one request's outcome on the main thread. Stale or cancelled work is stopped,
    // failures become notices, and successes advance the phase.
    private fun complete(current: Work, value: Change?, failure: Exception?) {
        main()
        // A superseded request only releases its job.
        if (active !== current) {
            current.generation?.cancel()
            return
        }
        active = null
        // Any of these conditions means the outcome no longer belongs to the visible session.
        if (closed || !view.visible || epoch != current.epoch ||
            current.cancelled.get() || !valid()
        ) {
            current.generation?.cancel()
            // Completes the shutdown that close deferred while this request was active.
            if (closed) worker.shutdown()
            // If the same session is still shown, it reports "Stopped", or dismisses when the
            // reader no longer matches. Otherwise it only calls changed() so listeners see
            // retainsSession drop.
            if (!closed && view.visible && epoch == current.epoch) {
                if (valid()) {
                    update(view.copy(
                        phase = if (current.kind == "load") "error" else "ready",
                        notice = "Stopped. No mail or draft was changed.",
                    ))
                } else {
                    dismiss()
                }
            } else {
                changed()
            }
            return
        }
        // Notices are chosen by exact exception message; load failures go to "error" and
        // generation failures back to "ready".
        failure?.let {
            current.generation?.cancel()
            result = null
            update(view.copy(
                phase = if (current.kind == "load") "error" else "ready",
                notice = when (it.message) {
                    "ANDROID-AI-EVAL-CHANGED" ->
                        "The message, model or saved checks changed. Close this screen and reopen the message before retrying."
                    "ANDROID-AI-EVAL-STATE" -> "Saved device checks are needed for this model. Run them in Accounts & settings."
                    else -> "The suggestion could not finish. No mail or draft was changed."
                },
            ))
            return
        }
        when (value) {
            is Change.Loaded -> {
                port = value.backend
                runtime = value.runtime
                update(view.copy(
                    phase = "models",
                    models = value.models,
                    notice = if (value.models.any { it.checks })
                        "Choose a model with saved device checks. Suitability is validated again before use."
                    else "No model has current saved device checks. Set up a model and check this device in Accounts & settings.",
                ))
            }
            is Change.Generated -> {
                try {
                    // present() may throw; result is stored only after it succeeds.
                    value.review.present()
                    result = value.review
                    update(view.copy(
                        phase = "review",
                        notice = "AI can make mistakes. Compare names, dates and meaning with the saved message.",
                    ))
                } catch (_: Exception) {
                    // The result can no longer be shown; discard it and keep the modal.
                    current.generation?.cancel()
                    update(view.copy(
                        phase = "ready",
                        notice = "The source or device conditions changed. The result was discarded.",
                    ))
                }
            }
            // A null value comes only with a failure, which was handled above.
            null -> Unit
        }
    }

    // Like subject and sourceLabel, this throws unless the session is visible and still valid.
    fun sourceText(): String {
        main()
        check(view.visible && valid())
        return checkNotNull(source).body
    }

    fun sourceLabel(): String {
        main()
        check(view.visible && valid())
        return if (preview) "Saved preview · original text may be missing" else "Saved message text"
    }

    fun subject(): String {
        main()
        check(view.visible && valid())
        return checkNotNull(reader).subject
    }

    fun suggestion(): String {
        main()
        // Also requires phase "review", which is set only together with result.
        check(view.visible && view.phase == "review" && valid())
        return checkNotNull(result).textForReview()
    }

    // compareAndSet means the job is cancelled at most once, even when stop and dismiss both run.
    private fun cancel(current: Work?) {
        if (current?.cancelled?.compareAndSet(false, true) == true) current.generation?.cancel()
    }

    // Leaves active in place; the worker still reports through complete, which then shows the
    // "Stopped" notice.
    fun stop() {
        main()
        val current = active ?: return
        cancel(current)
        update(view.copy(
            phase = "stopping",
            notice = "Stopping… Waiting for the worker to finish.",
        ))
    }

    fun dismiss() {
        main()
        // Already hidden: still cancel any leftover request, but keep the state as it is.
        if (!view.visible) {
            cancel(active)
            return
        }
        epoch = Math.addExact(epoch, 1L)
        cancel(active)
        // Detaches the job source so no prepared job stays bound to this message.
        platform?.jobs?.setSource(null)
        reader = null
        source = null
        port = null
        runtime = null
        result = null
        platform = null
        // Hidden view; "stopping" while a request still has to complete.
        update(ReaderAiView(visible = false, phase = if (active == null) "closed" else "stopping"))
    }

    // Calling close again does nothing.
    override fun close() {
        main()
        // A still-running request shuts the worker down from complete().
        if (closed) return
        dismiss()
        closed = true
        if (active == null) worker.shutdown()
    }

    private sealed interface Change {
        class Loaded(val backend: ReaderAiBackend, val models: List<ReaderAiModel>, val runtime: String) : Change
        class Generated(val review: LocalAiJobOwner.Review) : Change
    }

    // kind is "load" or "generate" and decides which phase a failure returns to. generation is
    // null for loads.
    private class Work(val epoch: Long, val kind: String, val platform: ReaderAiPlatform, val generation: LocalAiJobOwner.Work? = null) {
        val cancelled = AtomicBoolean(false)
        /**
         * Guards dispatch so a Work is executed at most once.
         */
        val queued = AtomicBoolean(false)
    }
}
