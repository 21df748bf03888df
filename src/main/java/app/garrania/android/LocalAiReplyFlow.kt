/*
 * Runs one on-device AI reply session at a time, driven from the main thread: open loads a
 * backend, prepared input, model list and runtime digest; choose picks a model; run generates a
 * suggestion; apply passes the reviewed text to the insert callback. Each asynchronous step is one
 * Work held in active and stamped with the current epoch. Results return through main.post to
 * complete or completeSave, which drop them when the work is no longer active, the epoch has moved
 * or the context is no longer valid. Every view change goes through update, which calls changed.
 * dismiss and close bump the epoch, cancel pending work and clear the session fields.
 */
package app.garrania.android

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The backend callback may deliver null, and insert gets the save's cancelled flag and a done
 * callback whose status is always re-posted to the main thread. compiled gates open.
 */
class LocalAiReplyFlow(private val backend: (platform: ReaderAiPlatform, callback: (ReplyAiBackend?) -> Unit) -> Unit, private val insert: (ReplyAiPrepared, suggestion: String, cancelled: AtomicBoolean, done: (ReplyAiSave) -> Unit) -> Unit, private val changed: () -> Unit, private val compiled: () -> Boolean = NativeMailCore::localAiRuntimeCompiled) : AutoCloseable {
    private sealed interface Change {
        /**
         * Holds what run needs later; complete copies it into port, input and runtime.
         */
        class Loaded(val backend: ReplyAiBackend, val input: ReplyAiPrepared, val models: List<ReaderAiModel>, val runtime: String) : Change
        class Generated(val review: LocalAiJobOwner.Review) : Change
    }

    /**
     * kind is "load", "generate" or "save"; generation is set only for "generate", so cancel calls
     * on it are no-ops for other kinds.
     */
    private class Work(val epoch: Long, val kind: String, val generation: LocalAiJobOwner.Work? = null) {
        val cancelled = AtomicBoolean(false)
        /**
         * Set by dispatch so each Work is submitted to the worker at most once, even if the
         * backend both calls back and throws.
         */
        val queued = AtomicBoolean(false)
    }

    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    // Bumped on every open and dismiss so that results of older sessions are ignored.
    private var epoch = 0L
    /**
     * At most one operation runs at a time; open, choose, run and apply all refuse while this is
     * non-null.
     */
    private var active: Work? = null
    private var closed = false
    var view = ReaderAiView()
        private set
    /**
     * Stays true after the view hides if work is still pending, until its completion clears
     * active.
     */
    val retainsSession: Boolean get() = view.visible || active != null
    var isEditorSource = false
        private set

    private var snapshot: ReplyAiSnapshot? = null
    private var platform: ReaderAiPlatform? = null
    private var port: ReplyAiBackend? = null
    private var input: ReplyAiPrepared? = null
    private var runtime: String? = null
    private var result: LocalAiJobOwner.Review? = null

    /**
     * Throws IllegalStateException off the main thread; all public methods call it first, so the
     * session fields need no locking.
     */
    private fun main() = check(Looper.myLooper() == Looper.getMainLooper())
    private fun update(value: ReaderAiView) { view = value; changed() }
    /**
     * A null editor or missing snapshot gives false. While a save is active the check uses
     * sameContent rather than current.
     */
    private fun contextCurrent(editor: DraftEditor?) =
        editor != null && snapshot?.let { current -> if (active?.kind == "save") current.sameContent(editor) else current.current(editor) } == true
    private fun valid() = contextCurrent(snapshot?.editor) && platform?.canAct() == true

    fun observe(editor: DraftEditor?, visible: Boolean) {
        main()
        // Only a visible session is dismissed; a hidden one is left alone.
        if (view.visible && (!visible || !contextCurrent(editor) || !valid())) dismiss()
    }

