/*
 * Captures a reply that arrives from a notification into NotificationReplyStore and exposes the
 * progress as a phase in LiveData. start chooses one path: new input is saved at once, an edit
 * ticket loads a stored draft into FAILED, and a saved ticket is checked against the store's
 * stage. All store I/O runs on one worker thread, and results are posted back to the main looper.
 * There they are dropped once the model is cleared or the input object has been replaced. While in
 * FAILED, user edits are debounced into draft saves, and send, retry and discard move the phase to
 * SAVING or DISCARDING.
 */
package app.garrania.android

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.Executors

class NotificationReplyCapture(
    application: Application,
    private val store: NotificationReplyStore = NotificationReplyStore(application),
) : AndroidViewModel(application) {

    /**
     * A single thread runs store calls in submission order, so workerRevision is read and written
     * only here and each saveEdit continues from the revision the previous call returned.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Starts in WAITING, and every entry path (begin, invalid, restore, restoreEdit) returns early
     * unless the phase is still WAITING.
     */
    private val mutable = MutableLiveData(ReplyCaptureState(ReplyCapturePhase.WAITING))
    val state: LiveData<ReplyCaptureState> = mutable
    private var input: NotificationReplyInput.Input? = null
    private var edited: String? = null
    private var cleared = false
    private var draftScheduled = false
    private var draftPending = false
    private var draftAvailable = false
    private var draftError = false
    /**
     * The last text the store confirmed as a draft, which is compared with edited to decide
     * whether unsaved changes exist.
     */
    private var savedText: String? = null
    private var recovered = false
    private var workerRevision: String? = null

    /**
     * Clears draftScheduled before dispatching so that the notifyState inside dispatchDraft
     * already sees no pending timer.
     */
    private val draftTask = Runnable {
        draftScheduled = false
        dispatchDraft()
    }

    /**
     * check throws IllegalStateException when it is called off the main looper.
     */
    private fun mainThread() = check(Looper.myLooper() == Looper.getMainLooper())
    private fun notifyState(
        phase: ReplyCapturePhase = mutable.value!!.phase,
        editedAttempt: Boolean = mutable.value!!.editedAttempt,
    ) {
        // An identity is published only for SAVED or when a draft exists, falling back to the
        // ticket already in state.
        val identity = if (phase == ReplyCapturePhase.SAVED || draftAvailable) {
            input?.id ?: mutable.value?.ticket
        } else null
        // Saved is true only when the stored draft equals the current edit with no write in flight
        // or queued. For example, edited "hi" with savedText "hi" gives true, and typing "hi!"
        // makes it false until the draft round trip finishes.
        val saved = draftAvailable && edited != null && edited == savedText &&
            !draftPending && !draftScheduled
        mutable.value = ReplyCaptureState(
            phase, identity, editedAttempt,
            draftAvailable, saved, draftError, recovered,
        )
    }

    fun start(received: NotificationReplyInput.Input?, savedTicket: String?, editTicket: String? = null) {
        mainThread()
        // Priority is fresh input, then edit ticket, then saved ticket; with none of them the
        // state becomes INVALID.
        when {
            received != null -> begin(received)
            editTicket != null -> restoreEdit(editTicket)
            savedTicket != null -> restore(savedTicket)
            else -> invalid()
        }
    }

    fun begin(value: NotificationReplyInput.Input) {
        mainThread()
        // The guard makes begin one-shot, because a second call after input is set or the phase
        // has left WAITING does nothing.
        if (input != null || mutable.value!!.phase != ReplyCapturePhase.WAITING) return
        input = value
        save()
    }

    fun invalid() {
        if (mutable.value!!.phase != ReplyCapturePhase.WAITING) return
        notifyState(ReplyCapturePhase.INVALID)
    }

    fun restore(id: String) {
        if (mutable.value!!.phase != ReplyCapturePhase.WAITING) return
        notifyState(ReplyCapturePhase.SAVING)
        worker.execute {
            val existing = runCatching {
                store.get(id)
            }.getOrNull()
            // Store errors become null through getOrNull, so a failed lookup lands in INVALID, as
            // does a record without text or outside the listed stages.
            val saved = existing?.text != null &&
                existing.stage in setOf("captured", "frozen", "context", "handoff", "acknowledged")
            main.post {
                // Sets state directly, so the draft fields keep their defaults and the identity is
                // the ticket passed in.
                if (!cleared) mutable.value = ReplyCaptureState(
                    if (saved) ReplyCapturePhase.SAVED else ReplyCapturePhase.INVALID,
                    if (saved) id else null,
                )
            }
        }
    }

    fun restoreEdit(id: String) {
        mainThread()
        if (mutable.value!!.phase != ReplyCapturePhase.WAITING) return
        notifyState(ReplyCapturePhase.SAVING)
        worker.execute {
            val saved = runCatching { store.edit(id) }.getOrNull()
            // Recorded on the worker so later saveEdit calls chain from the loaded draft's
            // revision.
            workerRevision = saved?.revision
            main.post {
                if (cleared) return@post
                if (saved == null) {
                    notifyState(ReplyCapturePhase.INVALID)
                    return@post
                }
                // Rebuilds input from the stored original and enters FAILED, which is the only
                // phase in which the edit and send methods act.
                input = NotificationReplyInput.Input(saved.id, saved.original)
                edited = saved.text
                savedText = saved.text
                draftAvailable = true
                recovered = true
                notifyState(ReplyCapturePhase.FAILED)
            }
        }
    }

    fun failedInput(current: () -> Boolean): String? {
        mainThread()
        // Returns the original text only while FAILED, not cleared, and the caller's current() is
        // true; every edit and send entry point goes through this gate.
        if (cleared || mutable.value?.phase != ReplyCapturePhase.FAILED || !current()) return null
        return input?.text
    }

    fun startEdit(current: () -> Boolean): Boolean {
        mainThread()
        val original = failedInput(current) ?: return false
        // An original longer than 262144 characters refuses editing.
        if (original.length > 262144) return false
        // Only the first call seeds the edit with the original and queues a draft; later calls
        // keep the existing edit.
        if (edited == null) { edited = original; scheduleDraft() }
        return true
    }
    /**
     * Stays null until startEdit or restoreEdit has filled edited.
     */
    fun editedInput(current: () -> Boolean): String? =
        if (failedInput(current) != null) edited else null

    fun updateEdit(text: String, current: () -> Boolean): Boolean {
        mainThread()
        if (editedInput(current) == null || text.length > 262144) return false
        if (edited != text) {
            edited = text
            // Any real change means the text no longer matches what was recovered from the store.
            recovered = false
            scheduleDraft()
        }
        return true
    }

    private fun scheduleDraft() {
        // Removing the pending callback restarts the 300 ms timer, so a burst of keystrokes
        // produces one draft save after the pause.
        main.removeCallbacks(draftTask)
        draftScheduled = true
        draftError = false
        main.postDelayed(draftTask, 300L)
        notifyState()
    }

    /**
     * Skips the debounce and writes the current edit now.
     */
    fun flushEdit() {
        mainThread()
        if (cleared || mutable.value!!.phase != ReplyCapturePhase.FAILED || edited == null) return
        main.removeCallbacks(draftTask)
        draftScheduled = false
        draftError = false
        dispatchDraft()
    }

    private fun dispatchDraft() {
        // draftPending allows only one draft write in flight; text typed meanwhile is handled when
        // the result returns.
        if (cleared || draftPending || mutable.value!!.phase != ReplyCapturePhase.FAILED) return
        val sourceInput = input ?: return
        val text = edited ?: return
        // When the store already holds this exact text, only the state is refreshed.
        if (draftAvailable && savedText == text) {
            notifyState()
            return
        }
        draftPending = true
        notifyState()

        worker.execute {
            val saved = runCatching {
                store.saveEdit(sourceInput.id, sourceInput.text, text, workerRevision).also {
                    workerRevision = it.revision
                }
            }

            main.post {
                // Drops the result if the model was cleared or input was swapped, for example
                // nulled by a successful send.
                if (cleared || input !== sourceInput) return@post
                draftPending = false
                saved.onSuccess {
                    draftAvailable = true
                    savedText = it.text
                    draftError = false
                }.onFailure {
                    draftError = true
                }
                // After a successful write, newer text queues another round. A failure only sets
                // draftError and waits for the next edit or flush.
                if (mutable.value!!.phase == ReplyCapturePhase.FAILED &&
                    saved.isSuccess && edited != text
                ) scheduleDraft()
                else notifyState()
            }
        }
    }

    /**
     * Submits the edited text and returns false when no edit exists or the gate rejects the call.
     */
    fun sendEdited(current: () -> Boolean): Boolean {
        mainThread()
        if (editedInput(current) == null) return false
        save(true, current)
        return true
    }
    /**
     * Submits the untouched original through the edited-attempt path.
     */
    fun sendOriginal(current: () -> Boolean): Boolean {
        mainThread()
        if (failedInput(current) == null) return false
        save(true, current, true)
        return true
    }

    fun retry() {
        if (mutable.value!!.phase != ReplyCapturePhase.FAILED) return
        save()
    }

    private fun save(
        editedAttempt: Boolean = false,
        current: () -> Boolean = { true },
        useOriginal: Boolean = false,
    ) {
        val sourceInput = input ?: return
        val sourceEdit = edited
        // begin and retry send the original, sendEdited sends the edit, and useOriginal forces the
        // original even on an edited attempt.
        val text = when {
            !editedAttempt || useOriginal -> sourceInput.text
            sourceEdit != null -> sourceEdit
            else -> return
        }
        main.removeCallbacks(draftTask)
        draftScheduled = false
        notifyState(ReplyCapturePhase.SAVING, editedAttempt)

        worker.execute {
            var recoveredDraft: NotificationReplyStore.Edit? = null
            var definitelyRecovered = false
            // The edited text is stored as a draft before the lock check and submit.
            if (editedAttempt && sourceEdit != null) {
                recoveredDraft = runCatching {
                    store.saveEdit(
                        sourceInput.id,
                        sourceInput.text,
                        sourceEdit,
                        workerRevision,
                    ).also { workerRevision = it.revision }
                }.getOrNull()
            }
            val submitted = runCatching {
                // current() is checked again on the worker; a false result turns the submit into a
                // failure that carries this message.
                if (!current()) throw IllegalStateException("REPLY-LOCKED")
                if (editedAttempt) {
                    store.submitEdit(
                        sourceInput.id,
                        sourceInput.text,
                        text,
                        workerRevision,
                        current,
                    )
                } else {
                    // A plain capture first looks up the record to obtain its key.
                    val saved = store.get(sourceInput.id)
                        ?: throw IllegalStateException("REPLY-NOT-FOUND")
                    store.capture(saved.id, saved.key, text)
                }
            }
            // On failure with no draft written, a stored draft is reused only if its original
            // matches this input, and only that case counts as definitely recovered.
            if (submitted.isFailure && recoveredDraft == null) {
                recoveredDraft = runCatching {
                    store.edit(sourceInput.id)?.takeIf {
                        it.original == sourceInput.text
                    }
                }.getOrNull()
                definitelyRecovered = recoveredDraft != null
                // A plain attempt that fails with nothing stored writes the original as a fresh
                // draft, so FAILED still has a stored copy.
                if (recoveredDraft == null && !editedAttempt) {
                    recoveredDraft = runCatching {
                        store.saveEdit(
                            sourceInput.id,
                            sourceInput.text,
                            sourceInput.text,
                            null,
                        )
                    }.getOrNull()
                }
                recoveredDraft?.let { workerRevision = it.revision }
            }
            // A successful submit ends the revision chain for this input.
            if (submitted.isSuccess) workerRevision = null
            main.post {
                if (cleared || input !== sourceInput) return@post
                draftPending = false
                submitted.onSuccess {
                    input = null
                    edited = null
                    savedText = null
                    draftAvailable = false
                    mutable.value = ReplyCaptureState(
                        ReplyCapturePhase.SAVED,
                        sourceInput.id,
                        editedAttempt,
                    )
                }.onFailure {
                    recoveredDraft?.let {
                        draftAvailable = true
                        savedText = it.text
                        // Recovered text fills edited only when the user has no edit of their own.
                        if (edited == null) {
                            edited = it.text
                            recovered = definitelyRecovered
                        }
                    }
                    // An error is shown when an edit exists but does not match the stored draft.
                    // For example, edited "a" with savedText "b" gives true, and edited null gives
                    // false.
                    draftError = edited != null && (!draftAvailable || edited != savedText)
                    notifyState(ReplyCapturePhase.FAILED, editedAttempt)
                }
            }
        }
    }

    fun discard() {
        if (mutable.value!!.phase != ReplyCapturePhase.FAILED) return
        val sourceInput = input ?: return
        main.removeCallbacks(draftTask)
        draftScheduled = false
        notifyState(ReplyCapturePhase.DISCARDING)
        worker.execute {
            val discarded = runCatching {
                // A missing record makes let yield null, which still succeeds and leads to
                // DISCARDED.
                store.get(sourceInput.id)?.let {
                    store.discardInput(it.id, it.key, sourceInput.text, workerRevision)
                }
            }
            main.post {
                if (cleared || input !== sourceInput) return@post
                discarded.onSuccess {
                    input = null
                    edited = null
                    draftAvailable = false
                    savedText = null
                    mutable.value = ReplyCaptureState(ReplyCapturePhase.DISCARDED)
                }.onFailure { notifyState(ReplyCapturePhase.FAILED) }
            }
        }
    }

    override fun onCleared() {
        main.removeCallbacks(draftTask)
        val sourceInput = input
        val sourceEdit = edited
        // Queues a final write when the edit is unsaved, differs from the stored draft or has a
        // write in flight. shutdown still lets already queued tasks run.
        if (mutable.value!!.phase == ReplyCapturePhase.FAILED && sourceInput != null &&
            sourceEdit != null &&
            (!draftAvailable || sourceEdit != savedText || draftPending)
        ) {
            worker.execute {
                runCatching {
                    workerRevision = store.saveEdit(
                        sourceInput.id,
                        sourceInput.text,
                        sourceEdit,
                        workerRevision,
                    ).revision
                }
            }
        }
        // Once set, every main-thread post from the worker returns without touching state.
        cleared = true
        input = null
        edited = null
        worker.shutdown()
    }
}