    fun open(value: ReplyAiSnapshot, readerPlatform: ReaderAiPlatform, editorSource: Boolean = false): Boolean {
        main()
        if (closed || active != null || view.visible || !compiled() ||
            !value.current(value.editor) || !readerPlatform.canAct()
        ) return false
        // Without the editor source, the draft must have a reply context.
        if (!editorSource && value.editor.replyContext == null) return false
        isEditorSource = editorSource
        // addExact throws on overflow instead of wrapping back onto an older epoch.
        epoch = Math.addExact(epoch, 1L)
        snapshot = value
        platform = readerPlatform
        val work = Work(epoch, "load")
        active = work
        update(ReaderAiView(visible = true, phase = "loading",
            notice = "Checking saved source, draft and models…"))
        // If backend throws synchronously, the same work is dispatched with a failing body, which
        // ends in the "error" phase.
        try { backend(readerPlatform) { opened ->
            dispatch(work) {
                // A null backend throws here; dispatch turns that into a null change and complete
                // shows "error".
                val owned = checkNotNull(opened)
                val prepared = if (editorSource) owned.prepareEditor(value) else owned.prepare(value)
                require(prepared.editorSource == editorSource)
                val models = owned.models()
                val runtimeDigest = owned.runtime()
                // The runtime identifier must be a 64-character lowercase hex digest.
                require(Regex("[0-9a-f]{64}").matches(runtimeDigest))
                Change.Loaded(owned, prepared, models, runtimeDigest)
            }
        } } catch (_: Exception) { dispatch(work) { error("Backend unavailable") } }
        return true
    }

    fun choose(model: ReaderAiModel) {
        main()
        if (active != null || !view.visible || !valid() ||
            view.models.none { it === model } || !model.checks
        ) return
        result = null
        update(view.copy(phase = "ready", selected = model.model,
            notice = if (isEditorSource)
                "Choose how to use your draft text. Review the result before changing the message body."
            else
                "Generate a reply, then review it before adding it above your existing draft."))
    }

    fun run(task: LocalAiTask = LocalAiTask.REPLY_DRAFT) {
        main()
        // SUMMARY never runs here, and a reply source allows only REPLY_DRAFT.
        if (closed || active != null || !view.visible || !valid() ||
            task == LocalAiTask.SUMMARY ||
            (!isEditorSource && task != LocalAiTask.REPLY_DRAFT)) return
        val model = view.selected ?: return
        // Any missing session field makes run return silently, leaving the view unchanged.
        val saved = input?.forTask(task) ?: return
        val readerPlatform = platform ?: return
        val replyBackend = port ?: return
        val runtimeDigest = runtime ?: return
        result = null
        // If setSource or prepare throws, the view stays in "ready" and no Work is created.
        val generation = try {
            readerPlatform.jobs.setSource(saved.stamp(model, runtimeDigest))
            readerPlatform.jobs.prepare(LocalAiDeviceBudget(model.bytes, 2147483648L, false))
        } catch (_: Exception) {
            update(view.copy(phase = "ready",
                notice = "On-device AI is unavailable under the current conditions. Your draft is kept."))
            return
        }
        val work = Work(epoch, "generate", generation)
        active = work
        update(view.copy(phase = "running", task = task, notice = "Generating on this device…"))
        // generation.run executes on the worker thread and its Review is handed back to complete.
        dispatch(work) { Change.Generated(generation.run { job, binding ->
            replyBackend.generate(saved, model, job, binding)
        }) }
    }

    fun reviewHandle(): LocalAiJobOwner.Review {
        main()
        // Callable only in the review phase while the context is still valid.
        check(view.visible && view.phase == "review" && valid())
        return checkNotNull(result)
    }

    fun apply(
        replace: Boolean = false,
        expected: LocalAiJobOwner.Review? = result
    ) {
        main()
        if (active != null || !view.visible || view.phase != "review" || !valid() ||
            expected == null || expected !== result || (replace && !isEditorSource)
        ) return
        val saved = input?.forTask(view.task ?: return)?.forInsertion(replace) ?: return
        // If the text cannot be taken, the whole session is dismissed.
        val text = try { checkNotNull(result).takeDraftText() } catch (_: Exception) { dismiss(); return }
        result = null
        val work = Work(epoch, "save"); active = work
        update(view.copy(phase = "applying", notice = if (replace)
            "Saving the reviewed plain text as your message body…"
        else
            "Saving the reviewed suggestion above your existing draft…"))
        // A throwing insert is reported as FAILED, so completeSave always runs once for this work.
        try { insert(saved, text, work.cancelled) { status -> main.post { completeSave(work, status) } } }
        catch (_: Exception) { main.post { completeSave(work, ReplyAiSave.FAILED) } }
    }

    private fun dispatch(work: Work, body: () -> Change) {
        if (!work.queued.compareAndSet(false, true)) return
        try { worker.execute {
            // Cancellation is checked before and after body; any exception cancels the generation
            // and yields a null change.
            val change = try { check(!work.cancelled.get()); body().also { check(!work.cancelled.get()) } }
                catch (_: Exception) { work.generation?.cancel(); null }
            main.post { complete(work, change) }
        } } catch (_: RejectedExecutionException) { main.post { complete(work, null) } }
    }

    private fun complete(work: Work, change: Change?) {
        main()
        // A stale work is dropped, and its generation is cancelled.
        if (active != work) { work.generation?.cancel(); return }
        active = null
        // The session was closed, dismissed, moved to a new epoch or lost its context. If the view
        // is visible it is dismissed; otherwise changed is called. Close defers worker shutdown to
        // this point.
        if (closed || !view.visible || epoch != work.epoch || !valid()) {
            work.generation?.cancel(); if (view.visible) dismiss() else changed()
            if (closed) worker.shutdown(); return
        }
        // A failed load ends in "error"; a failed generation returns to "ready" so another model
        // or task can be tried.
        if (work.cancelled.get() || change == null) {
            work.generation?.cancel()
            result = null
            update(view.copy(phase = if (work.kind == "load") "error" else "ready",
                notice = "The request stopped or its source, draft, model or device conditions changed. Your draft is kept. Close and reopen this screen before retrying."))
            return
        }
        when (change) {
            is Change.Loaded -> {
                port = change.backend; input = change.input; runtime = change.runtime
                update(view.copy(phase = "models", models = change.models,
                    notice = if (change.models.any { it.checks })
                        "Choose a model with saved device checks."
                    else
                        "No model has current saved device checks. Set up a model in Accounts & settings."))
            }
            is Change.Generated -> try {
                // present may throw if conditions changed; the review is then discarded and not
                // stored in result.
                change.review.present()
                result = change.review
                update(view.copy(phase = "review",
                    notice = "Check names, dates, commitments and meaning. Saving this suggestion changes only the draft body; it does not send mail."))
            } catch (_: Exception) {
                work.generation?.cancel()
                update(view.copy(phase = "ready",
                    notice = "The source or device conditions changed. The result was discarded."))
            }
        }
    }

    private fun completeSave(work: Work, saved: ReplyAiSave) {
        main()
        if (active != work) return
        active = null
        // A successful save ends the session just like a stale one. changed is called again
        // because dismiss does not notify when the view is already hidden.
        if (saved == ReplyAiSave.SAVED || closed || !view.visible || epoch != work.epoch || !valid()) {
            dismiss(); changed(); if (closed) worker.shutdown()
        } else update(view.copy(phase = "error",
            notice = if (saved == ReplyAiSave.STOPPED)
                "Stopped before saving. Your existing draft is kept." else
                "Saving could not be confirmed. Reopen the saved draft before another attempt. No message was sent."))
    }

    fun sourceText(): String { main(); check(view.visible && valid()); return checkNotNull(input).source.body }
    fun sourceLabel(): String { main(); return if (input?.editorSource == true) "Current draft text · includes any signature in the body" else if (input?.preview == true) "Saved preview · original text may be missing" else "Saved message text" }
    fun suggestion(): String { main(); check(view.visible && view.phase == "review" && valid()); return checkNotNull(result).textForReview() }
    fun subject(): String { main(); check(view.visible); return checkNotNull(snapshot).subject }
    /**
     * Only flags the work; the phase stays "stopping" until complete or completeSave reports, and
     * a save already accepted by insert may still succeed.
     */
    fun stop() { main(); active?.let { it.cancelled.set(true); it.generation?.cancel(); update(view.copy(phase = "stopping", notice = "Stopping… An already accepted save may finish.")) } }
    fun dismiss() {
        main()
        // A hidden session keeps its fields but still cancels pending work.
        if (!view.visible) { active?.let { it.cancelled.set(true); it.generation?.cancel() }; return }
        epoch = Math.addExact(epoch, 1L); active?.let { it.cancelled.set(true); it.generation?.cancel() }
        platform?.jobs?.setSource(null)
        snapshot = null; isEditorSource = false; platform = null; port = null; input = null; runtime = null; result = null
        update(ReaderAiView())
    }

    /**
     * When work is still active, worker shutdown is left to complete or completeSave, which check
     * closed.
     */
    override fun close() { main(); if (!closed) { dismiss(); closed = true; if (active == null) worker.shutdown() } }
}
