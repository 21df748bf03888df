/*
 * Feature methods share one round trip: read inputs and the session on the main thread, run native
 * and vault work in worker.execute, then main.post the result into fields and publish a fresh
 * SetupState. openStore opens the session at start and after enter; leave and onCleared close it
 * on the worker, after tasks already queued. Because the worker runs tasks in order, some methods
 * queue an empty hop so that their main-thread step follows an earlier task's. Drafts move by
 * revision, each core call returning the one the next call must name, while sends, swipes and
 * Gmail changes become recorded requests before any server step.
 */
package app.garrania.android

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.garrania.transfer.Account
import app.garrania.transfer.Connection
import app.garrania.transfer.FolderMapping
import app.garrania.transfer.SignatureDefaults
import app.garrania.transfer.AppPreferences
import app.garrania.transfer.EncryptedTransfer
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.MailNotificationSettings
import app.garrania.transfer.Manifest
import app.garrania.transfer.PortableAppearance
import app.garrania.transfer.TemplateExportBundle
import app.garrania.transfer.Workspace
import android.provider.OpenableColumns
import java.util.UUID
import java.util.Base64
import android.text.SpannableStringBuilder
import app.garrania.transfer.WorkspaceBundle
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Owns the foreground mail session and the account workspace, and publishes the SetupState that
 * MainActivity renders. Every native and vault call runs on one worker thread; state changes
 * happen on the main thread.
 */
class SetupModel(application: Application) : AndroidViewModel(application) {
    /**
     * The workspace store; every load and save of it in this class runs on the worker, and the
     * workspace field mirrors what the worker last loaded or saved.
     */
    private val vault = AccountVault(application)
    /**
     * A single thread, so tasks run one at a time in the order they were queued; whenOpen, reopen
     * and openNotification queue an empty task to rely on exactly that ordering.
     */
    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because openStore, leave and onCleared write it on the worker while the main thread
     * reads it; most methods copy it into a local named open and return when it is null.
     */
    @Volatile private var session: NativeMailCore.Session? = null
    /**
     * The main-thread copy of the saved workspace; methods look accounts up here by id, so an id
     * missing from it makes them return without doing anything.
     */
    private var workspace = Workspace()
    /**
     * Set once the first openStore finished; enter reopens only after it, and openNotification
     * holds its target until it is true.
     */
    private var ready = false
    /**
     * True from construction until openStore posts, and again during account, folder, transfer and
     * calendar operations that take a while.
     */
    private var busy = true
    private var notice = "Opening saved mail…"
    private var mailReady = false
    private var mailRows = emptyList<MailRow>()
    private var mailNotice = ""
    /**
     * Cursor of the next older page from the last inbox or search read; refreshInbox with older
     * set does nothing while it is null.
     */
    private var nextMail: JSONObject? = null
    private var inboxStatus = emptyMap<String, InboxStatus>()
    private var reader: MessageReader? = null
    private var draft: DraftEditor? = null
    private var incomingVerified = emptySet<String>()
    private var outgoingVerified = emptySet<String>()
    /**
     * What CalendarSetup.recover reported when the store opened; it is only shown.
     */
    private var calendarRecovery = CalendarSetupRecovery()
    private val calendarVault = CalendarCredentialVault(application)
    private val calendarHistory = CalendarBrowseHistory()
    private val calendarChoice = CalendarChoiceStore(application.filesDir)
    private var calendarAccounts: CalendarAccounts? = null
    private var agenda: CalendarAgenda? = null
    private var calendarReview: CalendarReview? = null
    /** Approved CalDAV events not yet on the server, by id: the account and href of their calendar. */
    private val heldCalendarEvents = application.getSharedPreferences("calendar-held-events", android.content.Context.MODE_PRIVATE)
    private var calendarReminders: CalendarRemindersView? = null
    private val filters = InboxFilterPrefs(application)
    /**
     * Declared without a value; init assigns both filters from the saved choice before the first
     * publish reads them.
     */
    private var mailReadFilter: String
    private var mailCategoryFilter: String
    private var mailAccountFilter: String? = null
    private var foregroundCheck: ForegroundInboxCheck? = null
    private var notificationTarget: MailNotificationTarget? = null
    private val replyStore = NotificationReplyStore(application)
    private var notificationReplies = emptyList<NotificationReplyView>()
    private var notificationReplyNotice = ""
    private var sendNotice: ComposeSendNotice? = null
    /**
     * The outbox row of the last queued send; undoSend pairs it with sendNotice's account and
     * request.
     */
    private var sendRow = 0L
    /**
     * Set on the worker while deliverWhenDue runs a BackgroundOutboxRun, and read on the main
     * thread by publish and stopDelivery, hence volatile.
     */
    @Volatile private var delivery: BackgroundOutboxRun? = null
    private var outbox = emptyList<OutboxRow>()
    private var draftShelf: DraftShelf? = null
    private var savedSentHistory: SavedSentHistory? = null
    private var pendingFiling: PendingSentFiling? = null
    private var swipeChanges = emptyList<InboxSwipeChange>()
    private var automaticReadUpdating = false
    private var senderRules: SenderRules? = null
    private var folderBrowser: FolderBrowser? = null
    private var gmailLabelBrowser: GmailLabelBrowser? = null
    /**
     * Stop flag of the running Gmail download, shared with its thread; it is non-null from the
     * start of downloadGmail until its thread posts the end.
     */
    private var gmailDownload: AtomicBoolean? = null
    /**
     * The download's verification, set from the download thread so that stopGmailDownload can
     * cancel the call in progress.
     */
    @Volatile private var gmailDownloadRun: NativeMailCore.Verification? = null
    private var searchQuery = ""
    private var searchNotice: String? = null
    private var providerResults: ProviderResults? = null
    /**
     * Keys of the selected rows; each refreshInbox drops keys that are no longer among the shown
     * rows.
     */
    private var selectedMail = emptySet<String>()
    private var bulkFlagResults = emptyList<BulkFlagResult>()
    /**
     * The running bulk flag batch, kept so stopBulkFlags and onCleared can cancel it.
     */
    private var flagBatch: OwnedFlagBatch? = null
    private var moveHistory: MoveHistory? = null
    private var flagHistory: FlagHistory? = null
    private var selectedGmailMoveChoice: GmailBulkMoveChoice? = null
    private var gmailActionHistory: GmailActionHistory? = null
    /**
     * Callbacks of saveDraft calls that arrived while a save was running; they are replayed once
     * that save posts its result.
     */
    private val afterSave = mutableListOf<() -> Unit>()
    private var templateAccount: String? = null
    private var templateRows: List<TemplateRow>? = null
    /**
     * Key of the message whose IMAP attachment is being opened; while it is set, openIncomingFile
     * refuses another attachment.
     */
    private var imapAttachmentDownloadKey: String? = null
    private var gmailAttachmentRun: GoogleAttachmentRequest? = null
    private var workspaceReview: WorkspaceImportReview? = null
    /**
     * Set by onCleared; the mail check, Google grants and the Gmail download read it through their
     * continue checks and stop.
     */
    @Volatile private var cleared = false
    private var googleSignIn: GoogleSignInView? = null
    private var googleVerified = emptySet<String>()
    private var folderChoice: FolderChoice? = null
    private var checkingSentFolder = false
    private var cacheSettings: CacheSettings? = null
    private var gmailCache = emptyMap<String, GmailCacheView>()

    val state = MutableLiveData<SetupState>()

    /**
     * The saved read and category filters are loaded before the first publish, so the very first
     * state already carries them; the store then opens on the worker.
     */
    init {
        filters.load().let { selection ->
            mailReadFilter = selection.read
            mailCategoryFilter = selection.category
        }
        publish()
        worker.execute(::openStore)
    }

    /** The open session, or null before it opens, after it failed, or once the model is cleared. */
    fun reminderSession(): NativeMailCore.Session? = session

    /**
     * Called on each edit: editVersion is bumped so a save already running, which captured the
     * older version, leaves dirty set, and scheduleSave then folds the edits into one timed save.
     */
    fun draftChanged(draft: DraftEditor) {
        this.draft = draft
        draft.dirty = true
        draft.editVersion += 1
        scheduleSave(draft)
        publish()
    }

    /** Closes the session while the app is not on screen, so that background jobs can open the store. */
    fun leave() {
        // The close is queued, so worker tasks already waiting still run against the open session
        // before it closes.
        foregroundCheck?.cancel()
        worker.execute {
            session?.close()
            session = null
        }
    }

    /** Opens the session again when the app comes back. */
    fun enter() {
        // Before the first open finished there is nothing to reopen; the null and cleared checks
        // run on the worker, after any close queued by leave.
        if (ready) worker.execute { if (session == null && !cleared) openStore() }
    }

    /** Runs [action] on the main thread once the session that is opening (after [enter]) is open. */
    fun whenOpen(action: () -> Unit) {
        // The empty worker task queues behind an openStore started by enter, so action is posted
        // only after openStore's own main-thread step has updated the state.
        worker.execute { main.post(action) }
    }

    /** Opens the composer on the account's open draft, or on a new one. */
    fun compose(account: String? = null) {
        val open = session ?: return
        // The account is the one given, else the inbox's account filter, else the first account;
        // with none, no composer opens.
        val id = account ?: mailAccountFilter ?: workspace.accounts.firstOrNull()?.id ?: return
        worker.execute {
            val saved = try {
                // An existing draft of the account is reopened as the core saved it; otherwise a
                // new empty draft starts with the account's new-message signature.
                open.loadDraft(id)?.let { savedEditor(open, id, it) } ?: signedDraft(open, DraftEditor(id, null, "", "", "", "", ""), { it.newMessage })
            } catch (failure: Exception) {
                // A failure leaves the composer closed and shows the reason in the mail notice.
                main.post { mailNotice = "The draft could not be opened (${failure.message})."; publish() }
                return@execute
            }
            main.post {
                draft = saved
                publish()
            }
        }
    }

    /** Leaves the composer; what was typed is saved on this device first. */
    fun closeDraft() {
        val editor = draft ?: return
        saveDraft(editor) {
            // The composer closes only if it still shows the editor saved here, so a draft opened
            // meanwhile stays open.
            if (draft === editor) draft = null
            publish()
        }
    }

    private fun scheduleSave(editor: DraftEditor) {
        // Debounce: only the first edit arms the 800 ms timer, and later edits before it fires are
        // still caught because saveDraft reads the editor when the timer runs; e.g. edits at 0,
        // 300 and 600 ms give one save at 800 ms.
        if (editor.flushRequested) return
        editor.flushRequested = true
        main.postDelayed({
            editor.flushRequested = false
            saveDraft(editor)
        }, 800)
    }

    /** Saves the draft when it changed or was never saved, then runs [then] on the main thread. */
    private fun saveDraft(editor: DraftEditor, then: () -> Unit = {}) {
        // Without a session neither the save nor then runs.
        val open = session ?: return
        // One save of an editor at a time: a call that arrives meanwhile is parked in afterSave
        // and re-entered, with its then, after the running save posts its result.
        if (editor.saving) {
            afterSave += { saveDraft(editor, then) }
            return
        }
        // A save refused for a conflict blocks further saves, and so does a hand-off in progress;
        // in both cases then is not run.
        if (editor.saveBlocked || editor.handingOff) return
        // With nothing new to save and a revision already in the core, then runs at once, on the
        // calling thread.
        if (!editor.dirty && editor.revision != null) return then()
        editor.saving = true
        // Version, payload and expected revision are captured on the main thread, so edits made
        // during the save go into the next save rather than this one.
        val version = editor.editVersion
        val payload = editor.json()
        val expected = editor.workerRevision
        worker.execute {
            val result = runCatching {
                // The core sanitizes the HTML on the worker, and the result replaces the raw html
                // in the payload before saving.
                editor.html?.let { payload.put("html", open.sanitizeComposeHtml(it)) }
                open.saveDraft(editor.account, expected, payload).getString("revision")
            }
            main.post {
                editor.saving = false
                result.onSuccess { revision ->
                    editor.revision = revision
                    editor.workerRevision = revision
                    // dirty is cleared only when no edit arrived during the save; e.g. version 4
                    // is captured, an edit makes it 5, so dirty stays true and another save is
                    // scheduled after this one.
                    if (editor.editVersion == version) editor.dirty = false
                    editor.saveStatus = "Saved on this device."
                }.onFailure { failure ->
                    editor.saveBlocked = failure.message == "ANDROID-CORE-CONFLICT"
                    editor.saveStatus = "The draft could not be saved (${failure.message})."
                }
                publish()
                // then runs only after a successful save that left nothing unsaved; when edits
                // remain, another save is scheduled and this call does not run then.
                if (result.isSuccess) if (editor.dirty) scheduleSave(editor) else then()
                // The list is copied and cleared before running, since a replayed saveDraft can
                // park itself in afterSave again.
                afterSave.toList().also { afterSave.clear() }.forEach { it() }
            }
        }
    }

    /** Saves the draft, queues it in the outbox and lets the background job send it after the undo window. */
    fun send() {
        val editor = draft ?: return
        // Only drafts of an account still in the workspace are sent.
        val entry = workspace.accounts.firstOrNull { it.id == editor.account } ?: return
        sendNotice = null
        // The outbox gets what is saved: the hand-off runs in saveDraft's callback, after any
        // unsaved edits reached the core.
        saveDraft(editor) {
            val open = session ?: return@saveDraft
            val revision = editor.revision ?: return@saveDraft
            // handoff turns the saved revision and the current fields into the request id and the
            // arguments that queueCompose takes; the request id stays with the send notice for
            // undo.
            val (request, handed, payload) = editor.handoff(revision, editor.json())
            publish()
            worker.execute {
                val result = runCatching {
                    val row = try {
                        open.queueCompose(editor.account, request, handed, payload).getLong("row")
                    } catch (failure: Exception) {
                        // The hand-off may have reached the outbox before it failed.
                        val receipt = runCatching { open.resolveComposeHandoff(editor.account, request) }.getOrNull()
                        // The hand-off counts as queued only when the receipt says committed and
                        // names a row; otherwise the original failure is raised.
                        if (receipt?.optBoolean("committed") != true || receipt.isNull("row")) throw failure
                        receipt.getLong("row")
                    }
                    // The background outbox job is authorized for this row and request, then the
                    // delivery schedule is reconciled.
                    BackgroundOutboxStore(getApplication()).authorize(entry, row, request)
                    BackgroundOutboxDelivery.reconcile(getApplication())
                    row
                }
                main.post {
                    result.onSuccess { row ->
                        if (draft === editor) draft = null
                        sendNotice = ComposeSendNotice(editor.account, request)
                        sendRow = row
                    }.onFailure { failure ->
                        if (draft === editor) draft = editor.reopened()
                        sendNotice = ComposeSendNotice(
                            editor.account, request,
                            problem = "The message was not queued (${failure.message}). Your draft is kept.",
                        )
                    }
                    publish()
                    // Both run after either outcome: the outbox is read again and, when the undo
                    // windows allow, delivery starts in the foreground.
                    refreshOutbox()
                    deliverWhenDue()
                }
            }
        }
    }

    /**
     * While the app holds the session, sends the authorized outbox rows through it once their undo
     * windows have ended, as the background job would (BackgroundOutboxRun), and records the run's result.
     */
    private fun deliverWhenDue() {
        val open = session ?: return
        val app = getApplication<Application>()
        worker.execute {
            // The session captured on the main thread must still be the open one; after a leave or
            // a reopen this pass stops.
            if (session !== open) return@execute
            // Only enabled pending rows count; a failure reading them counts as none.
            val due = runCatching { BackgroundOutboxStore(app).pending().filter { it.enabled } }.getOrDefault(emptyList())
            if (due.isEmpty()) return@execute
            // Every row must be ready: a window that reports ready false holds the pass, a row
            // with no window counts as ready, and any failure stops the pass.
            val ready = runCatching { due.all { open.composeDeliveryWindow(it.account, it.row, it.request)?.optBoolean("ready") != false } }.getOrNull() ?: return@execute
            // While any window is still open, the check is queued again 250 ms later from the main
            // thread.
            if (!ready) { main.postDelayed({ deliverWhenDue() }, 250); return@execute }
            // delivery is set for publish and stopDelivery before the run starts; the run occupies
            // the worker, so other worker tasks wait until it ends.
            val run = BackgroundOutboxRun(app, held = open).also { delivery = it }
            // A successful send notice is dropped once delivery starts; one that carries a problem
            // stays.
            main.post { sendNotice = sendNotice?.takeIf { it.problem != null }; publish() }
            val result = run.run()
            delivery = null
            // A pass that found nothing (the message was taken back meanwhile) leaves the last result.
            if (result != BackgroundOutboxResult()) BackgroundOutboxDelivery.record(app, result)
            // A failed reconcile is ignored here; the state is published and the outbox read again
            // either way.
            runCatching { BackgroundOutboxDelivery.reconcile(app) }
            main.post { publish(); refreshOutbox() }
        }
    }

    /** Stops the delivery running in the foreground; what it had not sent stays queued. */
    fun stopDelivery() {
        delivery?.cancel()
    }

    /** Takes the message just queued back into the composer while its undo window is open. */
    fun undoSend() {
        val open = session ?: return
        val notice = sendNotice ?: return
        // sendRow is read on the main thread together with the notice, so both name the same
        // queued message.
        val row = sendRow
        worker.execute {
            val result = runCatching {
                // The core takes the message out of the queue and returns its draft; the
                // background authorization is revoked and delivery reconciled before the editor is
                // rebuilt.
                val restored = open.undoComposeQueue(notice.account, row, notice.request)
                BackgroundOutboxStore(getApplication()).revoke(notice.account, row, notice.request)
                BackgroundOutboxDelivery.reconcile(getApplication())
                savedEditor(open, notice.account, restored)
            }
            main.post {
                result.onSuccess {
                    // The notice stays and is marked undone, and the restored draft opens in the
                    // composer.
                    notice.undone = true
                    draft = it
                }.onFailure { notice.problem = "The message could not be taken back (${it.message})." }
                publish()
                refreshOutbox()
            }
        }
    }

    fun dismissSendNotice() {
        sendNotice = null
        publish()
    }

    /** Reads each mailbox's outbox page with the Sent filing of its rows. */
    fun refreshOutbox() {
        val open = session ?: return
        // Account ids are read on the main thread; the worker then reads one outbox page per
        // account.
        val accounts = workspace.accounts.map { it.id }
        worker.execute {
            val result = runCatching {
                accounts.flatMap { account ->
                    val rows = open.composeOutboxPage(account).getJSONArray("rows")
                    (0 until rows.length()).map { outboxRow(rows.getJSONObject(it)) }
                }
            }
            // One failing account fails the whole read, so the previous outbox stays shown with a
            // notice.
            main.post {
                result.onSuccess { outbox = it }.onFailure { notice = "The outbox could not be read (${it.message})." }
                publish()
            }
        }
    }

    /** Cancel, Restore cancelled or Return failed message to draft, on one outbox row. */
    fun changeOutbox(row: OutboxRow, action: String) {
        val open = session ?: return
        // Nothing happens for a row whose account is no longer in the workspace.
        val entry = workspace.accounts.firstOrNull { it.id == row.account } ?: return
        worker.execute {
            val result = runCatching {
                val authority = BackgroundOutboxStore(getApplication())
                // cancel pauses the row's background authorization, restore authorizes it again,
                // and any other action returns a failed message to a draft and revokes the
                // authorization; only that last case yields an editor.
                when (action) {
                    "cancel" -> {
                        open.cancelComposeQueue(row.account, row.row, row.request)
                        authority.pause(entry, row.row, row.request)
                        null
                    }
                    "restore" -> {
                        open.restoreCancelledCompose(row.account, row.row, row.request)
                        authority.authorize(entry, row.row, row.request)
                        null
                    }
                    else -> savedEditor(open, row.account, open.returnFailedCompose(row.account, row.row, row.request)).also {
                        authority.revoke(row.account, row.row, row.request)
                    }
                }.also { BackgroundOutboxDelivery.reconcile(getApplication()) }
            }
            main.post {
                // A returned draft opens in the composer; after any outcome the outbox is read
                // again and delivery retried, since a restored row can be due at once.
                result.onSuccess { editor -> if (editor != null) draft = editor }
                    .onFailure { notice = "The outbox row was not changed (${it.message})." }
                publish()
                refreshOutbox()
                deliverWhenDue()
            }
        }
    }

    /** Files a sent row's copy in the Sent folder (file), or checks whether the copy is there (recheck). */
    fun fileSentCopy(row: OutboxRow, recheck: Boolean) {
        val open = session ?: return
        val entry = workspace.accounts.firstOrNull { it.id == row.account } ?: return
        // Only rows that carry a filing status can be filed or rechecked.
        val filing = row.filing ?: return
        // One filing at a time: pendingFiling is set until its result posts, and a second request
        // meanwhile is ignored.
        if (pendingFiling != null) return
        pendingFiling = PendingSentFiling(row, entry)
        publish()
        worker.execute {
            val result = runCatching {
                if (recheck) {
                    // A recheck runs on a verification and filing on a delivery; both name the
                    // filing revision the row was read with.
                    open.beginVerification().use { it.checkSentCopy(getApplication(), vault, entry, row.row, filing.revision) }
                } else {
                    open.beginDelivery().use { it.fileSentCopy(getApplication(), vault, entry, row.row, filing.revision) }
                }
            }
            main.post {
                pendingFiling = null
                // The notice shows the returned value as text; the failure text speaks of a check
                // for either kind.
                notice = result.fold({ "Sent copy: $it." }, { "The Sent copy was not checked (${it.message})." })
                publish()
                refreshOutbox()
            }
        }
    }

    /** The messages sent from this device by one mailbox, newest first; before pages back. */
    fun readSavedSent(account: String? = null, before: Long? = null) {
        val open = session ?: return
        // Without an account, the shown history's account is kept, else the first account is used.
        val id = account ?: savedSentHistory?.account ?: workspace.accounts.firstOrNull()?.id ?: return
        worker.execute {
            val result = runCatching {
                val page = open.composeSavedSentPage(id, before)
                val rows = page.getJSONArray("rows")
                // next is the cursor for the following page, null when the history has no more
                // rows.
                SavedSentHistory(id, before, (0 until rows.length()).map { outboxRow(rows.getJSONObject(it)) }, page.longOrNull("next"))
            }
            main.post {
                result.onSuccess { savedSentHistory = it }.onFailure { notice = "Sent mail could not be read (${it.message})." }
                publish()
            }
        }
    }

    fun openSavedSent(row: OutboxRow, show: (SavedSentMessage) -> Unit) {
        val open = session ?: return
        worker.execute {
            // A message that cannot be read is skipped without a notice; show is only called with
            // a result.
            val message = runCatching { open.savedSentMessage(row.account, row.row, row.request) }.getOrNull()
            main.post { if (message != null) show(SavedSentMessage(row.account, message)) }
        }
    }

    /** Keeps the open draft aside in Saved drafts and closes the composer. */
    fun shelveDraft() {
        val editor = draft ?: return
        // The draft is saved first, so the shelf gets it at its latest revision.
        saveDraft(editor) {
            val open = session ?: return@saveDraft
            worker.execute {
                val result = runCatching { open.shelveDraft(editor.account, editor.revision) }
                main.post {
                    // The composer closes only if this draft is still open; a failure keeps it
                    // open and reports in its save status.
                    result.onSuccess { if (draft === editor) draft = null; notice = "The draft is kept in Saved drafts." }
                        .onFailure { editor.saveStatus = "The draft was not kept aside (${it.message})." }
                    publish()
                }
            }
        }
    }

    /** Lists the drafts kept aside for one mailbox. */
    fun readShelf(account: String? = null) {
        val open = session ?: return
        val id = account ?: draftShelf?.account ?: workspace.accounts.firstOrNull()?.id ?: return
        worker.execute {
            val result = runCatching {
                val rows = open.shelvedDrafts(id)
                // The open draft's revision is read with the list and kept as the expected
                // revision that restoreShelved names.
                val current = open.loadDraft(id)?.getString("revision")
                DraftShelf(id, current, (0 until rows.length()).map { rows.getJSONObject(it) }.map {
                    ShelvedRow(it.getString("id"), it.optString("subject"), it.optString("recipients"), it.optInt("attachments"))
                })
            }
            main.post {
                result.onSuccess { draftShelf = it }.onFailure { notice = "Saved drafts could not be read (${it.message})." }
                publish()
            }
        }
    }

    /** Continues a draft kept aside; the open draft, if any, takes its place in Saved drafts. */
    fun restoreShelved(row: ShelvedRow) {
        val open = session ?: return
        val shelf = draftShelf ?: return
        worker.execute {
            // The restore names the revision seen when the shelf was read; the core gives back the
            // draft to edit, and on success the shelf view closes.
            val result = runCatching { savedEditor(open, shelf.account, open.restoreShelvedDraft(shelf.account, row.id, shelf.expected)) }
            main.post {
                result.onSuccess {
                    draft = it
                    draftShelf = null
                }.onFailure { notice = "The draft could not be restored (${it.message})." }
                publish()
            }
        }
    }

    /** The saved draft as the local AI reads it. */
    fun aiSnapshot(editor: DraftEditor) = ReplyAiSnapshot(editor, editor.json())

    /** Saves a reviewed AI suggestion into the open draft through the core, then shows it in the editor. */
    fun insertAiReply(prepared: ReplyAiPrepared, suggestion: String, cancelled: AtomicBoolean, done: (ReplyAiSave) -> Unit) {
        // Without a session, done gets FAILED at once and nothing is saved.
        val open = session ?: return done(ReplyAiSave.FAILED)
        val editor = prepared.snapshot.editor
        // The candidate is the draft with the suggestion inserted, or with the body replaced when
        // replaceBody is set.
        val candidate = prepared.snapshot.candidate(suggestion, prepared.replaceBody)
        worker.execute {
            val result = runCatching { open.insertReviewedLocalAiReply(prepared.insertion(candidate), cancelled).getString("revision") }
            main.post {
                result.onSuccess { revision ->
                    editor.body = candidate.getString("body")
                    editor.html = if (candidate.isNull("html")) null else candidate.getString("html")
                    editor.revision = revision
                    editor.workerRevision = revision
                    editor.saveStatus = "Saved on this device."
                }
                // A failure while cancelled is set is reported as STOPPED rather than FAILED.
                done(if (result.isSuccess) ReplyAiSave.SAVED else if (cancelled.get()) ReplyAiSave.STOPPED else ReplyAiSave.FAILED)
                publish()
            }
        }
    }

    /** Reply, reply all (all) or forward (forward) to the open message, in a prefilled draft. */
    fun reply(all: Boolean, forward: Boolean = false) {
        val open = session ?: return
        val current = reader ?: return
        // The reader's key is JSON text naming the message's account and provider.
        val key = JSONObject(current.key)
        val entry = workspace.accounts.firstOrNull { it.id == key.getString("account") } ?: return
        val config = entry.config
        // The account's main address and its identity addresses are passed to the core's reply
        // preparation.
        val aliases = listOf(config.email) + config.identities.map { it.email }
        // The default signature index for forward or reply picks a signature text; a missing index
        // or signature gives null.
        val signature = (if (forward) config.defaults.forward else config.defaults.reply)?.let { config.signatures.getOrNull(it)?.text }
        worker.execute {
            val result = runCatching {
                if (!forward) {
                    // One attempt: build the reply draft and sign it; when signing fails in a way
                    // ReplySignatureRecovery accepts, it prepares the draft instead.
                    fun replied() = signedDraft(open, replyEditor(open, entry.id, key, all, aliases), { it.reply }) {
                        ReplySignatureRecovery.prepare(open, entry.id, key, all, aliases, signature)
                    }
                    try {
                        replied()
                    } catch (failure: Exception) {
                        // Only failures ReplySignatureRecovery accepts are retried, once, after
                        // the original message's context has been fetched from its server again.
                        if (!ReplySignatureRecovery.allowed(failure)) throw failure
                        replyContext(open, entry, key)
                        replied()
                    }
                } else {
                    // Forward: the account's open draft is shelved first, so it is kept in Saved
                    // drafts as it is for a reply.
                    open.loadDraft(entry.id)?.let { open.shelveDraft(entry.id, it.getString("revision")) }
                    val prepared = open.prepareForward(key, "Fwd: ")
                    // Attachment ids of the forwarded message become draft attachments through
                    // draftFiles; no ids give an empty list.
                    val ids = prepared.optJSONArray("attachments")?.let { list -> List(list.length()) { list.getString(it) } }.orEmpty()
                    signedDraft(open, DraftEditor(
                        entry.id, null, "", "", "", prepared.getString("subject"), prepared.getString("body"),
                        attachments = draftFiles(open, entry.id, ids),
                    ).apply { dirty = true }, { it.forward })
                }
            }
            main.post {
                result.onSuccess {
                    draft = it
                    // The prepared draft is marked dirty, so it is saved shortly after it opens.
                    scheduleSave(it)
                }.onFailure { mailNotice = "The reply could not be prepared (${it.message})." }
                publish()
            }
        }
    }

    /** On the worker: the reply to [key] as a new draft; the account's open draft is kept in Saved drafts first. */
    private fun replyEditor(open: NativeMailCore.Session, account: String, key: JSONObject, all: Boolean, aliases: List<String>): DraftEditor {
        val reply = open.prepareReply(key, all, aliases)
        // The core must prepare the reply for the same account that the workspace entry names.
        check(reply.getString("account") == account)
        // A draft already open for the account is shelved, and the editor says so through its
        // signature notice.
        val displaced = open.loadDraft(account)?.also { open.shelveDraft(account, it.getString("revision")) }
        fun addresses(field: String) = reply.getJSONArray(field).let { list -> List(list.length()) { list.getString(it) } }.joinToString(", ")
        // To and Cc are the reply's address lists joined with commas; the body starts empty for
        // signedDraft to fill.
        return DraftEditor(account, null, addresses("to"), addresses("cc"), "", reply.getString("subject"), "", reply.getJSONObject("reply_context").toString()).apply {
            dirty = true
            if (displaced != null) signatureNotice = "The earlier prepared draft is kept in Saved drafts."
        }
    }

    /** On the worker: saves the message [key] names again from its server, for a reply the store could not prepare. */
    private fun replyContext(open: NativeMailCore.Session, entry: LocalAccount, key: JSONObject): JSONObject {
        val app = getApplication<Application>()
        // Gmail messages are fetched again through a Google grant, others through the inbox
        // credential, with a copy of the password for the call.
        return if (key.getString("provider") == "gmail") {
            withGmail(open, entry) { verification, token, scopes -> verification.gmailReplyContext(app, entry, key, token, scopes) }
        } else {
            vault.withInboxCredential(entry) { account, password ->
                open.beginVerification().use { it.fetchReplyContext(app, account, key, password.copyOf()) }
            }
        }
    }

    /** Adds picked files to the draft, up to 8 MiB in all. */
    fun attach(uris: List<Uri>) {
        val editor = draft ?: return
        saveDraft(editor) {
            val open = session ?: return@saveDraft
            worker.execute {
                val result = runCatching {
                    // Every file is read whole into memory before the size check.
                    val files = uris.map(::picked)
                    // The draft's attachments plus all new files must fit in 8 MiB together; e.g.
                    // 7 MiB attached plus a 2 MiB file refuses the whole pick and adds nothing.
                    if (editor.attachments.sumOf { it.bytes } + files.sumOf { it.third.size.toLong() } > DRAFT_ATTACHMENT_MAX_BYTES) {
                        error(DRAFT_ATTACHMENT_LIMIT_NOTICE)
                    }
                    // Each attachFile call names the revision the previous call returned, starting
                    // from the editor's.
                    var revision = editor.revision
                    val added = files.map { (name, type, content) ->
                        val id = UUID.randomUUID().toString()
                        val reply = open.attachFile(editor.account, revision, editor.json(), id, name, type, content)
                        revision = reply.getString("revision")
                        DraftAttachment(id, name, content.size.toLong())
                    }
                    // The last revision and the new attachments reach the editor only after every
                    // file was attached.
                    revision to added
                }
                main.post {
                    result.onSuccess { (revision, added) ->
                        editor.revision = revision
                        editor.workerRevision = revision
                        editor.attachments += added
                    }.onFailure { editor.saveStatus = it.message.orEmpty() }
                    publish()
                }
            }
        }
    }

    /** A picked file's name, media type and bytes. */
    private fun picked(uri: Uri): Triple<String, String, ByteArray> {
        val resolver = getApplication<Application>().contentResolver
        // The display name comes from the provider's metadata; without it, from the uri's last
        // path segment, or an empty name.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty()
        // Without a media type the file is sent as application/octet-stream.
        return Triple(name, resolver.getType(uri) ?: "application/octet-stream", resolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    /** Adds a picked image to the draft as an inline part [id], in the body as [body] and [html] place it. */
    fun attachInline(uri: Uri, id: String, body: String, html: String) {
        val editor = draft ?: return
        saveDraft(editor) {
            val open = session ?: return@saveDraft
            worker.execute {
                val result = runCatching {
                    val (name, type, content) = picked(uri)
                    // The same 8 MiB total applies to the one image.
                    if (editor.attachments.sumOf { it.bytes } + content.size > DRAFT_ATTACHMENT_MAX_BYTES) error(DRAFT_ATTACHMENT_LIMIT_NOTICE)
                    val file = JSONObject().put("id", id).put("name", name).put("media_type", type).put("bytes", content.size)
                    // The core normalizes the image before it is attached.
                    val files = open.normalizeInlineImages(JSONArray().put(file), content)
                    // Body and html come from the caller, with the image already placed; the html
                    // is sanitized by the core first.
                    val payload = editor.json().put("body", body).put("html", open.sanitizeComposeHtml(html))
                    open.attachFiles(editor.account, editor.revision, payload, files, content).getString("revision") to
                        DraftAttachment(id, name, content.size.toLong(), inline = true)
                }
                main.post {
                    result.onSuccess { (revision, added) ->
                        editor.revision = revision
                        editor.workerRevision = revision
                        // The editor takes the caller's body and html only after the core saved
                        // them.
                        editor.body = body
                        editor.html = html
                        editor.attachments += added
                    }.onFailure {
                        editor.saveStatus = if (it.message == DRAFT_ATTACHMENT_LIMIT_NOTICE) DRAFT_ATTACHMENT_LIMIT_NOTICE else "The image was not added (${it.message})."
                    }
                    publish()
                }
            }
        }
    }

    /** The account's default signature of one kind as the start of a new body, or "" when it has none. */
    private fun signed(account: String, kind: (SignatureDefaults) -> Int?): String {
        // An account not in the workspace, no default of this kind, or an index with no signature
        // all give an empty string.
        val config = workspace.accounts.firstOrNull { it.id == account }?.config ?: return ""
        val text = kind(config.defaults)?.let { config.signatures.getOrNull(it) }?.text ?: return ""
        val compact = MobileSignature.compactText(MobileSignature.fallbackText(text))
        // The signature follows two line breaks and a line reading "-- "; e.g. compact text
        // Regards gives two newlines, "-- ", a newline, then Regards.
        return if (compact.isEmpty()) "" else "\n\n-- \n$compact"
    }

    /**
     * On the worker: [editor], a new draft of an account with no open draft, with the account's default signature of one
     * kind before its body. A signature with html goes in formatted, its images saved with the draft as inline parts; when
     * that fails, [fallback] gives the draft, else the signature's text goes in.
     */
    private fun signedDraft(open: NativeMailCore.Session, editor: DraftEditor, kind: (SignatureDefaults) -> Int?, fallback: (() -> DraftEditor)? = null): DraftEditor {
        val config = workspace.accounts.firstOrNull { it.id == editor.account }?.config
        // The signature is picked by the account's default for this kind; no default, or no
        // signature at that index, leaves it null.
        val signature = config?.let { kind(it.defaults) }?.let { config.signatures.getOrNull(it) }
        try {
            // Only an html signature takes the formatted path; a plain one falls through to the
            // text signature at the end.
            val html = signature?.html
            if (html != null) {
                val prepared = MobileSignature.prepare(signature, open.sanitizeComposeHtml(html))
                // The formatted body is the separator, then the prepared signature, then the
                // editor's body.
                val rich = SpannableStringBuilder("\n\n-- \n").append(prepared.rich).append(editor.body)
                // The plain body drops U+FFFC object replacement characters that the rich text
                // carries.
                val body = rich.toString().replace("\uFFFC", "")
                val richHtml = RichComposeBody.fromSpanned(rich)
                // Each signature image arrives as base64 PNG and is decoded to bytes under its id.
                val images = prepared.images.map { (id, image) -> id to Base64.getDecoder().decode(image.pngBase64) }
                if (images.isNotEmpty()) {
                    // All image bytes are joined in order into one buffer, and each file entry
                    // carries its own byte count.
                    val content = images.fold(ByteArray(0)) { all, (_, bytes) -> all + bytes }
                    val files = JSONArray(images.map { (id, bytes) -> JSONObject().put("id", id).put("name", "signature.png").put("media_type", "image/png").put("bytes", bytes.size) })
                    val payload = editor.json().put("body", body).put("html", open.sanitizeComposeHtml(richHtml))
                    // The images are attached with no expected revision, as the first save of this
                    // new draft, and the revision the core returns becomes the editor's.
                    editor.revision = open.attachFiles(editor.account, null, payload, open.normalizeInlineImages(files, content), content).getString("revision")
                    editor.workerRevision = editor.revision
                    editor.attachments += images.map { (id, bytes) -> DraftAttachment(id, "signature.png", bytes.size.toLong(), inline = true) }
                }
                editor.body = body
                editor.html = richHtml
                return editor
            }
        } catch (failure: Exception) {
            // Failures ReplySignatureRecovery does not accept propagate; accepted ones use
            // fallback when one is given, else the text signature below.
            if (!ReplySignatureRecovery.allowed(failure)) throw failure
            if (fallback != null) return fallback()
        }
        // Plain path: the text from signed goes before the existing body.
        return editor.apply { body = signed(account, kind) + body }
    }

    /** Adds a text signature (index null) or replaces a plain one, and chooses where it is the default. */
    fun saveSignature(account: String, index: Int?, name: String, text: String, newMessage: Boolean, reply: Boolean, forward: Boolean) =
        changeWorkspace("Signature saved.") { it.withTextSignature(account, index, name, text, newMessage, reply, forward) }

    /**
     * Marks the signature at index as the default for the chosen kinds, through changeWorkspace.
     */
    fun signatureDefaults(account: String, index: Int, newMessage: Boolean, reply: Boolean, forward: Boolean) =
        changeWorkspace("Signature defaults saved.") { it.withSignatureDefaults(account, index, newMessage, reply, forward) }

    /**
     * Loads the saved workspace on the worker, applies change, saves it, then swaps the
     * main-thread copy; a failure keeps the shown workspace, and the notice speaks of a signature,
     * which is what both callers change.
     */
    private fun changeWorkspace(done: String, change: (Workspace) -> Workspace) {
        worker.execute {
            val next = runCatching { change(vault.load()).also(vault::save) }
            main.post {
                next.onSuccess {
                    workspace = it
                    notice = done
                }.onFailure { notice = "The signature was not saved (${it.message})." }
                publish()
            }
        }
    }

    /** Lists one mailbox's message templates. */
    fun readTemplates(account: String? = null) {
        val open = session ?: return
        // The account is the one given, else the one whose templates are shown, else the first.
        val id = account ?: templateAccount ?: workspace.accounts.firstOrNull()?.id ?: return
        worker.execute {
            val result = runCatching { templateRows(open, id) }
            main.post {
                result.onSuccess {
                    // The account is remembered only with a successful read, so later template
                    // edits go to it.
                    templateAccount = id
                    templateRows = it
                }.onFailure { notice = "Templates could not be read (${it.message})." }
                publish()
            }
        }
    }

    fun openTemplate(row: TemplateRow, show: (JSONObject) -> Unit) {
        val open = session ?: return
        val account = templateAccount ?: return
        worker.execute {
            // A failed read is dropped without a notice.
            val template = runCatching { open.template(account, row.id, row.revision) }.getOrNull()
            main.post { if (template != null) show(template) }
        }
    }

    /** Saves a new template (row null) or the one being edited; [saved] runs once it is saved. */
    fun saveTemplate(row: TemplateRow?, name: String, subject: String, body: String, saved: () -> Unit) = changeTemplates("saved", saved) { open, account ->
        val template = JSONObject().put("id", row?.id ?: JSONObject.NULL).put("name", name).put("subject", subject).put("body", body)
        open.saveTemplate(account, template, row?.revision)
    }

    fun removeTemplate(row: TemplateRow) = changeTemplates("removed") { open, account -> open.removeTemplate(account, row.id, row.revision) }

    /**
     * Runs change and then reads the list again in the same task, so the shown rows include the
     * change; changed runs only on success.
     */
    private fun changeTemplates(done: String, changed: () -> Unit = {}, change: (NativeMailCore.Session, String) -> Unit) {
        val open = session ?: return
        val account = templateAccount ?: return
        worker.execute {
            val result = runCatching {
                change(open, account)
                templateRows(open, account)
            }
            main.post {
                result.onSuccess {
                    changed()
                    templateRows = it
                    notice = "Template $done."
                }.onFailure { notice = "The template was not $done (${it.message})." }
                publish()
            }
        }
    }

    /** Opens the template chooser of the draft. */
    fun draftTemplates() {
        val open = session ?: return
        val editor = draft ?: return
        worker.execute {
            // A failed read opens an empty chooser rather than showing a notice.
            val rows = runCatching { templateRows(open, editor.account) }.getOrDefault(emptyList())
            main.post {
                editor.templates = DraftTemplates(rows)
                publish()
            }
        }
    }

    fun closeTemplates() {
        draft?.templates = null
        publish()
    }

    /** Chooses a template for the draft and reads the fields it asks for. */
    fun reviewTemplate(row: TemplateRow) {
        val open = session ?: return
        val editor = draft ?: return
        val templates = editor.templates ?: return
        worker.execute {
            val fields = runCatching { open.templateFields(editor.account, row.id, row.revision) }
            main.post {
                fields.onSuccess { list ->
                    editor.templates = DraftTemplates(templates.rows, TemplateReview(row, List(list.length()) { list.getString(it) }, 1))
                }.onFailure { mailNotice = "The template could not be read (${it.message})." }
                publish()
            }
        }
    }

    /** Renders the chosen template with the field values for a preview. */
    fun previewTemplate(values: Map<String, String>) {
        val open = session ?: return
        val editor = draft ?: return
        val templates = editor.templates ?: return
        val review = templates.review ?: return
        worker.execute {
            // The field values go to the core as one JSON object keyed by field name.
            val result = runCatching { open.renderTemplate(editor.account, review.row.id, review.row.revision, JSONObject(values)) }
            main.post {
                val rendered = result.getOrNull()
                // Each successful render makes a new review with the version raised by one and the
                // rendered subject and body; a failed render keeps the old review and reports in
                // the save status.
                editor.templates = DraftTemplates(
                    templates.rows,
                    if (rendered == null) review else TemplateReview(
                        review.row, review.fields, review.version + 1, rendered.optString("subject"), rendered.optString("body"),
                        values = JSONObject(values).toString(), rendered = rendered.optString("body"),
                    ),
                )
                if (rendered == null) editor.saveStatus = "The template could not be filled in (${result.exceptionOrNull()?.message})."
                publish()
            }
        }
    }

    /** Puts the previewed template into the draft: its subject when the draft has none, its text above the body. */
    fun insertTemplate() {
        val editor = draft ?: return
        val review = editor.templates?.review ?: return
        val body = review.body ?: return
        // The template's subject is used only when the draft's subject is blank.
        if (editor.subject.isBlank()) editor.subject = review.subject.orEmpty()
        // The template text goes above the existing body; e.g. body Hello and template Thanks give
        // Thanks, a newline, then Hello.
        editor.body = if (editor.body.isBlank()) body else body + "\n" + editor.body
        // html is cleared, so the draft continues as plain text; draftChanged then marks it dirty
        // and schedules a save.
        editor.html = null
        editor.templates = null
        editor.bodyReplacementVersion += 1
        draftChanged(editor)
    }

    /** Appends an address picked from the device's contacts to the To field. */
    fun addRecipient(address: String) {
        val editor = draft ?: return
        // Surrounding spaces and trailing commas are trimmed before joining; e.g. To of "a@x, "
        // plus b@y gives "a@x, b@y", and an empty To gives just b@y.
        editor.to = listOf(editor.to.trim().trimEnd(','), address).filter { it.isNotEmpty() }.joinToString(", ")
        editor.addressReplacementVersion += 1
        draftChanged(editor)
    }

    /** Offers saved addresses that match what is typed last in a recipient field. */
    fun suggestRecipients(field: String, value: String) {
        val open = session ?: return
        val editor = draft ?: return
        // Only the text after the last comma is looked up; e.g. "a@x, bo" looks up bo.
        val query = value.substringAfterLast(',').trim()
        // An empty query clears the suggestions without publishing; the next publish shows that.
        if (query.isEmpty()) {
            editor.recipientChoices = null
            return
        }
        worker.execute {
            // A failed lookup changes nothing.
            val rows = runCatching { open.recipientSuggestions(editor.account, query) }.getOrNull() ?: return@execute
            main.post {
                editor.recipientChoices = RecipientChoices(field, query, (0 until rows.length()).map { rows.getJSONObject(it) }.map {
                    RecipientChoice(it.getString("email"), it.optString("name"))
                })
                publish()
            }
        }
    }

    /**
     * On the worker: opens the mail store with the key MailDatabaseKey loads or creates, registers
     * each saved account, applies appearance, template and calendar steps still owed, then posts
     * readiness and starts the first reads.
     */
    private fun openStore() {
        val opened = try {
            val keys = MailDatabaseKey(getApplication())
            val key = keys.loadOrCreate()
            try {
                BackgroundInboxSync.openForeground(keys.directory, key)
            } finally {
                // The key bytes are zeroed in finally, whether the open succeeded or failed.
                key.fill(0)
            }
        } catch (failure: Exception) {
            // A failure leaves session null and busy off; enter does not retry, since ready stays
            // false.
            main.post {
                busy = false
                notice = "Saved mail could not be opened (${failure.message}). Close the app and try again."
                publish()
            }
            return
        }
        // Main-thread calls may see the session from here on, but their worker tasks queue behind
        // the rest of openStore.
        session = opened
        val stored = vault.load()
        // registered holds the ids whose register call succeeded; only those take part in template
        // recovery.
        val registered = stored.accounts.mapNotNull { entry ->
            entry.id.takeIf { runCatching { opened.register(entry) }.isSuccess }
        }.toSet()
        // Owed appearance imports are applied first, then owed template or workspace imports, each
        // on the workspace the previous step returned.
        var loaded = AppearanceImportRecovery.recover(vault, stored, AppearancePreferenceStore(getApplication()))
        loaded = TemplateImportRecovery.recover(opened, loaded, registered, vault::admitReviewed, vault::saveReviewed, vault::load)
        val calendar = CalendarSetup.recover(opened, CalendarCredentialVault(getApplication()))
        AttachmentOpening.prune(getApplication())
        main.post {
            calendarRecovery = calendar
            workspace = loaded
            ready = true
            busy = false
            notice = ""
            publish()
            refreshInbox()
            refreshCalendars()
            // A notification tapped before the store was ready is handled now.
            notificationTarget?.let(::openNotification)
            // Rows already authorized in the outbox may be sent now that the app holds the
            // session.
            deliverWhenDue()
        }
    }

    /** Opens the message a notification names, or applies its Archive or Mark read, once saved mail is open. */
    fun openNotification(target: MailNotificationTarget) {
        // The target is kept while the store is not open or not ready, and openStore replays it;
        // otherwise it is cleared and handled now.
        notificationTarget = target.takeIf { session == null || !ready }
        if (notificationTarget != null) return
        // Archive and mark-read targets run changeFromNotification instead of opening the message.
        if (target.change != null) return changeFromNotification(target, session!!)
        openMessage(target.key)
        // The empty worker task queues after openMessage's task, so the reply starts after the
        // reader is set, and only if the reader still shows this message.
        if (target.reply) worker.execute {
            main.post { if (reader?.matchesDisplayKey(target.key) == true) reply(all = false) }
        }
    }

    /** Reads the replies saved from notifications, each beside its outbox row once it has one. */
    fun refreshNotificationReplies() {
        // refreshOutbox's task is queued first, so its new outbox rows are on the main thread
        // before this task's result pairs each reply with them.
        refreshOutbox()
        worker.execute {
            val result = runCatching { replyStore.saved().map { NotificationReplyView(it, null) } }
            main.post {
                result.onSuccess { notificationReplies = NotificationReplyView.forDisplay(it, outbox) }
                    .onFailure { notificationReplyNotice = "Saved replies could not be read (${it.message})." }
                publish()
            }
        }
    }

    /**
     * Queues a saved notification reply in the outbox, where the background job sends it after the
     * undo window. [unavailable] runs on the main thread when the original message must be restored
     * first.
     */
    fun sendNotificationReply(ticket: NotificationReplyStore.Ticket, current: () -> Boolean, unavailable: (LocalAccount) -> Unit) {
        val open = session ?: return
        // The ticket's key names the account; a ticket of an account no longer here is left alone.
        val entry = workspace.accounts.firstOrNull { it.id == JSONObject(ticket.key).getString("account") } ?: return
        val app = getApplication<Application>()
        worker.execute {
            val result = runCatching {
                // commit hands the saved reply to the outbox; its callback authorizes the queued
                // row for the background job and reconciles delivery.
                NotificationReplyQueue.commit(replyStore, open, vault, entry, ticket.id, { account, queued ->
                    BackgroundOutboxStore(app).authorize(account, queued.receipt!!.row!!, queued.id)
                    BackgroundOutboxDelivery.reconcile(app)
                }, current)
            }
            main.post {
                notificationReplyNotice = result.fold(
                    { "Reply queued in the outbox." },
                    { "The reply was not queued (${it.message}). It stays saved on this device." },
                )
                // NotificationReplyContextUnavailable means the original message must be restored
                // first, so unavailable gets the account to do that.
                if (result.exceptionOrNull() is NotificationReplyContextUnavailable) unavailable(entry)
                refreshNotificationReplies()
            }
        }
    }

    /** Asks the outbox whether a reply that was being handed over reached it. */
    fun recoverNotificationReply(ticket: NotificationReplyStore.Ticket, current: () -> Boolean) {
        val open = session ?: return
        val entry = workspace.accounts.firstOrNull { it.id == JSONObject(ticket.key).getString("account") } ?: return
        worker.execute {
            val result = runCatching { NotificationReplyQueue.recover(replyStore, open, vault, entry, ticket.id, current) }
            main.post {
                // A committed receipt means the reply reached the outbox; any other outcome says
                // it did not.
                notificationReplyNotice = result.fold(
                    { if (it.receipt?.committed == true) "The reply is in the outbox." else "The reply did not reach the outbox." },
                    { "The reply status could not be checked (${it.message})." },
                )
                refreshNotificationReplies()
            }
        }
    }

    /** Archives a message or marks it read on its server (Gmail through its Gmail action), then clears the account's alert. */
    private fun changeFromNotification(target: MailNotificationTarget, open: NativeMailCore.Session) {
        val key = JSONObject(target.key)
        val entry = workspace.accounts.firstOrNull { it.id == key.getString("account") } ?: return
        val request = target.request ?: return
        val app = getApplication<Application>()
        worker.execute {
            val done = try {
                if (key.getString("provider") == "gmail") {
                    // Gmail: the action is prepared with the thread and history from the saved
                    // action state, then carried out through a Google grant on a bare reader for
                    // the key.
                    gmailItem(open, target.key).run { open.prepareGmailAction(key, getString("thread_id"), getString("history_id"), request, target.change!!) }
                    val reader = MessageReader(target.key, "", "", null, null, false, "")
                    google(entry, GoogleReaderAction(reader, open.gmailActionSnapshot(key), request), null)
                    // Any state but confirmed for this request fails with the text gmailOutcome
                    // gives, so the account's alert is not cleared.
                    check(gmailActionRows(open.gmailActionSnapshot(key)).first { it.getString("request") == request }.getString("state") == "confirmed") {
                        gmailOutcome(open.gmailActionSnapshot(key), request)
                    }
                } else open.beginVerification().use {
                    if (target.change == "archive") {
                        // Tapping Archive on the notification is the review of the move it prepares.
                        if (open.prepareMove(request, key, "archive").optString("state") == "review") open.reviewMove(entry.id, request, true)
                        // The move is then carried out on the server with the account's
                        // credentials.
                        it.executeMove(app, vault, entry, request, false)
                    } else {
                        // Mark read is recorded as the seen flag set to true, then sent.
                        open.prepareFlag(request, key, "seen", true)
                        it.executeFlag(app, vault, entry, request, false)
                    }
                }
                // All of the account's alerts are cancelled only after the change succeeded.
                MailNotifications.cancelAccount(app, entry.id)
                if (target.change == "archive") "Archived from the notification." else "Marked read from the notification."
            } catch (failure: Exception) {
                "The notification action did not finish (${failure.message})."
            }
            main.post {
                // Success or failure, the text becomes the notice and the inbox is read again.
                notice = done
                publish()
                refreshInbox()
            }
        }
    }

    /** Saves one mailbox's new-mail alert choices in the account vault. */
    fun setNotificationSettings(id: String, settings: MailNotificationSettings) {
        worker.execute {
            // Loads, changes and saves the workspace on the worker; a failure keeps the shown
            // workspace and sets a notice.
            val saved = try {
                vault.load().withNotificationSettings(id, settings).also(vault::save)
            } catch (failure: Exception) {
                main.post {
                    notice = "The alert settings were not saved (${failure.message})."
                    publish()
                }
                return@execute
            }
            main.post {
                workspace = saved
                notice = ""
                publish()
            }
        }
    }

    /** Shows saved mail by read state, category and mailbox (null for all); read and category are remembered. */
    fun filterInbox(read: String, category: String, account: String?) {
        // Read and category are persisted; the account filter lasts only as long as this model.
        filters.save(read, category)
        mailReadFilter = read
        mailCategoryFilter = category
        mailAccountFilter = account
        refreshInbox()
    }

    /** Reads the newest page of saved mail, or with older the page after the rows shown, and each account's sync status. */
    fun refreshInbox(older: Boolean = false) {
        val open = session ?: return
        // Paging needs a cursor: with older set and no next page, nothing is read.
        val cursor = if (older) nextMail ?: return else null
        val read = mailReadFilter
        val category = mailCategoryFilter
        val account = mailAccountFilter
        // Filters and query are captured now, so the page matches the choices made when the call
        // was made.
        val query = searchQuery
        worker.execute {
            try {
                // A non-empty query searches saved mail with the same filters; an empty one lists
                // the inbox.
                val page = if (query.isEmpty()) open.inbox(cursor, read, category, account) else open.search(query, read, category, account, cursor)
                val rows = headerRows(page)
                // The sync status of every account is read with each page and keyed by account id.
                val statuses = open.inboxSyncStatus()
                val status = (0 until statuses.length())
                    .map { InboxStatus.read(statuses.getJSONObject(it)) }
                    .associateBy { it.account }
                main.post {
                    // An older page is appended to the rows shown; a new read replaces them.
                    mailRows = if (older) mailRows + rows else rows
                    // Selected keys that are no longer shown are dropped.
                    selectedMail = selectedMail.filterTo(mutableSetOf()) { key -> mailRows.any { it.key == key } }
                    inboxStatus = status
                    nextMail = page.optJSONObject("next")
                    mailReady = true
                    // The empty-state text depends on whether a search is active.
                    mailNotice = if (mailRows.isNotEmpty()) "" else if (query.isEmpty()) "No saved messages here yet." else "No saved messages match."
                    publish()
                }
            } catch (failure: Exception) {
                main.post {
                    mailNotice = "Saved mail could not be read (${failure.message})."
                    publish()
                }
            }
        }
    }

    /** Checks every mailbox on the servers now; progress gets "Checking n of m" texts on the main thread. */
    fun checkMail(progress: (String) -> Unit) {
        val open = session ?: return
        // One check at a time; a second call while one runs is ignored.
        if (foregroundCheck != null) return
        val app = getApplication<Application>()
        // The check continues only while the model has not been cleared.
        val check = ForegroundInboxCheck(
            app, open, vault, GooglePlayMailAuthorization(app), AttachmentNetworkPolicy(app), { !cleared },
        )
        val accounts = workspace.accounts
        foregroundCheck = check
        publish()
        // Runs on its own thread, so the worker stays free for the inbox reads that the check's
        // callbacks post while headers arrive.
        Thread {
            val result = check.run(
                accounts,
                headersCommitted = { main.post(::refreshInbox) },
                progress = { done, total -> main.post { progress("Checking $done of $total") } },
            )
            main.post {
                // foregroundCheck is cleared on the main thread when the check ends, and the
                // progress text is reset to empty.
                foregroundCheck = null
                progress("")
                notice = result.summary
                publish()
                refreshInbox()
            }
        }.start()
    }

    fun stopMailCheck() {
        foregroundCheck?.cancel()
    }

    /**
     * Adds an IMAP account from the settings form with its password, then checks both servers and
     * reads its folders. The account is kept even when a check fails, so its setup can continue.
     */
    fun addImapAccount(settings: ManualImapSettings, password: String) {
        val open = session ?: return
        busy = true
        notice = "Adding the account…"
        publish()
        worker.execute {
            val added = try {
                // The account is added to the saved workspace and its password stored there first,
                // so the account stays even when the checks below fail.
                val (imported, id) = importAccount(settings.account())
                val next = imported.withImapPassword(id, password)
                vault.save(next)
                next
            } catch (failure: Exception) {
                notAdded(failure)
                return@execute
            }
            // The workspace's last account is taken as the one just added.
            verifyAccount(open, added, added.accounts.last(), "Added")
        }
    }

    /** On the worker: [account] added to the saved workspace, with its new id; a mailbox already here is refused. */
    private fun importAccount(account: Account): Pair<Workspace, String> {
        // A one-account manifest with index 0 selected goes through the same import as transfer
        // files.
        val result = vault.load().importSelected(Manifest(1, listOf(account)), setOf(0))
        // An address already on the device shows up as skipped and is refused with this message.
        check(result.skippedEmails.isEmpty()) { "This mailbox is already on this device." }
        // Exactly one new id is expected back; single throws otherwise.
        return result.workspace to result.addedIds.single()
    }

    private fun notAdded(failure: Exception) = main.post {
        busy = false
        notice = "The account was not added: ${failure.message}"
        publish()
    }

    /** Enters or replaces an IMAP account's password, then checks both servers again. */
    fun setImapPassword(id: String, password: String) {
        val open = session ?: return
        busy = true
        publish()
        worker.execute {
            val next = try {
                // The password is saved before verification, so it stays even when the servers
                // refuse it.
                vault.load().withImapPassword(id, password).also(vault::save)
            } catch (failure: Exception) {
                main.post {
                    busy = false
                    notice = "The password was not saved: ${failure.message}"
                    publish()
                }
                return@execute
            }
            verifyAccount(open, next, next.accounts.first { it.id == id }, "Saved the password for")
        }
    }

    /** On the worker: registers the saved account, checks its servers and folders, then publishes the outcome. */
    private fun verifyAccount(open: NativeMailCore.Session, saved: Workspace, entry: LocalAccount, done: String) {
        // Register, incoming and outgoing checks, then folder discovery; the first failure stops
        // the rest and its message becomes the outcome.
        val failure = try {
            open.register(entry)
            vault.withSendingCredential(entry) { account, secret ->
                open.beginVerification().use {
                    // Each call gets its own copy of the secret.
                    it.verify(getApplication(), account.id, secret.copyOf())
                    it.verifyOutgoing(getApplication(), account.id, secret.copyOf())
                }
            }
            open.beginVerification().use { it.discoverFolders(getApplication(), vault, entry) }
            null
        } catch (failure: Exception) {
            failure.message
        }
        main.post {
            // The saved workspace is shown either way; only the verified sets differ.
            workspace = saved
            busy = false
            if (failure == null) {
                notice = "$done ${entry.config.email}. Incoming and outgoing mail are verified."
                incomingVerified = incomingVerified + entry.id
                outgoingVerified = outgoingVerified + entry.id
            } else {
                notice = "$done ${entry.config.email}, but it could not be verified ($failure)."
                // A failed check removes the account from both verified sets, even if it passed
                // before.
                incomingVerified = incomingVerified - entry.id
                outgoingVerified = outgoingVerified - entry.id
            }
            publish()
        }
    }

    /** Saves a Gmail account for [email], then hands it to [signIn] to get Google's access to its mail. */
    fun addGmailAccount(email: String, signIn: (LocalAccount) -> Unit) {
        session ?: return
        busy = true
        notice = "Adding the account…"
        publish()
        worker.execute {
            val added = try {
                val address = email.trim()
                // The address serves twice, with a Gmail connection and otherwise empty settings.
                val account = Account(address, address, Connection.Gmail(), emptyList(), FolderMapping(), emptyList(), SignatureDefaults())
                // validate runs before anything is saved, so an unusable address adds nothing.
                account.validate()
                importAccount(account).also { vault.save(it.first) }
            } catch (failure: Exception) {
                notAdded(failure)
                return@execute
            }
            main.post {
                workspace = added.first
                busy = false
                notice = ""
                publish()
                // signIn gets the saved entry after the workspace has been updated.
                signIn(added.first.accounts.first { it.id == added.second })
            }
        }
    }

    /** Shows a Gmail sign-in's progress; one that ends without connecting leaves its message as the notice. */
    fun googleSignInChanged(view: GoogleSignInView) {
        // Only an active sign-in is kept for display.
        googleSignIn = view.takeIf { it.active }
        // A sign-in that ended without reaching FINISHED leaves its message as the notice.
        if (!view.active && view.phase != GoogleMailAuthorizationStatus.FINISHED) notice = view.message
        publish()
    }

    /** With Google's access to a Gmail account: registers it, reads its profile and syncs its inbox, then [done]. */
    fun connectGmail(access: GoogleMailAccess, done: () -> Unit) {
        // Without a session, done still runs so the caller's flow ends.
        val open = session ?: return done()
        val entry = access.account
        worker.execute {
            val failure = try {
                // The account is registered before the grant is used; profile and first sync each
                // get their own copy of the token.
                open.register(entry)
                access.useToken { token, scopes ->
                    open.beginVerification().use {
                        it.gmailProfile(getApplication(), entry, token.copyOf(), scopes)
                        it.gmailSync(getApplication(), entry, token.copyOf(), scopes)
                    }
                }
                null
            } catch (failure: Exception) {
                failure.message
            }
            main.post {
                if (failure == null) {
                    // googleVerified records the outcome; the inbox is read again either way
                    // before done runs.
                    googleVerified = googleVerified + entry.id
                    notice = "Connected ${entry.config.email}. Its inbox is on this device."
                } else {
                    googleVerified = googleVerified - entry.id
                    notice = "${entry.config.email} could not be read from Gmail ($failure)."
                }
                publish()
                refreshInbox()
                done()
            }
        }
    }

    /** Reads an IMAP account's folders from its server, then the folders it files into. */
    fun openFolders(id: String) {
        val open = session ?: return
        val entry = workspace.accounts.firstOrNull { it.id == id } ?: return
        busy = true
        publish()
        worker.execute {
            val result = runCatching {
                // The server's folders are discovered first, then the core's folder settings are
                // read, in one task.
                open.beginVerification().use { it.discoverFolders(getApplication(), vault, entry) }
                folderChoice(open.folderSettings(id))
            }
            main.post {
                busy = false
                result.onSuccess { folderChoice = it }
                    .onFailure { notice = "The folders of ${entry.config.email} could not be read (${it.message})." }
                publish()
            }
        }
    }

    /** Files the account's sent copies (role "sent") or its archive, trash or junk moves into [folder]; null for none. */
    fun chooseFolder(role: String, folder: String?) {
        val open = session ?: return
        val choice = folderChoice ?: return
        busy = true
        // checkingSentFolder marks a Sent change while it runs.
        checkingSentFolder = role == "sent"
        publish()
        worker.execute {
            val result = runCatching {
                // The core is told first, naming the revision the choice was read at; the vault
                // copy changes only after the core accepted.
                val reply = if (role == "sent") {
                    open.setSentFolder(choice.account, folder, choice.revision)
                } else {
                    open.setActionFolder(choice.account, role, folder, choice.revision)
                }
                val saved = vault.load().let {
                    if (role == "sent") it.withSentFolder(choice.account, folder) else it.withActionFolder(choice.account, role, folder)
                }
                vault.save(saved)
                // The reply holds the refreshed folder settings, shown as the new choice.
                saved to folderChoice(reply)
            }
            main.post {
                busy = false
                checkingSentFolder = false
                result.onSuccess { (saved, next) ->
                    workspace = saved
                    folderChoice = next
                }.onFailure { notice = "The folder was not changed (${it.message})." }
                publish()
            }
        }
    }

    private fun folderChoice(value: JSONObject): FolderChoice {
        // Parses the core's folder settings; a null sent means no Sent folder is set.
        val folders = value.getJSONArray("folders")
        return FolderChoice(
            value.getString("account"),
            value.getString("revision"),
            (0 until folders.length()).map { folders.getJSONObject(it) }.map { FolderOption(it.getString("name"), it.getBoolean("selectable")) },
            if (value.isNull("sent")) null else value.getString("sent"),
            value.getString("status"),
            value.getBoolean("verified"),
        )
    }

    /**
     * Removes an account once the core agrees: its reply tickets go with the vault entry, then what
     * the core, the notifications and the send queue keep for it.
     */
    fun removeAccount(id: String) {
        val open = session ?: return
        val app = getApplication<Application>()
        busy = true
        publish()
        worker.execute {
            val result = runCatching {
                // The steps run in order: once the core's checkRemoval allows it, the vault entry
                // and reply tickets are revoked; then the core data, alerts and send-queue
                // authority go, and the marked workspace is finished and saved.
                val expected = vault.load()
                val email = expected.accounts.first { it.id == id }.config.email
                val marked = vault.revokeForRemoval(expected, id, NotificationReplyStore(app)) { open.checkRemoval(id) }.value
                open.removeAfterCredentials(id)
                MailNotifications.cancelAccount(app, id)
                BackgroundOutboxStore(app).removeAccount(id)
                val finished = marked.finishRemovals()
                vault.saveReviewed(marked, finished)
                finished to email
            }
            main.post {
                busy = false
                result.onSuccess { (finished, email) ->
                    workspace = finished
                    // Views that pointed at the removed account are reset.
                    if (folderChoice?.account == id) folderChoice = null
                    if (mailAccountFilter == id) mailAccountFilter = null
                    notice = "Removed $email from this device."
                    refreshInbox()
                }.onFailure { notice = "The account was not removed (${it.message})." }
                publish()
            }
        }
    }

    /** Reads the offline cache of [account] (the first account when null) and each Gmail account's cache status. */
    fun loadStorage(account: String?) {
        val open = session ?: return
        // Null takes the first account; an id not in the workspace reads nothing.
        val entry = workspace.accounts.firstOrNull { account == null || it.id == account } ?: return
        worker.execute {
            val result = runCatching {
                val statuses = open.gmailCacheStatus()
                // Gmail cache status is keyed by account id, whichever account's settings are
                // shown.
                val gmail = (0 until statuses.length()).map { statuses.getJSONObject(it) }.associate {
                    it.getString("account") to GmailCacheView.fromNative(it.getString("email"), it)
                }
                CacheSettings(entry, open.cacheSettings(entry.id)) to gmail
            }
            main.post {
                result.onSuccess { (settings, gmail) ->
                    cacheSettings = settings
                    gmailCache = gmail
                }.onFailure { notice = "Storage use could not be read (${it.message})." }
                publish()
            }
        }
    }

    /** Sets the offline cache quota of the account shown, 1 MiB to 100 GiB. */
    fun setCacheQuota(quota: Long) {
        val open = session ?: return
        val shown = cacheSettings ?: return
        worker.execute {
            val result = runCatching {
                // The quota is set and the settings read back, so the view shows what the core now
                // holds.
                open.setCacheQuota(shown.entry.id, quota)
                CacheSettings(shown.entry, open.cacheSettings(shown.entry.id))
            }
            main.post {
                result.onSuccess { cacheSettings = it }.onFailure { notice = "The cache quota was not changed (${it.message})." }
                publish()
            }
        }
    }

    /** Opens a saved message in the reader; the conversation state stays when the same message reopens. */
    fun openMessage(key: String) {
        val open = session ?: return
        worker.execute {
            val opened = try {
                val message = open.cachedMessage(JSONObject(key))
                // plain and html are each null when the saved message lacks them.
                val plain = if (message.isNull("plain")) null else message.getString("plain")
                val html = if (message.isNull("html")) null else message.getString("html")
                // Without a saved body the reader carries a notice saying so; loadBody fetches the
                // body.
                val offline = message.optBoolean("offline_available")
                MessageReader(
                    key,
                    message.optString("subject"),
                    message.optString("from"),
                    plain,
                    html,
                    offline,
                    if (offline) "" else "The message body is not saved on this device yet.",
                    message.optJSONArray("files")?.let { files ->
                        (0 until files.length()).map { files.getJSONObject(it) }.map { file ->
                            IncomingFile(
                                file.getString("name"),
                                file.getString("media_type"),
                                file.getLong("bytes"),
                                file.getBoolean("inline"),
                                file.getBoolean("cached"),
                                file.getJSONArray("section"),
                            )
                        }
                    },
                ).apply {
                    // Extras are read on the worker with the message: recipients, the local AI
                    // source (null when it fails) and priority, whose failure only sets a notice.
                    recipientHeaders = ReaderRecipients.read(message)
                    aiSource = runCatching { LocalAiReaderSource.read(open.readLocalAiMessageSource(JSONObject(key)), key) }.getOrNull()
                    try {
                        priorityContext = open.priorityContext(JSONObject(key))
                    } catch (failure: Exception) {
                        priorityNotice = "Priority could not be read (${failure.message})."
                    }
                }
            } catch (failure: Exception) {
                // A failure leaves the previous reader in place.
                main.post {
                    mailNotice = "The message could not be opened (${failure.message})."
                    publish()
                }
                return@execute
            }
            // IMAP messages get flag and move states, others the Gmail action snapshot; a failed
            // read leaves each null.
            val imap = JSONObject(key).optString("provider") == "imap"
            val flags = if (imap) runCatching { open.flagDisplay(JSONObject(key)) }.getOrNull() else null
            val moves = if (imap) runCatching { open.messageMoves(JSONObject(key)) }.getOrNull() else null
            val gmail = if (imap) null else runCatching { open.gmailActionSnapshot(JSONObject(key)) }.getOrNull()
            main.post {
                val previous = reader
                // Reopening the same key keeps the previous reader's conversation state through
                // withConversationFrom; another key starts fresh.
                reader = if (previous != null && previous.key == key) opened.withConversationFrom(previous) else opened
                if (imap) reader?.let { it.flagDisplay = flags; it.moves = moves } else reader?.gmailActions = gmail
                publish()
                // Each open then tries to read a saved calendar invitation.
                previewInvitation()
            }
        }
    }

    fun closeMessage() {
        reader = null
        publish()
    }

    /** Downloads the open message's body from its IMAP server, then shows it. */
    fun loadBody() {
        val open = session ?: return
        val current = reader ?: return
        val entry = workspace.accounts.firstOrNull { it.id == JSONObject(current.key).getString("account") } ?: return
        // Set before the download, so the attempt is recorded even if it fails.
        current.bodyLoadAttempted = true
        worker.execute {
            try {
                // Gmail bodies come through a Google grant, IMAP bodies through the inbox
                // credential.
                if (JSONObject(current.key).getString("provider") == "gmail") {
                    withGmail(open, entry) { verification, token, scopes ->
                        verification.gmailBody(getApplication(), entry, JSONObject(current.key), token, scopes)
                    }
                } else {
                    vault.withInboxCredential(entry) { account, password ->
                        open.beginInboxRead(account.id).use {
                            it.fetchMessage(getApplication(), JSONObject(current.key), password.copyOf(), true)
                        }
                    }
                }
                // On success the message opens again, now from the saved body.
                main.post { openMessage(current.key) }
            } catch (failure: Exception) {
                main.post {
                    mailNotice = "The message body could not be downloaded (${failure.message})."
                    publish()
                }
            }
        }
    }

    /** Reads the open message's saved calendar part into its invitation card. */
    fun previewInvitation() {
        val open = session ?: return
        val current = reader ?: return
        // The first attachment that is a calendar file and already saved is read; with none,
        // nothing happens.
        val file = current.files?.firstOrNull { calendarAttachment(it.name, it.mediaType) && it.cached } ?: return
        val part = JSONObject().put("kind", "imap").put("section", file.section)
        // Each call takes a new attempt number, and a result whose number was overtaken is
        // dropped; e.g. attempt 2 posting after attempt 3 started changes nothing.
        val attempt = ++current.invitationAttempt
        worker.execute {
            val preview = runCatching { open.cachedInvitationPreview(JSONObject(current.key), part) }
            main.post {
                if (current.invitationAttempt != attempt) return@post
                // The part is remembered even when the preview fails, for respondInvitation.
                current.invitationPart = part
                preview.onSuccess { current.invitationPreview = it }
                    .onFailure { current.invitationNotice = "The calendar attachment could not be read (${it.message})." }
                publish()
            }
        }
    }

    /** Prepares an answer to one event of the open invitation, for review before it is queued. */
    fun respondInvitation(event: Int, choice: String) {
        val open = session ?: return
        val current = reader ?: return
        val part = current.invitationPart ?: return
        // Each prepared answer gets a new request id.
        val request = java.util.UUID.randomUUID().toString()
        worker.execute {
            val review = runCatching {
                InvitationResponseReview(current.key, event, choice, request, open.prepareInvitationResponse(JSONObject(current.key), part, event, request))
            }
            main.post {
                // The prepared answer waits in the reader for review; answerInvitation sends or
                // closes it.
                review.onSuccess { current.invitationResponse = it }
                    .onFailure { current.invitationNotice = "This invitation cannot be answered from here (${it.message})." }
                publish()
            }
        }
    }

    /** Queues the reviewed answer for the outbox, or closes the review without sending. */
    fun answerInvitation(send: Boolean) {
        val open = session ?: return
        val current = reader ?: return
        val review = current.invitationResponse ?: return
        val part = current.invitationPart ?: return
        // attempted is set and published before the worker runs.
        review.attempted = true
        publish()
        val accounts = workspace.accounts
        worker.execute {
            val queued = runCatching {
                if (!send) {
                    // Not sending closes the response in the core and queues nothing.
                    open.closeInvitationResponse(review.handle)
                    null
                } else {
                    // Approval puts the answer in the outbox, and the row is authorized for the
                    // background job under the account the core names.
                    open.approveInvitationResponse(review.handle, review.choice).let {
                        val entry = accounts.first { entry -> entry.id == it.getString("account") }
                        BackgroundOutboxStore(getApplication()).authorize(entry, it.getLong("row"), it.getString("request"))
                        BackgroundOutboxDelivery.reconcile(getApplication())
                        InvitationQueuedResponse(review.key, review.event, review.choice, it.getString("account"), it.getString("request"), it.getString("title")) to it.getString("status")
                    }
                }
            }
            main.post {
                current.invitationResponse = null
                queued.onSuccess { answer ->
                    current.invitationNotice = answer?.let { (response, status) ->
                        current.invitationResponses[invitationResponseKey(part, response.event)] = response
                        invitationDelivery(status)
                    } ?: "No response was sent."
                }.onFailure { current.invitationNotice = "The response was not queued (${it.message})." }
                publish()
                // Delivery is tried in the foreground after either outcome.
                deliverWhenDue()
            }
        }
    }

    /** Posts a calendar notice (and ends busy) on the main thread. */
    private fun calendarNotice(text: String) = main.post {
        // Calendar notices also end busy and, when an agenda is shown, become its notice.
        busy = false
        notice = text
        agenda = agenda?.copy(notice = text)
        publish()
    }

    /**
     * Connects a CalDAV account: saves the password as a pending credential, lists the server's
     * calendars, and lets [choose] pick the ones to show (null cancels and cleans the setup up).
     */
    fun connectCalendar(
        endpoint: String,
        username: String,
        password: String,
        label: String,
        choose: (List<CalendarChoice>, (Set<String>?) -> Unit) -> Unit,
    ) {
        val open = session ?: return
        busy = true
        notice = "Looking for calendars…"
        publish()
        worker.execute {
            // flow collects the setup, connection key and discovery operation as they are made, so
            // cleanup can undo whatever exists when a step fails.
            val flow = CalendarSetupFlow()
            val choices = try {
                val setup = CalendarSetup(open, calendarVault).also { flow.owner = it }
                val key = setup.begin(java.util.UUID.randomUUID().toString(), endpoint.trim(), username.trim(), label.trim())
                flow.key = key
                // The password is stored as a pending credential before discovery uses it.
                setup.savePendingCredential(key, password.toByteArray())
                val found = setup.beginDiscovery().use {
                    flow.operation = it
                    it.discoverCalendar(getApplication(), calendarVault, key)
                }.getJSONArray("calendars")
                List(found.length()) { found.getJSONObject(it) }
                    .map { CalendarChoice(it.getString("href"), it.getString("name"), it.getBoolean("selectable")) }
            } catch (failure: Exception) {
                // A failure before the choice undoes what flow holds and ends busy with a notice.
                flow.cleanup()
                calendarNotice("The calendar account was not connected (${failure.message}).")
                return@execute
            }
            main.post {
                // choose runs on the main thread; its answer is handled back on the worker.
                choose(choices) { selected ->
                    worker.execute {
                        val failure = try {
                            // Null cancels the pending setup; a set activates the discovered
                            // connection with those calendars.
                            if (selected == null) flow.cancel() else flow.owner!!.activateDiscovered(flow.key!!, selected)
                            // check and then close must both pass; a failure anywhere cleans up
                            // what flow holds.
                            flow.check()
                            flow.owner?.close()
                            null
                        } catch (failure: Exception) {
                            flow.cleanup()
                            failure.message
                        }
                        calendarNotice(
                            when {
                                selected == null -> "Calendar setup was cancelled."
                                failure == null -> "Connected ${label.ifBlank { endpoint }} with ${selected.size} calendar(s)."
                                else -> "The calendar account was not connected ($failure)."
                            },
                        )
                        // refreshCalendars is called from the worker, after the notice was posted.
                        refreshCalendars()
                    }
                }
            }
        }
    }

    /** Reads the CalDAV connections, and opens the remembered calendar (or the first) when no agenda is shown. */
    fun refreshCalendars() {
        val open = session ?: return
        worker.execute {
            val accounts = try {
                // Each row gives the connection key with its credential generation and the
                // calendars, each kept by its JSON reference.
                val rows = CalendarSetup(open, calendarVault).use { it.connections() }
                CalendarAccounts(List(rows.length()) { rows.getJSONObject(it) }.map { row ->
                    val key = row.getJSONObject("connection")
                    val calendars = row.getJSONArray("calendars")
                    CalendarAccountRow(
                        row.getString("label"),
                        row.getString("username"),
                        row.getString("host"),
                        CalendarCredentialKey(key.getString("account_id"), key.getLong("generation"), key.getString("endpoint"), key.getString("username")),
                        List(calendars.length()) { calendars.getJSONObject(it) }
                            .map { CalendarDescriptor(it.getJSONObject("reference").toString(), it.getString("title")) },
                    )
                }, more = false)
            } catch (failure: Exception) {
                calendarNotice("Calendars could not be read (${failure.message}).")
                return@execute
            }
            main.post {
                calendarAccounts = accounts
                val shown = agenda
                val remembered = calendarChoice.selected()
                val all = accounts.rows.flatMap { row -> row.choices.map { row to it } }
                // The agenda is replaced only when none is shown or its calendar is gone; then the
                // remembered calendar opens, else the first.
                if (shown == null || all.none { it.first.connection == shown.connection && it.second.reference == shown.reference }) {
                    agenda = null
                    (all.firstOrNull { CalendarChoiceStore.key("caldav", it.first.connection.account, it.second.reference) == remembered } ?: all.firstOrNull())
                        ?.let { (row, calendar) -> showCalendar(row.connection, calendar) }
                }
                publish()
            }
        }
    }

    /** Shows the open message's remote images; with Wi-Fi-only set and no Wi-Fi, none are downloaded. */
    fun showImages() {
        val open = session ?: return
        val current = reader ?: return
        val html = current.html ?: return
        val app = getApplication<Application>()
        // Loading is marked and any earlier notice cleared before the worker starts.
        current.remoteImagesLoading = true
        current.remoteImagesNotice = ""
        publish()
        worker.execute {
            val policy = AttachmentNetworkPolicy(app)
            val outcome = runCatching {
                // The core fetches the images under the network policy and returns html, the
                // images and their total.
                val reply = open.beginVerification().use { it.remoteImages(app, JSONObject(current.key), html, policy) }
                reply to RemoteImageDisplay.decode(reply.optJSONArray("images"))
            }
            main.post {
                current.remoteImagesLoading = false
                outcome.onSuccess { (reply, images) ->
                    current.remoteImagesHtml = reply.getString("html")
                    current.remoteImageBitmaps = images
                    current.remoteImagesLoaded = images.size
                    current.remoteImagesTotal = reply.getInt("total")
                    // Fewer images than the total while the policy disallows downloads shows the
                    // waiting notice.
                    if (images.size < current.remoteImagesTotal && !policy.allowed()) current.remoteImagesNotice = AttachmentNetworkPolicy.WAITING
                }.onFailure { current.remoteImagesNotice = "Images could not be loaded (${it.message})." }
                publish()
            }
        }
    }

    /** Shows one calendar at its remembered position, and remembers it as the default. */
    fun showCalendar(connection: CalendarCredentialKey, calendar: CalendarDescriptor) {
        // The history key includes the credential generation, so a reconnected account starts from
        // a fresh position.
        val position = calendarHistory.position(historyKey(connection, calendar.reference))
        // The calendar is remembered as the default for refreshCalendars.
        calendarChoice.remember("caldav", connection.account, calendar.reference)
        agenda = CalendarAgenda(connection, calendar.reference, calendar.title, position.start, position.days, position.zone)
        loadAgenda()
    }

    private fun historyKey(connection: CalendarCredentialKey, reference: String) =
        CalendarBrowseHistory.Key("caldav", connection.account, connection.generation, reference)

    /** Moves the agenda to another start day or span (1 or 7 days); the position is remembered. */
    fun moveAgenda(start: java.time.LocalDate, days: Int) {
        val shown = agenda ?: return
        // Events and paging are cleared, so the old window's rows do not show under the new dates.
        agenda = shown.copy(start = start, days = days, events = emptyList(), next = null, firstPage = true)
        // The new position is remembered for this calendar.
        calendarHistory.remember(historyKey(shown.connection, shown.reference), CalendarBrowseHistory.Position(start, days, shown.zone))
        loadAgenda()
    }

    /** Reads the saved events of the agenda's window; with older, the page after those shown. */
    fun loadAgenda(older: Boolean = false, done: String = "") {
        val open = session ?: return
        val shown = agenda ?: return
        // Paging needs a next cursor; with older set and none, nothing is read.
        val cursor = if (older) shown.next ?: return else null
        publish()
        worker.execute {
            val next = try {
                val page = open.calendarWindow(JSONObject(shown.reference), shown.window(), cursor)
                val events = page.getJSONArray("events").let { list -> List(list.length()) { list.getJSONObject(it) } }
                // Rows, with the old ones when paging, are sorted by AgendaEventOrderComparator.
                val all = (if (older) shown.events + events else events).sortedWith(AgendaEventOrderComparator(shown))
                // Held events are read only for a first page; paging keeps the ones shown.
                shown.copy(
                    events = all,
                    held = if (older) shown.held else heldEvents(open, shown),
                    next = page.optJSONObject("next"),
                    firstPage = !older,
                    notice = done.ifEmpty { if (all.isEmpty()) "No saved events in this ${if (shown.days == 1) "day" else "week"}. Sync to read the server." else "" },
                )
            } catch (failure: Exception) {
                // A failure keeps the events shown and sets a notice.
                shown.copy(notice = "Saved events could not be read (${failure.message}).")
            }
            main.post {
                // The result applies only if the agenda still shows the same calendar, start and
                // span; a moved agenda drops it.
                if (agenda?.reference == shown.reference && agenda?.start == shown.start && agenda?.days == shown.days) agenda = next
                publish()
            }
        }
    }

    /**
     * The calendar's account and href joined by a space, the value stored per held event id.
     */
    private fun heldKey(reference: String) = JSONObject(reference).let { "${it.getString("account")} ${it.getString("href")}" }

    /** The shown calendar's approved events that are still held, as heldLocalCreate reads them. */
    private fun heldEvents(open: NativeMailCore.Session, shown: CalendarAgenda): List<JSONObject> {
        // Held event ids whose stored value names this calendar.
        val ids = heldCalendarEvents.all.filterValues { it == heldKey(shown.reference) }.keys
        if (ids.isEmpty()) return emptyList()
        // Each id is read from the core; unreadable ones are skipped and only approved or staged
        // events are kept.
        return CalendarSetup(open, calendarVault).use { setup ->
            ids.mapNotNull { id -> runCatching { setup.heldLocalCreate(JSONObject(shown.reference), id) }.getOrNull() }
                .filter { it.getString("state") in setOf("approved", "staged") }
        }
    }

    /** Brings the agenda's calendar up to the server's, then shows it again. */
    fun syncCalendar() {
        val open = session ?: return
        val shown = agenda ?: return
        // The agenda's notice shows the sync while it runs.
        agenda = shown.copy(notice = "Syncing ${shown.title}…")
        publish()
        worker.execute {
            val text = try {
                val result = open.beginVerification().use {
                    it.syncCalendar(getApplication(), calendarVault, shown.connection, JSONObject(shown.reference))
                }
                "Synced ${shown.title}: ${result.getInt("events")} event(s) on the server."
            } catch (failure: Exception) {
                "${shown.title} could not be synced (${failure.message})."
            }
            // The agenda is read again with the sync's text as its notice.
            main.post { loadAgenda(done = text) }
        }
    }

    /** Reconnects a CalDAV account with a new password: a new credential generation replaces the old one once the server accepts it. */
    fun reconnectCalendar(row: CalendarAccountRow, password: String) {
        val open = session ?: return
        busy = true
        publish()
        worker.execute {
            // update gathers the setup and discovery operation so finally can close them.
            val update = CalendarUpdate()
            val failure = try {
                val setup = CalendarSetup(open, calendarVault).also { update.owner = it }
                val prepared = setup.beginReconnect(row.connection)
                // The new password is stored pending under the prepared generation; discovery
                // against it must succeed before activation.
                setup.savePendingCredential(prepared, password.toByteArray())
                try {
                    setup.beginDiscovery().use {
                        update.operation = it
                        it.discoverCalendar(getApplication(), calendarVault, prepared)
                    }
                    update.check()
                    // Activation switches to the new generation; retired credentials are then
                    // cleaned up.
                    setup.activateReconnect(row.connection, prepared)
                    setup.cleanupRetired()
                } catch (failure: Exception) {
                    // Any failure after preparing removes the prepared generation before the
                    // failure propagates.
                    runCatching { setup.cleanup(prepared) }
                    throw failure
                }
                null
            } catch (failure: Exception) {
                failure.message
            } finally {
                update.close()
            }
            calendarNotice(if (failure == null) "Reconnected ${row.label}." else "${row.label} was not reconnected ($failure).")
            // The agenda is cleared so refreshCalendars reopens it with the new connection key.
            main.post { agenda = null }
            // Called from the worker, so its read queues after activation finished.
            refreshCalendars()
        }
    }

    /** Removes a CalDAV account and its saved password, once nothing of it still waits to be sent. */
    fun removeCalendar(row: CalendarAccountRow) {
        val open = session ?: return
        busy = true
        publish()
        worker.execute {
            val update = CalendarUpdate()
            val text = try {
                val setup = CalendarSetup(open, calendarVault).also { update.owner = it }
                // An account with an approved event still waiting is not removed, and the notice
                // says why.
                if (!setup.removalReady(row.connection)) {
                    "${row.label} cannot be removed yet: an approved event is still waiting to be sent."
                } else {
                    setup.removeConnection(row.connection)
                    setup.cleanup(row.connection)
                    "Removed ${row.label} from this device."
                }
            } catch (failure: Exception) {
                "${row.label} was not removed (${failure.message})."
            } finally {
                update.close()
            }
            calendarNotice(text)
            main.post { agenda = null }
            refreshCalendars()
        }
    }

    /** Saves a new event for the shown calendar as a local form and opens its review; [done] runs once it is saved. */
    fun reviewCalendarEvent(fields: JSONObject, done: () -> Unit) {
        val open = session ?: return
        val shown = agenda ?: return
        val href = JSONObject(shown.reference).getString("href")
        worker.execute {
            val review = try {
                // A new id and no previous revision make this a new local form.
                val saved = open.saveLocalCaldavForm(
                    shown.connection, JSONObject(shown.reference), href, java.util.UUID.randomUUID().toString(), null, fields, shown.zone,
                )
                CalendarSetup(open, calendarVault).use {
                    // The review opens with the receipt, id and revision the save returned.
                    CalendarReview(
                        saved.getLong("receipt"),
                        it.reviewLocalCreate(saved.getLong("receipt"), JSONObject(shown.reference), saved.getString("id"), saved.getString("revision")),
                    )
                }
            } catch (failure: Exception) {
                calendarNotice("The event was not saved (${failure.message}).")
                return@execute
            }
            main.post {
                // done runs before the review is shown.
                done()
                calendarReview = review
                agenda = agenda?.copy(notice = "")
                publish()
            }
        }
    }

    /** Marks the open message read on this device and its server (Gmail: the mark_read action), once per opened message, if it is unread. */
    fun autoRead(opened: MessageReader) {
        val open = session ?: return
        // Only for the reader still shown, and only once per reader object.
        if (reader !== opened || opened.autoReadAttempted) return
        opened.autoReadAttempted = true
        // An account not in the workspace stays unmarked, though the attempt still counts.
        val entry = workspace.accounts.firstOrNull { it.id == JSONObject(opened.key).getString("account") } ?: return
        // Only rows shown as unread are marked; a message not among the shown rows is left.
        if (mailRows.firstOrNull { it.key == opened.key }?.unread != true) return
        // Gmail accounts go through the mark_read Gmail action.
        if (entry.config.connection is Connection.Gmail) return gmailAction("mark_read")
        // Accounts without an IMAP connection are left alone.
        if (workspace.imapConnection(entry.id) == null) return
        automaticReadUpdating = true
        publish()
        worker.execute {
            val failure = try {
                val request = UUID.randomUUID().toString()
                // The seen flag is recorded with desired true, then sent with the account's
                // credentials.
                open.prepareFlag(request, JSONObject(opened.key), "seen", true)
                open.beginVerification().use { it.executeFlag(getApplication(), vault, entry, request, false) }
                null
            } catch (failure: Exception) {
                failure.message
            }
            // The flag display is read again after either outcome.
            val flags = runCatching { open.flagDisplay(JSONObject(opened.key)) }.getOrNull()
            main.post {
                automaticReadUpdating = false
                // The new flags go to the reader only when it still shows this message and they
                // were read.
                reader?.takeIf { it.key == opened.key && flags != null }?.flagDisplay = flags
                if (failure != null) opened.autoReadNotice = "The message could not be marked read on the server ($failure)."
                publish()
                refreshInbox()
            }
        }
    }

    /** The Gmail action of each swipe action, for a Gmail account's rows. */
    private val gmailSwipes = mapOf(
        InboxSwipeAction.ARCHIVE to "archive", InboxSwipeAction.TRASH to "trash", InboxSwipeAction.SPAM to "mark_spam",
        InboxSwipeAction.READ to "mark_read", InboxSwipeAction.UNREAD to "mark_unread", InboxSwipeAction.STAR to "star", InboxSwipeAction.UNSTAR to "unstar",
    )

    /** Saves a swipe's move or flag on this device at once; the server gets it once due (applyDueSwipes) unless undone. */
    fun swipe(row: MailRow, action: InboxSwipeAction) {
        val open = session ?: return
        val request = UUID.randomUUID().toString()
        // A Gmail action name is used only for a Gmail account and a swipe listed in gmailSwipes;
        // everything else takes the move or flag path.
        val gmail = gmailSwipes[action]?.takeIf { workspace.accounts.firstOrNull { it.id == row.account }?.config?.connection is Connection.Gmail }
        worker.execute {
            try {
                val key = JSONObject(row.key)
                // The intent is a Gmail action, else a move to the swipe's role, else a flag
                // change, which the swipe must then name.
                val intent = gmail?.let { gmailItem(open, row.key).run { open.prepareGmailAction(key, getString("thread_id"), getString("history_id"), request, it) } }
                    ?: action.role?.let { open.prepareMove(request, key, it) }
                    ?: open.prepareFlag(request, key, checkNotNull(action.flag), action.desired)
                // The change becomes due 5 s after it is saved, on the uptimeMillis clock, so the
                // now given to applyDueSwipes must come from that clock.
                val change = InboxSwipeChange(
                    request, row.account, row.subject, action, row.key, request, intent,
                    intent.optBoolean("prior"), SystemClock.uptimeMillis() + 5_000, gmail != null,
                )
                main.post {
                    // The change is listed for undo and the inbox read again.
                    swipeChanges = swipeChanges + change
                    refreshInbox()
                }
            } catch (failure: Exception) {
                main.post {
                    mailNotice = "${action.label} was not saved (${failure.message})."
                    publish()
                }
            }
        }
    }

    /** Carries the swipes that are due out on their servers; MainActivity calls this while the inbox is shown. */
    fun applyDueSwipes(now: Long) {
        val open = session ?: return
        // Due means still queued, still undoable, and its time reached.
        val due = swipeChanges.filter { it.stage == "queued" && it.canUndo && it.due <= now }
        // A change whose account left the workspace stays queued.
        due.forEach { change ->
            val entry = workspace.accounts.firstOrNull { it.id == change.account } ?: return@forEach
            // Marked applying and no longer undoable before its worker task runs, so a later call
            // does not pick it again.
            change.stage = "applying"
            change.canUndo = false
            change.notice = "Applying on the server…"
            finishSwipe(change, "Saved on this device; the server could not be updated") {
                if (change.gmail) {
                    // Gmail swipes run as a reader action on a bare reader built from the change.
                    val reader = MessageReader(change.key, change.subject, "", null, null, false, "")
                    google(entry, GoogleReaderAction(reader, open.gmailActionSnapshot(JSONObject(change.key)), change.request, swipe = change), null)
                } else open.beginVerification().use {
                    if (change.action.role != null) {
                        // A move is reviewed as approved, then executed; a flag is executed
                        // directly.
                        open.reviewMove(entry.id, change.request, true)
                        it.executeMove(getApplication(), vault, entry, change.request, false)
                    } else it.executeFlag(getApplication(), vault, entry, change.request, false)
                }
            }
        }
        // The state is published once for all due changes.
        if (due.isNotEmpty()) publish()
    }

    /** On the worker: a swipe's server step or undo; done, the change leaves the list, else it shows why not. */
    private fun finishSwipe(change: InboxSwipeChange, failed: String, step: () -> Unit) = worker.execute {
        // On success the change leaves the list; on failure it stays, marked failed, with the
        // reason.
        val failure = runCatching(step).exceptionOrNull()
        main.post {
            if (failure == null) {
                swipeChanges = swipeChanges - change
            } else {
                change.stage = "failed"
                change.notice = "$failed (${failure.message})."
            }
            publish()
            refreshInbox()
        }
    }

    fun undoSwipe(change: InboxSwipeChange) {
        val open = session ?: return
        // Only a queued change still inside its undo time can be undone.
        if (change.stage != "queued" || !change.canUndo) return
        change.canUndo = false
        change.reversing = true
        publish()
        finishSwipe(change, "It could not be undone") {
            // Undo cancels in the core: the Gmail action, the move, or the flag intent.
            if (change.gmail) open.cancelGmailAction(JSONObject(change.key), change.request)
            else if (change.action.role != null) open.cancelMove(change.account, change.request)
            else open.cancelFlag(change.account, change.intent)
        }
    }

    /** Puts the open message, or (scope "sender") everything from its sender, in Priority or Other; null clears the choice. */
    fun choosePriority(scope: String, category: String?) {
        val open = session ?: return
        val current = reader ?: return
        // Needs the priority context read when the message opened; its source revision goes with
        // the choice.
        val context = current.priorityContext ?: return
        worker.execute {
            val outcome = runCatching {
                open.setPriorityChoice(JSONObject(current.key), context.getString("source_revision"), scope, category)
            }
            main.post {
                outcome.onSuccess { current.priorityContext = it; current.priorityNotice = "" }
                    .onFailure { current.priorityNotice = "The choice was not saved (${it.message})." }
                publish()
                refreshInbox()
            }
        }
    }

    /** Lists an account's sender rules, or with after the page after the rules shown. */
    fun loadSenderRules(account: String, after: String? = null) {
        val open = session ?: return
        worker.execute {
            val outcome = runCatching { open.prioritySenderRules(account, after) }
            main.post {
                outcome.onSuccess { page ->
                    val rules = page.getJSONArray("rules")
                    val rows = (0 until rules.length()).map(rules::getJSONObject)
                    // Rows are appended only when paging the same account; otherwise the list
                    // starts over.
                    val shown = senderRules?.takeIf { after != null && it.account == account }?.rows.orEmpty()
                    // A null next means there are no more rules.
                    senderRules = SenderRules(account, shown + rows, if (page.isNull("next")) null else page.getString("next"))
                }.onFailure { notice = "Sender rules could not be read (${it.message})." }
                publish()
            }
        }
    }

    /** Searches saved mail for the query and filters; leaving Search (blank query, no filters) shows the inbox again. */
    fun search(base: String, filters: CachedSearchFilters.Values) {
        val query = try {
            // An IllegalArgumentException while building the query shows its message and stops the
            // search.
            CachedSearchFilters.query(base, filters)
        } catch (failure: IllegalArgumentException) {
            searchNotice = failure.message
            publish()
            return
        }
        // An empty query makes refreshInbox list the inbox again.
        searchQuery = query
        searchNotice = null
        refreshInbox()
    }

    /** The search index's state: a notice while it works or after it stopped, null once settled. */
    fun searchIndexing(notice: String?) {
        searchNotice = notice
        publish()
    }

    /** After a change, the shown rows again as they are now (search results through cached_selection). */
    private fun refreshShown() {
        val open = session ?: return
        // Without a search the inbox is simply read again.
        if (searchQuery.isEmpty()) return refreshInbox()
        // The shown rows' keys are read again through the search's cached selection, so results
        // keep their places after a change.
        val keys = org.json.JSONArray(mailRows.map { JSONObject(it.key) })
        val query = searchQuery
        worker.execute {
            val rows = runCatching { headerRows(open.refreshCachedSelection(keys, query, mailReadFilter, mailCategoryFilter, mailAccountFilter)) }
            main.post {
                // A failure keeps the rows as they were.
                rows.onSuccess { mailRows = it }
                publish()
            }
        }
    }

    fun discardCalendarReview() {
        calendarReview = null
        publish()
    }

    /** Approves the reviewed event and sends it, or holds it when the calendar takes no new events. */
    fun approveCalendarEvent() {
        val open = session ?: return
        val shown = agenda ?: return
        val held = calendarReview ?: return
        // The review is taken off screen before the worker starts, so it cannot be approved twice.
        calendarReview = null
        publish()
        worker.execute {
            val review = held.review
            val calendar = JSONObject(shown.reference)
            val id = review.getString("id")
            val title = review.getJSONObject("fields").getString("title")
            val text = try {
                CalendarSetup(open, calendarVault).use { setup ->
                    val approved = setup.approveLocalCreate(held.receipt, review.getLong("review"), calendar, id, review.getString("revision"))
                    // Approval returns the form that sendApprovedEvent then sends or holds.
                    sendApprovedEvent(open, setup, shown, approved, title)
                }
            } catch (failure: Exception) {
                "“$title” was not sent (${failure.message})."
            }
            main.post { loadAgenda(done = text) }
        }
    }

    /** Tries a held event again, through the same steps as after its approval. */
    fun retryHeldEvent(held: JSONObject) {
        val open = session ?: return
        val shown = agenda ?: return
        worker.execute {
            val title = held.getJSONObject("fields").getString("title")
            val text = try {
                CalendarSetup(open, calendarVault).use { setup -> sendApprovedEvent(open, setup, shown, held, title) }
            } catch (failure: Exception) {
                "“$title” was not sent (${failure.message})."
            }
            main.post { loadAgenda(done = text) }
        }
    }

    /** Sends an approved event (a form as the core gives it), or holds it, listed in Calendar until sent, when the calendar takes no new events. */
    private fun sendApprovedEvent(open: NativeMailCore.Session, setup: CalendarSetup, shown: CalendarAgenda, approved: JSONObject, title: String): String {
        val calendar = JSONObject(shown.reference)
        val (receipt, id, collection) = Triple(approved.getLong("receipt"), approved.getString("id"), approved.getString("collection"))
        // The event is recorded as held before any network step and removed only after the send
        // succeeded; a refusal or a failure leaves it listed by heldEvents for retryHeldEvent.
        heldCalendarEvents.edit().putString(id, heldKey(shown.reference)).apply()
        return open.beginVerification().use { network ->
            if (!network.checkCaldavCreateCapability(getApplication(), calendarVault, shown.connection, calendar, collection).getBoolean("can_create")) {
                "“$title” is held: ${shown.title} does not accept new events."
            } else {
                // Staging returns the held revision the send must name.
                val staged = setup.stageApprovedLocalCreate(receipt, calendar, id, approved.getString("revision"))
                network.sendStagedCaldavCreate(
                    getApplication(), calendarVault, shown.connection, calendar, collection, receipt, id, staged.getString("held_revision"),
                )
                heldCalendarEvents.edit().remove(id).apply()
                "“$title” was sent to ${shown.title}."
            }
        }
    }

    /** Opens the reminder preview for an agenda event, with the reminders saved so far. */
    fun previewReminder(event: JSONObject) {
        val open = session ?: return
        val shown = agenda ?: return
        worker.execute {
            val view = try {
                // The reminder timing is previewed for the agenda's window and zone, and the saved
                // reminders are read with it.
                val target = reminderTarget(event)
                val timing = open.calendarReminderPreview(target, shown.window(), shown.zone)
                CalendarRemindersView(
                    open.calendarReminders(),
                    CalendarReminderReview(target, shown.window(), shown.zone, timing.getString("title"), timing),
                )
            } catch (failure: Exception) {
                calendarNotice("A reminder cannot be set for this event (${failure.message}).")
                return@execute
            }
            main.post {
                calendarReminders = view
                publish()
            }
        }
    }

    /**
     * Seals the chosen accounts into an encrypted transfer file at [uri]: a workspace file with the
     * chosen parts, an accounts-only file, or the accounts' templates.
     */
    fun exportTransfer(
        uri: Uri,
        ids: Set<String>,
        contents: TransferContents,
        credentials: Boolean,
        templates: Boolean,
        focused: Boolean,
        appearance: Boolean,
        password: CharArray,
    ) {
        // Without a session the password is wiped and nothing happens.
        val open = session ?: return password.fill('\u0000')
        busy = true
        notice = "Saving the transfer file…"
        publish()
        worker.execute {
            val app = getApplication<Application>()
            val outcome = try {
                val current = vault.load()
                // Only accounts in ids are exported, and the count in the notice is theirs.
                val entries = current.accounts.filter { it.id in ids }
                // The manifest and the sealed bytes are built inside withReviewedExport over the
                // loaded workspace.
                val sealed = vault.withReviewedExport(current) {
                    val manifest = current.exportSelected(ids, credentials)
                    when (contents) {
                        TransferContents.ACCOUNTS -> NativeMailCore.sealAccountFile(manifest, password, credentials)
                        TransferContents.TEMPLATES -> NativeMailCore.sealTemplateFile(
                            TemplateExportBundle.merge(manifest, entries, entries.map(open::exportTemplateSource)),
                            password,
                            credentials,
                        )
                        TransferContents.WORKSPACE -> {
                            // Appearance is included only when asked, as a portable theme.
                            val preferences = if (appearance) portable(AppearancePreferenceStore(app).snapshot()) else null
                            NativeMailCore.sealWorkspaceFile(
                                open.exportWorkspaceBundle(entries, manifest, templates, focused, preferences),
                                password, credentials, templates, focused, preferences != null,
                            )
                        }
                    }
                }
                // The file is opened with mode wt, which truncates an existing file first.
                checkNotNull(app.contentResolver.openOutputStream(uri, "wt")).use { it.write(sealed) }
                "Saved an encrypted transfer file with ${entries.size} account(s)."
            } catch (failure: Exception) {
                "The transfer file was not saved (${failure.message})."
            } finally {
                // The password is wiped in finally, on success or failure.
                password.fill('\u0000')
            }
            main.post {
                busy = false
                notice = outcome
                publish()
            }
        }
    }

    /** Opens an encrypted transfer file with its password and puts what it holds up for review. */
    fun openTransfer(uri: Uri, password: CharArray) {
        val open = session ?: return password.fill('\u0000')
        busy = true
        notice = "Opening the transfer file…"
        publish()
        worker.execute {
            val app = getApplication<Application>()
            val review = try {
                // The file is read up to EncryptedTransfer.MAX_FILE_BYTES, then opened with the
                // password.
                val file = checkNotNull(app.contentResolver.openInputStream(uri)).use { it.readBounded(EncryptedTransfer.MAX_FILE_BYTES) }
                reviewImport(open, NativeMailCore.openWorkspaceFile(file, password))
            } catch (failure: Exception) {
                main.post {
                    busy = false
                    notice = "The transfer file could not be opened (${failure.message})."
                    publish()
                }
                return@execute
            } finally {
                password.fill('\u0000')
            }
            // The review replaces any earlier one through showReview.
            main.post { showReview(review) }
        }
    }

    /** On the worker: a review of [bundle] against the saved workspace, checked by the core. */
    private fun reviewImport(open: NativeMailCore.Session, bundle: WorkspaceBundle): WorkspaceImportReview {
        // The review is built against the saved workspace and the current appearance revision.
        val review = WorkspaceImportReview(vault.load(), bundle, AppearancePreferenceStore(getApplication()).snapshot().revision)
        try {
            review.validateNative(open)
        } catch (failure: Exception) {
            // A review that fails the core's check is closed before the failure propagates, since
            // no caller receives it.
            review.close()
            throw failure
        }
        return review
    }

    /** On the worker: a review of a workspace that arrived over pairing. */
    fun reviewReceived(bundle: WorkspaceBundle): WorkspaceImportReview =
        reviewImport(checkNotNull(session) { "ANDROID-CORE-CLOSED" }, bundle)

    /**
     * On the worker: exports the chosen accounts and parts of [source] and sends them over
     * [pairing] while [current] holds.
     */
    fun sendOverPairing(
        source: Workspace,
        ids: Set<String>,
        credentials: Boolean,
        templates: Boolean,
        focused: Boolean,
        appearance: AppearancePreferenceStore.Snapshot?,
        current: () -> Boolean,
        pairing: NativeMailCore.Pairing,
    ) {
        // Throws ANDROID-CORE-CLOSED when no session is open.
        val open = checkNotNull(session) { "ANDROID-CORE-CLOSED" }
        val entries = source.accounts.filter { it.id in ids }
        val preferences = appearance?.let(::portable)
        vault.withReviewedExport(source) {
            AppearancePreferenceStore(getApplication()).withCurrent(appearance) {
                val bundle = open.exportWorkspaceBundle(entries, source.exportSelected(ids, credentials), templates, focused, preferences)
                // current() is checked after the export and before sending; false throws
                // IllegalStateException from check.
                check(current())
                pairing.sendWorkspace(bundle, credentials, templates, focused, preferences != null)
            }
        }
    }

    /** Searches an IMAP folder on the server; with older, the page after the results shown. */
    fun searchServer(account: String, base: String, filters: CachedSearchFilters.Values, read: String, older: Boolean = false) {
        val open = session ?: return
        val entry = workspace.accounts.firstOrNull { it.id == account } ?: return
        // Earlier results are kept only when paging.
        val previous = providerResults?.takeIf { older }
        worker.execute {
            val results = try {
                // The core validates the query for server search first.
                val query = open.validateServerSearch(CachedSearchFilters.query(base, filters))
                // read maps to the seen filter: read gives true, unread false, anything else null.
                val seen = when (read) { "read" -> true; "unread" -> false; else -> null }
                val page = vault.withInboxCredential(entry) { saved, password ->
                    open.beginVerification().use {
                        // The search runs on INBOX, continuing from the previous page's next when
                        // paging.
                        it.searchProvider(getApplication(), saved.id, "INBOX", query, seen, previous?.next, password.copyOf())
                    }
                }
                ProviderResults(account, page.getString("folder"), query, read, previous?.rows.orEmpty() + headerRows(page),
                    if (page.isNull("next")) null else page.getLong("next"))
            } catch (failure: Exception) {
                main.post { searchNotice = "The server search did not finish (${failure.message})."; publish() }
                return@execute
            }
            main.post {
                providerResults = results
                // An empty result gets its own notice; the inbox is then read again.
                searchNotice = if (results.rows.isEmpty()) "No messages on the server match." else null
                refreshInbox()
            }
        }
    }

    /** Saves the reviewed reminder (or, with [dismiss], removes a saved one) and arms the next alarm. */
    fun changeReminder(dismiss: String? = null) {
        val open = session ?: return
        val review = calendarReminders?.review
        worker.execute {
            val view = try {
                // With dismiss, that reminder is removed and its notification cancelled; otherwise
                // the reviewed one is scheduled.
                val rows = if (dismiss != null) {
                    open.dismissCalendarReminder(dismiss).also { LocalCalendarReminders.cancelNotification(getApplication(), dismiss) }
                } else {
                    // No review, or no lead chosen, ends the task with nothing posted.
                    review ?: return@execute
                    open.scheduleCalendarReminder(
                        java.util.UUID.randomUUID().toString(), review.target, review.window, review.zone, review.selectedLead ?: return@execute, review.showTitle,
                    )
                }
                // The next alarm is armed from the saved reminders after either change.
                LocalCalendarReminders.arm(getApplication(), open)
                CalendarRemindersView(rows, notice = if (dismiss != null) "Reminder removed." else "Reminder saved. It is kept only on this device.")
            } catch (failure: Exception) {
                // A failure shows an empty list, keeps the review, and sets a notice.
                CalendarRemindersView(org.json.JSONArray(), review, "The reminder was not saved (${failure.message}).")
            }
            main.post {
                calendarReminders = view
                publish()
            }
        }
    }

    fun closeReminders() {
        calendarReminders = null
        publish()
    }

    fun removeSenderRule(rule: JSONObject) {
        val open = session ?: return
        worker.execute {
            val outcome = runCatching { open.removePrioritySenderRule(rule) }
            main.post {
                outcome.onFailure { notice = "The rule was not removed (${it.message})." }
                // The first page of that account's rules is read again after either outcome.
                loadSenderRules(rule.getString("account"))
                refreshInbox()
            }
        }
    }

    fun toggleSelection(key: String) {
        selectedMail = if (key in selectedMail) selectedMail - key else selectedMail + key
        publish()
    }

    fun clearSelection() {
        // Clearing also drops bulk results and any Gmail move choice.
        selectedMail = emptySet()
        bulkFlagResults = emptyList()
        selectedGmailMoveChoice = null
        publish()
    }

    /**
     * Throws NoSuchElementException when the key's account is not in the workspace.
     */
    private fun entryOf(key: String) = workspace.accounts.first { it.id == JSONObject(key).getString("account") }

    /** On the worker: records a flag change and sends it to the server; a failed send leaves it pending. */
    private fun sendFlag(open: NativeMailCore.Session, verification: NativeMailCore.Verification?, key: String, flag: String, desired: Boolean): String {
        val request = java.util.UUID.randomUUID().toString()
        // The intent is recorded before any server step; a given verification is reused, else a
        // new one is opened and closed.
        open.prepareFlag(request, JSONObject(key), flag, desired)
        val run = { it: NativeMailCore.Verification -> it.executeFlag(getApplication(), vault, entryOf(key), request, false) }
        // Returns the execution's state, e.g. done.
        return (verification?.let(run) ?: open.beginVerification().use(run)).getString("state")
    }

    /** Marks the open message read or unread, or flags or unflags it. */
    fun flagMessage(flag: String, desired: Boolean) {
        val open = session ?: return
        val current = reader ?: return
        worker.execute {
            val notice = try {
                // done clears the flag notice; any other state says the change is pending.
                if (sendFlag(open, null, current.key, flag, desired) == "done") "" else "The server did not take the change; it is pending."
            } catch (failure: Exception) {
                "Changed on this device; the server change is pending (${failure.message})."
            }
            // The message reopens with its notice set.
            main.post { reopen(current.key) { it.flagNotice = notice } }
        }
    }

    /** Sends a pending flag change again, or cancels it and puts the saved state back. */
    fun settleFlag(request: String, retry: Boolean) {
        val open = session ?: return
        val current = reader ?: return
        val account = JSONObject(current.key).getString("account")
        worker.execute {
            val notice = try {
                // A request the core no longer has fails with a notice.
                val intent = open.flagIntent(account, request) ?: error("The change is no longer saved.")
                if (retry) {
                    // Retry resumes the intent and sends it again; otherwise the intent is
                    // cancelled.
                    open.resumeFlag(account, intent)
                    open.beginVerification().use { it.executeFlag(getApplication(), vault, entryOf(current.key), request, false) }
                } else {
                    open.cancelFlag(account, intent)
                }
                ""
            } catch (failure: Exception) {
                "The change could not be settled (${failure.message})."
            }
            main.post { reopen(current.key) { it.flagNotice = notice } }
        }
    }

    /** Applies one flag change to every selected message in one batch of at most five minutes. */
    fun bulkFlag(flag: String, desired: Boolean) {
        val open = session ?: return
        // Only selected rows that are shown are changed.
        val rows = mailRows.filter { it.key in selectedMail }
        val batch = OwnedFlagBatch()
        flagBatch = batch
        val action = if (flag == "seen") "Read state" else "Flag"
        worker.execute {
            val results = rows.map { row ->
                val status = try {
                    // Each row runs inside the batch; done maps to Done, any other state to
                    // Pending, a failure to Not changed.
                    batch.run(open) { sendFlag(open, it, row.key, flag, desired) }.let { if (it == "done") "Done" else "Pending" }
                } catch (failure: Exception) {
                    "Not changed (${failure.message})"
                }
                BulkFlagResult(row.subject, row.account, status, action)
            }
            main.post {
                // flagBatch is cleared only if no newer batch replaced it.
                if (flagBatch === batch) flagBatch = null
                bulkFlagResults = results
                refreshShown()
            }
        }
    }

    /** Shows a folder's saved mail; with refresh, brings it up to date from the server first. */
    fun browseFolder(account: String, folder: String, refresh: Boolean = false) {
        val open = session ?: return
        val entry = workspace.accounts.firstOrNull { it.id == account } ?: return
        val app = getApplication<Application>()
        worker.execute {
            // With refresh the folder is synced first; its failure is reported, but the saved rows
            // are still read.
            val synced = if (!refresh) null else runCatching {
                vault.withInboxCredential(entry) { current, password ->
                    open.beginVerification().use { it.syncFolder(app, current.id, folder, password.copyOf()) }
                }
            }
            val outcome = runCatching { open.cachedFolder(account, folder) }
            val statuses = runCatching { open.inboxSyncStatus() }.getOrNull()
            main.post {
                synced?.onFailure { notice = "$folder could not be checked (${it.message})." }?.onSuccess { notice = "" }
                // Folder names come from the saved page and, after a sync, from its reply.
                outcome.onSuccess { page ->
                    val names = listOfNotNull(page.optJSONArray("folders"), synced?.getOrNull()?.optJSONArray("folders"))
                        .flatMap { list -> (0 until list.length()).map(list::getString) }
                    // Names shown earlier for the same account are kept, and duplicates dropped.
                    val choices = (folderBrowser?.takeIf { it.account == account }?.choices.orEmpty() + names).distinct()
                    // The status read now is used, else the last inbox status for the account.
                    val status = statuses?.let { list -> (0 until list.length()).map { InboxStatus.read(list.getJSONObject(it)) } }
                        ?.firstOrNull { it.account == account }
                    folderBrowser = FolderBrowser(
                        account, choices, folder, headerRows(page), page.optJSONObject("next"), status ?: inboxStatus[account],
                    )
                }.onFailure { notice = "$folder could not be read (${it.message})." }
                publish()
            }
        }
    }

    /**
     * Opens an attachment of the open IMAP message in another app: its saved copy, or else a
     * download that keeps to Wi-Fi while the Wi-Fi-only setting is on. [open] gets the prepared file.
     */
    fun openIncomingFile(file: IncomingFile, open: (AttachmentOpening.Prepared) -> Unit) {
        val opened = session ?: return
        val current = reader ?: return
        // One IMAP attachment at a time, across all messages.
        if (imapAttachmentDownloadKey != null) return
        val key = JSONObject(current.key)
        val entry = workspace.accounts.firstOrNull { it.id == key.getString("account") } ?: return
        val app = getApplication<Application>()
        imapAttachmentDownloadKey = current.key
        current.attachmentNotice = ""
        publish()
        worker.execute {
            val notice = try {
                // A file not yet saved is downloaded first, under a lease from
                // AttachmentNetworkPolicy that is given the verification's cancel; lease.check
                // runs after the fetch.
                if (!file.cached) {
                    opened.beginVerification().use { verification ->
                        AttachmentNetworkPolicy(app).open(verification::cancel).use { lease ->
                            verification.fetchAttachment(app, vault, entry, key, file.section)
                            lease.check()
                        }
                    }
                }
                // The saved bytes are read, prepared for another app, and zeroed after preparing.
                val bytes = opened.readAttachment(key, file.section)
                val prepared = try {
                    AttachmentOpening.prepare(app, file.name, file.mediaType, bytes)
                } finally {
                    bytes.fill(0)
                }
                main.post { open(prepared) }
                ""
            } catch (failure: Exception) {
                // ATTACHMENT-WIFI shows the waiting notice instead of an error.
                if (failure.message == "ATTACHMENT-WIFI") AttachmentNetworkPolicy.WAITING
                else "The attachment could not be opened (${failure.message})."
            }
            main.post {
                imapAttachmentDownloadKey = null
                current.attachmentNotice = notice
                // After a download the message reopens so the file shows as saved.
                if (!file.cached && notice.isEmpty()) openMessage(current.key)
                publish()
            }
        }
    }

    val gmailAttachmentBusy: Boolean get() = gmailAttachmentRun != null

    /**
     * A Gmail attachment of the open message, through a Google grant: with no [file], the message's
     * attachment list; else that file, downloaded first unless it is saved, then opened in another
     * app ([open] gets it), shown as an invitation, or, with no [completion], written to [target].
     */
    fun gmailAttachment(file: GmailFile?, completion: SavedAttachmentAction?, target: Uri? = null, open: (AttachmentOpening.Prepared) -> Unit = {}) {
        val opened = session ?: return
        val current = reader ?: return
        val snapshot = current.gmailActions ?: return
        if (gmailAttachmentRun != null) return
        // An inventory is made from the action snapshot's thread and history when the reader has
        // none, and kept on the reader.
        val inventory = current.gmailInventory
            ?: GmailInventory(snapshot.getString("thread_id"), snapshot.getString("history_id"), emptyList(), false).also { current.gmailInventory = it }
        val request = GoogleAttachmentRequest(current, inventory, file, completion, allowsCachedNavigation = true)
        val entry = entryOf(current.key)
        val key = JSONObject(current.key)
        val app = getApplication<Application>()
        // gmailAttachmentRun refuses a second request until this one posts.
        gmailAttachmentRun = request
        current.attachmentNotice = ""
        publish()
        worker.execute {
            var listed: GmailInventory? = null
            var prepared: AttachmentOpening.Prepared? = null
            var invitation: Pair<JSONObject, JSONObject>? = null
            val notice = try {
                // The list is read through Google unless a saved file is asked for and cached
                // navigation is allowed.
                if (file == null || !(file.cached && request.allowsCachedNavigation)) listed = gmailInventory(google(entry, null, null, request))
                // The wanted file is looked up by part in the fresh list, else in the reader's; a
                // missing part throws NoSuchElementException.
                val saved = file?.let { wanted -> (listed ?: inventory).files.first { it.part == wanted.part } }
                // ViewInvitation reads the saved calendar part as an invitation preview.
                if (saved != null && completion == SavedAttachmentAction.ViewInvitation) {
                    val part = JSONObject().put("kind", "gmail").put("part", saved.part)
                    invitation = part to opened.cachedInvitationPreview(key, part)
                } else if (saved != null) {
                    val bytes = opened.readGmailAttachment(key, listed ?: inventory, saved)
                    try {
                        // OpenInAnotherApp prepares a file for another app; anything else writes
                        // to target, which must then be given.
                        if (completion == SavedAttachmentAction.OpenInAnotherApp) prepared = AttachmentOpening.prepare(app, saved.name, saved.mediaType, bytes)
                        else checkNotNull(app.contentResolver.openOutputStream(checkNotNull(target), "wt")).use { it.write(bytes) }
                    } finally {
                        // The bytes are zeroed after use.
                        bytes.fill(0)
                    }
                }
                // Only a save with no completion reports the file's name.
                if (saved != null && completion == null) "Saved ${saved.name}." else ""
            } catch (failure: Exception) {
                if (failure.message == "ATTACHMENT-WIFI") AttachmentNetworkPolicy.WAITING
                else "The attachment could not be ${if (target != null) "saved" else "opened"} (${failure.message})."
            }
            main.post {
                gmailAttachmentRun = null
                // Results apply only while the request still owns the shown reader; otherwise a
                // prepared file is discarded.
                request.showCompletion = request.stillOwnsReader(reader)
                if (request.showCompletion) {
                    listed?.let { current.gmailInventory = it }
                    invitation?.let { (part, preview) ->
                        current.invitationPart = part
                        current.invitationPreview = preview
                        // The attempt counter is raised so an older previewInvitation result is
                        // dropped.
                        current.invitationAttempt++
                    }
                    current.attachmentNotice = notice
                    prepared?.let(open)
                } else {
                    prepared?.let { AttachmentOpening.discard(app, it) }
                }
                publish()
            }
        }
    }

    /**
     * The theme name is upper-cased and matched to PortableAppearance; an unknown name makes
     * valueOf throw IllegalArgumentException.
     */
    private fun portable(appearance: AppearancePreferenceStore.Snapshot) =
        AppPreferences(PortableAppearance.valueOf(appearance.theme.uppercase()))

    fun showReview(review: WorkspaceImportReview) {
        // An earlier review is closed before the new one is kept.
        workspaceReview?.close()
        workspaceReview = review
        busy = false
        notice = ""
        publish()
    }

    fun cancelImport() {
        workspaceReview?.close()
        workspaceReview = null
        notice = "Nothing was imported."
        publish()
    }

    /**
     * Saves the reviewed accounts with the chosen parts, then applies their staged templates and
     * inbox rules in the core and the imported appearance.
     */
    fun importReviewed(selected: Set<Int>, templates: Boolean, focused: Boolean, appearance: Boolean, credentials: Boolean) {
        val open = session ?: return
        val review = workspaceReview ?: return
        busy = true
        publish()
        worker.execute {
            val app = getApplication<Application>()
            val outcome = try {
                // The review stages the chosen parts against its destination workspace, and the
                // result is saved against that same workspace.
                val current = review.destination()
                val result = review.stage(current, selected, templates, focused, appearance, credentials)
                vault.saveReviewed(current, result.workspace)
                // The review is closed once the result is saved, before the core steps that
                // follow.
                review.close()
                // Accounts that fail to register are left out of template recovery.
                val registered = result.workspace.accounts.mapNotNull { entry ->
                    entry.id.takeIf { runCatching { open.register(entry) }.isSuccess }
                }.toSet()
                var loaded = TemplateImportRecovery.recover(
                    open, result.workspace, registered, vault::admitReviewed, vault::saveReviewed, vault::load,
                )
                loaded = AppearanceImportRecovery.recover(vault, loaded, AppearancePreferenceStore(app))
                // Counts parts still owed: each account with pending content, plus one for a
                // pending appearance import.
                val waiting = loaded.accounts.count { it.hasPendingContent } + if (loaded.pendingAppearanceImport != null) 1 else 0
                // e.g. 2 added, none skipped and one owed part give Imported 2 account(s). 1
                // part(s) will be applied when the app opens again.
                loaded to "Imported ${result.addedIds.size} account(s)" +
                    (if (result.skippedEmails.isEmpty()) "" else "; already here: ${result.skippedEmails.joinToString()}") +
                    (if (waiting == 0) "." else ". $waiting part(s) will be applied when the app opens again.")
            } catch (failure: Exception) {
                null to "Nothing was imported (${failure.message})."
            }
            main.post {
                // The review is cleared only on success and only if no other review replaced it.
                if (review === workspaceReview && outcome.first != null) workspaceReview = null
                outcome.first?.let { workspace = it }
                busy = false
                notice = outcome.second
                publish()
            }
        }
    }

    /**
     * Shows a Gmail label's saved mail (null: all saved mail) by read state and category; with refresh, reads
     * the label list from Gmail first; with older, adds the page after the rows shown.
     */
    fun browseLabel(account: String, label: String?, refresh: Boolean = false, read: String = "all", category: String = "all", older: Boolean = false) {
        val open = session ?: return
        val entry = workspace.accounts.firstOrNull { it.id == account } ?: return
        val app = getApplication<Application>()
        // Rows are appended only when paging the same account, label, read state and category.
        val shown = gmailLabelBrowser?.takeIf { older && it.entry.id == account && it.selected.id == label && it.read == read && it.category == category }
        // Paging needs the shown next cursor; without it, nothing is read.
        val cursor = if (older) shown?.next ?: return else null
        worker.execute {
            val refreshed = if (!refresh) null else runCatching {
                // With refresh the label list is read from Gmail first; a failure is reported, but
                // saved mail is still shown.
                withGmail(open, entry) { verification, token, scopes -> verification.gmailLabels(app, entry, token, scopes) }
            }
            val outcome = runCatching { open.gmailLabelSettings(account) to open.cachedGmailLabel(account, label, cursor, read, category) }
            main.post {
                refreshed?.onFailure { notice = "Gmail labels could not be refreshed (${it.message ?: it.javaClass.simpleName})." }
                    ?.onSuccess { notice = "" }
                outcome.onSuccess { (settings, page) ->
                    val labels = settings.getJSONArray("labels")
                    // An entry with a null id for all saved mail comes first; an unknown label
                    // falls back to it.
                    val choices = listOf(GmailLabelChoice(null, "All saved mail")) +
                        (0 until labels.length()).map(labels::getJSONObject).map { GmailLabelChoice(it.getString("id"), it.getString("name")) }
                    // windowGeneration goes up by one with each result for this browser.
                    gmailLabelBrowser = GmailLabelBrowser(
                        entry, choices, choices.firstOrNull { it.id == label } ?: choices.first(),
                        settings.getLong("updated"), shown?.rows.orEmpty() + headerRows(page), page.optJSONObject("next"),
                        read, category, shown != null, (gmailLabelBrowser?.windowGeneration ?: 0) + 1,
                    )
                }.onFailure { notice = "Saved Gmail mail could not be read (${it.message})." }
                publish()
            }
        }
    }

    val gmailDownloading: Boolean get() = gmailDownload != null

    /** Downloads a Gmail account's mail in batches until done, paused, or stopped. */
    fun downloadGmail(account: String) {
        val open = session ?: return
        val entry = workspace.accounts.firstOrNull { it.id == account } ?: return
        // One Gmail download at a time.
        if (gmailDownload != null) return
        val app = getApplication<Application>()
        val stopped = AtomicBoolean(false)
        gmailDownload = stopped
        notice = "Downloading Gmail mail…"
        publish()
        Thread {
            val summary = try {
                // The grant continues only while the model is not cleared and the download not
                // stopped.
                val result = BackgroundGoogleMailGrant.use(GooglePlayMailAuthorization(app), entry.config.email, { !cleared && !stopped.get() }) { token, scopes ->
                    open.beginVerification().use { run ->
                        gmailDownloadRun = run
                        // A stop that came before the verification was set cancels it here.
                        if (stopped.get()) run.cancel()
                        // Batches run until done or paused; each batch posts progress and reads
                        // the inbox again.
                        GmailForegroundDownload.run(
                            next = { run.gmailSync(app, entry, token.copyOf(), scopes) },
                            checkCurrent = run::checkCurrent,
                            progress = { _, batches, metadata ->
                                main.post {
                                    notice = "Downloading Gmail mail: $metadata messages in $batches batches"
                                    refreshInbox()
                                }
                            },
                        )
                    }
                }
                val saved = "${result.getLong("foreground_metadata")} messages in ${result.getInt("foreground_batches")} batches"
                // A paused result asks for another download to continue.
                if (result.getBoolean("foreground_paused")) "Gmail download paused after $saved. Download again to continue."
                else "Gmail download finished: $saved."
            } catch (failure: Exception) {
                // A failure after a stop is reported as stopped.
                if (stopped.get()) "Gmail download stopped." else "Gmail download failed (${failure.message ?: failure.javaClass.simpleName})."
            }
            main.post {
                gmailDownload = null
                gmailDownloadRun = null
                notice = summary
                publish()
                refreshInbox()
            }
        }.start()
    }

    fun stopGmailDownload() {
        // Sets the stop flag, then cancels the verification in progress if one is set.
        gmailDownload?.set(true)
        gmailDownloadRun?.cancel()
    }

    fun stopBulkFlags() {
        flagBatch?.cancel()
    }

    /** Prepares a move of the open message (to an archive, trash or junk role, or to a folder) for review. */
    fun prepareMove(role: String?, folder: String? = null, inventory: String = "") {
        val open = session ?: return
        val current = reader ?: return
        worker.execute {
            val notice = try {
                val request = java.util.UUID.randomUUID().toString()
                val key = JSONObject(current.key)
                // A role makes a role move; otherwise folder must be given, with the inventory
                // revision from moveFolders.
                if (role != null) open.prepareMove(request, key, role) else open.prepareFolderMove(request, key, folder!!, inventory)
                ""
            } catch (failure: Exception) {
                "The move could not be prepared (${failure.message})."
            }
            main.post { reopen(current.key) { it.moveNotice = notice } }
        }
    }

    /** Confirms a reviewed move and carries it out on the server, or cancels it; an undo moves it back. */
    fun settleMove(request: String, action: String) {
        val open = session ?: return
        val current = reader ?: return
        val entry = entryOf(current.key)
        worker.execute {
            var key = current.key
            val notice = try {
                // undo prepares a move back under a new request id; cancel and confirm use the
                // given request.
                val id = if (action == "undo") java.util.UUID.randomUUID().toString().also { open.prepareMoveUndo(entry.id, it, request) } else request
                if (action == "cancel") {
                    open.cancelMove(entry.id, id)
                    "Move cancelled."
                } else {
                    // Confirm and undo are reviewed as approved and executed on the server.
                    val intent = open.reviewMove(entry.id, id, true)
                    val done = open.beginVerification().use { it.executeMove(getApplication(), vault, entry, id, false) }
                    // The reader follows the message to its new key after the move.
                    key = done.getJSONObject("current").toString()
                    "Moved to ${intent.getString("destination")}."
                }
            } catch (failure: Exception) {
                "The move did not finish (${failure.message})."
            }
            main.post { reopen(key) { it.moveNotice = notice } }
        }
    }

    /** The account's folders for a move, with the inventory revision a folder move names; on the main thread. */
    fun moveFolders(account: String, chosen: (List<String>, String) -> Unit) {
        val open = session ?: return
        val entry = workspace.accounts.firstOrNull { it.id == account } ?: return
        worker.execute {
            val folders = try {
                open.beginVerification().use { it.discoverFolders(getApplication(), vault, entry) }
            } catch (failure: Exception) {
                main.post { mailNotice = "The folders could not be read (${failure.message})."; publish() }
                return@execute
            }
            // Folder names and the inventory revision go to chosen on the main thread.
            val names = folders.getJSONArray("folders").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("name") } }
            main.post { chosen(names, folders.getString("revision")) }
        }
    }

    /** Moves every selected message of one account to a role's folder or a chosen folder, reviewed as the person asked. */
    fun bulkMove(choice: SelectedFolderMoveChoice, role: String?, folder: String?) {
        val open = session ?: return
        worker.execute {
            // Each key gets its own request, review and execution; a failed key is skipped and
            // only successes are counted.
            val moved = choice.keys.count { key ->
                runCatching {
                    val request = java.util.UUID.randomUUID().toString()
                    if (role != null) open.prepareMove(request, JSONObject(key), role)
                    else open.prepareFolderMove(request, JSONObject(key), folder!!, choice.revision)
                    open.reviewMove(choice.entry.id, request, true)
                    open.beginVerification().use { it.executeMove(getApplication(), vault, choice.entry, request, false) }
                }.isSuccess
            }
            main.post {
                selectedMail = emptySet()
                // e.g. 3 of 5 moved to the archive role reads Moved 3 of 5 messages to archive.
                mailNotice = "Moved $moved of ${choice.keys.size} messages to ${folder ?: role}."
                refreshShown()
            }
        }
    }

    /** Loads the move or flag history of an account; with older, the next page after the rows shown. */
    fun loadHistory(account: String, flags: Boolean, pendingOnly: Boolean, older: Boolean = false) {
        val open = session ?: return
        // Paging continues from the shown history's next and appends to its rows; otherwise the
        // list starts over.
        val before = (if (flags) flagHistory?.next else moveHistory?.next)?.takeIf { older }
        val shown = (if (flags) flagHistory?.rows else moveHistory?.rows)?.takeIf { older }.orEmpty()
        worker.execute {
            val page = runCatching { if (flags) open.flagHistory(account, pendingOnly, before) else open.moveHistory(account, pendingOnly, before) }
            main.post {
                page.onSuccess { value ->
                    val rows = shown + value.getJSONArray("rows").let { list -> (0 until list.length()).map(list::getJSONObject) }
                    val next = value.optJSONObject("next")
                    if (flags) flagHistory = FlagHistory(account, pendingOnly, rows, next) else moveHistory = MoveHistory(account, pendingOnly, rows, next)
                }.onFailure { mailNotice = "The history could not be read (${it.message})." }
                publish()
            }
        }
    }

    /** On the worker: [call] on a new verification with a copy of a Google grant for [entry]'s Gmail. */
    private fun <T> withGmail(
        open: NativeMailCore.Session,
        entry: LocalAccount,
        call: (NativeMailCore.Verification, CharArray, List<String>) -> T,
    ): T = BackgroundGoogleMailGrant.use(GooglePlayMailAuthorization(getApplication()), entry.config.email, { !cleared }) { token, scopes ->
        open.beginVerification().use { call(it, token.copyOf(), scopes) }
    }

    /** On the worker: a Google grant for [entry], leased to one run on a new verification, carried out by [runGoogle]. */
    private fun google(entry: LocalAccount, action: GoogleReaderAction?, search: GoogleProviderSearch?, attachment: GoogleAttachmentRequest? = null): JSONObject {
        // Throws ANDROID-CORE-CLOSED when no session is open.
        val open = session ?: error("ANDROID-CORE-CLOSED")
        return BackgroundGoogleMailGrant.use(GooglePlayMailAuthorization(getApplication()), entry.config.email, { !cleared }) { token, scopes ->
            GoogleMailAccess(entry, scopes, token.copyOf(), GoogleAccessPurpose.MAIL) { !cleared }.use { lease ->
                open.beginVerification().use { operation ->
                    runGoogle(GoogleProfileRun(
                        java.util.UUID.randomUUID().toString(), entry, lease, operation, false, action?.reader ?: attachment?.reader, attachment, action, search,
                        null, null, null,
                    ))
                }
            }
        }
    }

    /**
     * A Gmail search, an attachment request (a download keeps to Wi-Fi while that setting is on), or each request of a
     * reader action (one, or a batch's items); gives the search page, the attachment inventory or {intents}.
     */
    private fun runGoogle(run: GoogleProfileRun): JSONObject = run.lease.useToken { access, scopes ->
        val app = getApplication<Application>()
        // A search runs first, then an attachment request; otherwise the run must carry a reader
        // action.
        run.search?.let { search ->
            return@useToken run.operation.gmailSearch(app, run.entry, search.query, search.read, search.anchor?.next, access.copyOf(), scopes)
        }
        run.attachment?.let { request ->
            val read = { run.operation.gmailAttachments(app, run.entry, JSONObject(request.reader.key), request.inventory, request.file?.part, access.copyOf(), scopes) }
            // Without a file only the list is read; a file download runs under the network
            // policy's lease, checked after the read.
            if (request.file == null) return@useToken read()
            return@useToken AttachmentNetworkPolicy(app).open(run.operation::cancel).use { lease -> read().also { lease.check() } }
        }
        // A run with nothing to do raises ANDROID-CORE-INPUT.
        val action = run.action ?: error("ANDROID-CORE-INPUT")
        // The batch's item requests, else the action's single request.
        val requests = action.items.map { it.getString("request") }.ifEmpty { listOfNotNull(action.request) }
        // Requests run in order, a stop raising ANDROID-CORE-CANCELLED; one that fails is reported
        // as queued rather than failing the rest.
        JSONObject().put("intents", org.json.JSONArray(requests.map { request ->
            if (run.stopped.get()) error("ANDROID-CORE-CANCELLED")
            runCatching { run.operation.gmailAction(app, run.entry, request, access.copyOf(), scopes).getJSONObject("intent") }
                .getOrElse { JSONObject().put("request", request).put("state", "queued") }
        }))
    }

    /** Searches Gmail on the server; with older, the page after the results shown. */
    fun searchGmail(account: String, base: String, filters: CachedSearchFilters.Values, read: String, older: Boolean = false) {
        // There is no session check here; google raises ANDROID-CORE-CLOSED instead.
        val entry = workspace.accounts.firstOrNull { it.id == account } ?: return
        val previous = providerResults?.takeIf { older }
        worker.execute {
            val results = try {
                val query = CachedSearchFilters.query(base, filters)
                val page = google(entry, null, GoogleProviderSearch(query, read, previous, previous))
                // Rows are appended to the previous page's when paging.
                ProviderResults(account, "", query, read, previous?.rows.orEmpty() + headerRows(page),
                    if (page.isNull("next")) null else page.getLong("next"), "Gmail results. Matching headers are saved on this device.", "gmail")
            } catch (failure: Exception) {
                main.post { searchNotice = "The Gmail search did not finish (${failure.message})."; publish() }
                return@execute
            }
            main.post {
                providerResults = results
                searchNotice = if (results.rows.isEmpty()) "No messages in Gmail match." else null
                refreshInbox()
            }
        }
    }

    /** One message of a Gmail change: its key, thread and history as its saved action state gives them, and a new request id. */
    private fun gmailItem(open: NativeMailCore.Session, key: String): JSONObject {
        // Each call makes a new request id, so callers take the id from the returned item.
        val snapshot = open.gmailActionSnapshot(JSONObject(key))
        return JSONObject().put("key", JSONObject(key)).put("thread_id", snapshot.getString("thread_id"))
            .put("history_id", snapshot.getString("history_id")).put("request", java.util.UUID.randomUUID().toString())
    }

    /** A Gmail action on the open message: prepared, then applied with a Google grant; a queued one can be applied again or undone. */
    fun gmailAction(action: String?, queued: String? = null, undo: Boolean = false) {
        val open = session ?: return
        val current = reader ?: return
        val entry = entryOf(current.key)
        val key = JSONObject(current.key)
        worker.execute {
            // A failed read gives an empty item.
            val item = runCatching { gmailItem(open, current.key) }.getOrDefault(JSONObject())
            val request = queued ?: item.optString("request")
            val notice = try {
                // Undo cancels the queued request; a new action is prepared, a queued one reviewed
                // with fresh thread and history, and either then runs through a Google grant.
                if (undo) {
                    open.cancelGmailAction(key, request)
                } else {
                    if (queued == null) open.prepareGmailAction(key, item.getString("thread_id"), item.getString("history_id"), request, action!!)
                    else open.reviewGmailAction(key, request, item.getString("thread_id"), item.getString("history_id"))
                    google(entry, GoogleReaderAction(current, open.gmailActionSnapshot(key), request), null)
                }
                // The notice is the outcome recorded in the snapshot for this request.
                gmailOutcome(open.gmailActionSnapshot(key), request)
            } catch (failure: Exception) {
                // On failure the recorded outcome is still preferred when the snapshot can be
                // read.
                runCatching { gmailOutcome(open.gmailActionSnapshot(key), request) }.getOrDefault("The Gmail change failed (${failure.message}).")
            }
            main.post { reopen(current.key) { it.gmailActionNotice = notice } }
        }
    }

    /** The label choices for moving the open Gmail message, from the inbox's point of view. */
    fun gmailMoveChoice(choice: GmailReaderMoveChoice? = null) {
        val open = session ?: return
        val current = reader ?: return
        // A given choice just replaces the reader's; otherwise one is built from the snapshot and
        // the label list, seen from INBOX.
        if (choice != null) return run { current.gmailMoveChoice = choice; publish() }
        worker.execute {
            val loaded = runCatching {
                val entry = entryOf(current.key)
                GmailReaderMoveChoice.from(entry, open.gmailActionSnapshot(JSONObject(current.key)), open.gmailMoveChoices(entry), "INBOX")
            }
            main.post {
                loaded.onSuccess { current.gmailMoveChoice = it }.onFailure { current.gmailActionNotice = "Labels could not be read (${it.message})." }
                publish()
            }
        }
    }

    /** Moves the open Gmail message from the chosen source label to [destination] (or adds it), then checks the result. */
    fun gmailLabelMove(destination: GmailMoveLabel) {
        val open = session ?: return
        val current = reader ?: return
        val choice = current.gmailMoveChoice ?: return
        val key = JSONObject(current.key)
        worker.execute {
            val item = runCatching { gmailItem(open, current.key) }.getOrDefault(JSONObject())
            val request = item.optString("request")
            val notice = try {
                // The move names the chosen source label (null allowed), the destination and the
                // label revision.
                open.prepareGmailLabelMove(key, item.getString("thread_id"), item.getString("history_id"), request, choice.source?.id, destination.id!!, choice.revision)
                google(choice.entry, GoogleReaderAction(current, open.gmailActionSnapshot(key), request), null)
                // A passing check reports Done with the action's label; otherwise the recorded
                // outcome.
                if (open.checkGmailLabelMove(key, request)) "Done: ${gmailActionLabel(gmailActionRows(open.gmailActionSnapshot(key)).first { it.getString("request") == request })}."
                else gmailOutcome(open.gmailActionSnapshot(key), request)
            } catch (failure: Exception) {
                "The label change failed (${failure.message})."
            }
            // The move choice closes after either outcome.
            main.post { reopen(current.key) { it.gmailActionNotice = notice; it.gmailMoveChoice = null } }
        }
    }

    /** The selected Gmail messages of one account, or null. */
    private fun gmailSelection(): Pair<LocalAccount, List<MailRow>>? {
        val rows = mailRows.filter { it.key in selectedMail }
        // A selection that spans several accounts or is empty gives null, and so does a non-Gmail
        // account.
        val entry = workspace.accounts.firstOrNull { it.id == rows.map(MailRow::account).distinct().singleOrNull() } ?: return null
        return (entry to rows).takeIf { entry.config.connection is Connection.Gmail }
    }

    /** One Gmail action for every selected message, with an outcome per message. */
    fun gmailBatch(action: String) {
        val open = session ?: return
        val (entry, rows) = gmailSelection() ?: return
        worker.execute {
            val results = try {
                val items = rows.map { gmailItem(open, it.key) }
                // The batch is prepared in the core and read as a history page whose rows are the
                // items run below.
                val batch = GmailActionHistory.page(entry, open.prepareGmailActionBatch(entry, org.json.JSONArray(items), action))
                // A bare reader from the first row carries the batch.
                val first = MessageReader(rows.first().key, rows.first().subject, rows.first().from, null, null, false, "")
                gmailResults(entry, rows, GoogleReaderAction(first, JSONObject(), null, batch = batch, items = batch.rows), gmailActionLabel(action))
            } catch (failure: Exception) {
                // A failure before running marks every row Not changed.
                rows.map { BulkFlagResult(it.subject, it.account, "Not changed (${failure.message})", gmailActionLabel(action), it) }
            }
            main.post { bulkFlagResults = results; refreshShown() }
        }
    }

    private fun gmailResults(entry: LocalAccount, rows: List<MailRow>, action: GoogleReaderAction, label: String): List<BulkFlagResult> {
        // A failure of the whole run leaves every row queued.
        val done = runCatching { google(entry, action, null).getJSONArray("intents") }.getOrNull()
        // Row i is paired with action item i by position, then matched to its intent by request
        // id.
        return rows.mapIndexed { index, row ->
            val request = action.items[index].getString("request")
            val state = done?.let { list -> (0 until list.length()).map(list::getJSONObject).firstOrNull { it.getString("request") == request } }
            BulkFlagResult(row.subject, row.account, state?.getString("state") ?: "queued", label, row)
        }
    }

    /** The label choices shared by the selected Gmail messages; [choice] replaces them after a source is picked. */
    fun gmailBulkMoveChoice(choice: GmailBulkMoveChoice? = null) {
        val open = session ?: return
        if (choice != null) return run { selectedGmailMoveChoice = choice; publish() }
        val (entry, rows) = gmailSelection() ?: return
        worker.execute {
            val loaded = runCatching {
                val choices = open.gmailMoveChoices(entry)
                val items = rows.map { row ->
                    GmailBulkMoveItem(row, GmailReaderMoveChoice.from(entry, open.gmailActionSnapshot(JSONObject(row.key)), choices, "INBOX"))
                }
                // The labels offered are the first item's; the revision comes from the label list.
                GmailBulkMoveChoice(entry, selectedMail, choices.getString("revision"), items.first().choice!!.labels, items)
            }
            main.post {
                loaded.onSuccess { selectedGmailMoveChoice = it }.onFailure { mailNotice = "Labels could not be read (${it.message})." }
                publish()
            }
        }
    }

    /** Moves every selected Gmail message that has a source to [destination], each as its own change in one batch. */
    fun gmailBulkLabelMove(destination: GmailMoveLabel) {
        val open = session ?: return
        val choice = selectedGmailMoveChoice ?: return
        // Only items that can move to this destination are included.
        val moving = choice.items.filter { item -> item.choice?.destinations?.any { it.id == destination.id } == true }
        worker.execute {
            val results = try {
                // Each item carries its source label id, a JSON null for none.
                val items = moving.map { gmailItem(open, it.row.key).put("source", it.choice!!.source!!.id ?: JSONObject.NULL) }
                val batch = GmailActionHistory.page(choice.entry, open.prepareGmailLabelMoveBatch(choice.entry, org.json.JSONArray(items), destination.id!!, choice.revision))
                val first = MessageReader(moving.first().row.key, moving.first().row.subject, moving.first().row.from, null, null, false, "")
                gmailResults(choice.entry, moving.map { it.row }, GoogleReaderAction(first, JSONObject(), null, batch = batch, items = batch.rows), "Labels")
            } catch (failure: Exception) {
                moving.map { BulkFlagResult(it.row.subject, it.row.account, "Not changed (${failure.message})", "Labels", it.row) }
            }
            main.post {
                selectedGmailMoveChoice = null
                bulkFlagResults = results
                refreshShown()
            }
        }
    }

    /** The account's Gmail action history, all or pending only; with older, the page after the rows shown. */
    fun loadGmailHistory(account: String, pendingOnly: Boolean, older: Boolean = false) {
        val open = session ?: return
        val entry = workspace.accounts.firstOrNull { it.id == account } ?: return
        val shown = gmailActionHistory?.takeIf { older }
        worker.execute {
            val page = runCatching {
                // Pages of 50 rows; paging appends to the rows shown.
                GmailActionHistory.page(entry, open.gmailActionPage(entry, shown?.next, 50, pendingOnly), shown?.rows.orEmpty(), pendingOnly = pendingOnly)
            }
            main.post {
                page.onSuccess { gmailActionHistory = it }.onFailure { mailNotice = "The Gmail history could not be read (${it.message})." }
                publish()
            }
        }
    }

    /** Opens [key] again in the reader and sets its notices once it is there. */
    private fun reopen(key: String, notices: (MessageReader) -> Unit) {
        // openMessage queues its read first; the empty worker task queues after it, so the notices
        // land on the reopened reader.
        openMessage(key)
        worker.execute { main.post { reader?.let(notices); publish() } }
        // The shown rows are refreshed as well.
        refreshShown()
    }

    private fun publish() {
        // Must run on the main thread, since setting LiveData.value requires it; every field goes
        // into a new SetupState each time.
        state.value = SetupState(
            workspace = workspace,
            ready = ready,
            busy = busy,
            notice = notice,
            pendingImport = null,
            hasExport = false,
            mailReady = mailReady,
            mailRows = mailRows,
            mailNotice = mailNotice,
            nextMail = nextMail != null,
            query = searchQuery,
            draft = draft,
            outbox = outbox,
            draftShelf = draftShelf,
            notificationReplies = notificationReplies,
            notificationReplyNotice = notificationReplyNotice,
            sendNotice = sendNotice,
            delivering = delivery != null,
            savedSentHistory = savedSentHistory,
            filingSentCopy = pendingFiling != null,
            templateRows = templateRows,
            templateAccount = templateAccount,
            draftAccounts = workspace.accounts.map { it.id }.toSet(),
            accountIssues = emptySet(),
            verifying = false,
            incomingVerified = incomingVerified,
            inboxStatus = inboxStatus,
            reader = reader,
            calendarRecovery = calendarRecovery,
            calendarReview = calendarReview,
            calendarAccounts = calendarAccounts,
            agenda = agenda,
            calendarReminders = calendarReminders,
            foregroundInboxChecking = foregroundCheck != null,
            outgoingVerified = outgoingVerified,
            mailReadFilter = mailReadFilter,
            mailCategoryFilter = mailCategoryFilter,
            mailAccountFilter = mailAccountFilter,
            googleSignIn = googleSignIn,
            googleVerified = googleVerified,
            folderChoice = folderChoice,
            checkingSentFolder = checkingSentFolder,
            cacheSettings = cacheSettings,
            gmailCache = gmailCache,
            swipeChanges = swipeChanges,
            automaticReadUpdating = automaticReadUpdating,
            senderRules = senderRules,
            folderBrowser = folderBrowser,
            gmailLabelBrowser = gmailLabelBrowser,
            searchNotice = searchNotice,
            providerResults = providerResults,
            selectedMail = selectedMail,
            bulkFlagResults = bulkFlagResults,
            moveHistory = moveHistory,
            flagHistory = flagHistory,
            selectedGmailMoveChoice = selectedGmailMoveChoice,
            gmailActionHistory = gmailActionHistory,
            imapAttachmentDownloadKey = imapAttachmentDownloadKey,
            pendingWorkspaceReview = workspaceReview,
        )
    }

    override fun onCleared() {
        // cleared is set first, so running grants, checks and downloads see it through their
        // continue checks.
        cleared = true
        flagBatch?.cancel()
        foregroundCheck?.cancel()
        stopGmailDownload()
        workspaceReview?.close()
        // The session closes after tasks already queued; shutdown then lets the queue finish and
        // takes no new tasks.
        worker.execute {
            session?.close()
            session = null
        }
        worker.shutdown()
    }
}

/** The mail rows of a page's "headers". */
private fun headerRows(page: JSONObject): List<MailRow> {
    // Each header's key object becomes the row key as JSON text; a missing subject or from reads
    // as empty, a missing unread as false.
    val headers = page.getJSONArray("headers")
    return (0 until headers.length()).map { index ->
        val header = headers.getJSONObject(index)
        val key = header.getJSONObject("key")
        MailRow(
            key.getString("account"),
            header.optString("subject"),
            header.optString("from"),
            header.optBoolean("unread"),
            key.toString(),
            MailDateTime.fromHeader(header),
        )
    }
}
/** What an encrypted transfer file holds. */
enum class TransferContents(val label: String) { WORKSPACE("Workspace"), ACCOUNTS("Accounts only"), TEMPLATES("Templates") }

/**
 * Null for an unknown id or an account whose connection is not IMAP.
 */
fun Workspace.imapConnection(account: String): Connection.Imap? =
    accounts.firstOrNull { it.id == account }?.config?.connection as? Connection.Imap

/** The draft as the core saves it. */
private fun DraftEditor.json(): JSONObject = JSONObject()
    .put("to", to).put("cc", cc).put("bcc", bcc).put("subject", subject).put("body", body)
    .put("html", html ?: JSONObject.NULL)
    .put("reply_context", replyContext?.let(::JSONObject) ?: JSONObject.NULL)
    .put("attachments", JSONArray(attachments.map { it.id }))

/** A fresh editor with this one's fields, for another hand-off after a refused one. */
private fun DraftEditor.reopened() = DraftEditor(account, revision, to, cc, bcc, subject, body, replyContext, attachments)
    .also { it.html = html }

private fun JSONObject.longOrNull(name: String): Long? = if (isNull(name)) null else getLong(name)

/**
 * No ids skip the core call.
 */
private fun draftFiles(open: NativeMailCore.Session, account: String, ids: List<String>): List<DraftAttachment> =
    if (ids.isEmpty()) emptyList() else open.draftFiles(account, ids, includeInline = true).let { files ->
        (0 until files.length()).map { files.getJSONObject(it) }.map { DraftAttachment(it.getString("id"), it.getString("name"), it.getLong("bytes"), it.optBoolean("inline")) }
    }

/** An editor on a draft the core gave back: {revision, draft{…}}. */
private fun savedEditor(open: NativeMailCore.Session, account: String, saved: JSONObject): DraftEditor {
    // Accepts both the wrapped shape and the bare draft, taking fields from draft when present;
    // the revision is always read from the top object.
    val fields = saved.optJSONObject("draft") ?: saved
    val ids = fields.optJSONArray("attachments")?.let { list -> List(list.length()) { list.getString(it) } }.orEmpty()
    return DraftEditor(
        account, saved.getString("revision"), fields.optString("to"), fields.optString("cc"), fields.optString("bcc"),
        fields.optString("subject"), fields.optString("body"),
        fields.optJSONObject("reply_context")?.toString(), draftFiles(open, account, ids),
    ).apply { html = if (fields.isNull("html")) null else fields.getString("html") }
}

private fun templateRows(open: NativeMailCore.Session, account: String): List<TemplateRow> = open.templates(account).let { rows ->
    (0 until rows.length()).map { rows.getJSONObject(it) }.map {
        // A null scope stays null.
        TemplateRow(it.getString("id"), it.getString("name"), if (it.isNull("scope")) null else it.getString("scope"), it.getString("revision"))
    }
}

/**
 * Filing status is present only when the row has a filing object.
 */
private fun outboxRow(row: JSONObject) = OutboxRow(
    row.getString("account"), row.getLong("row"), row.getString("request"), row.optString("recipient"),
    row.optString("subject"), row.getString("status"), row.optBoolean("can_return"),
    row.optJSONObject("filing")?.let {
        SentCopyStatus(
            it.getString("state"), if (it.isNull("folder")) null else it.getString("folder"), it.getBoolean("connection_current"),
            it.getBoolean("can_recheck"), it.optBoolean("review_required"), it.getLong("revision"), it.optBoolean("can_file"),
        )
    },
)

/**
 * 8 × 1024 × 1024 = 8,388,608 bytes across all of a draft's attachments.
 */
private const val DRAFT_ATTACHMENT_MAX_BYTES = 8 * 1024 * 1024

private const val DRAFT_ATTACHMENT_LIMIT_NOTICE =
    "No files were added. This draft would exceed the 8 MiB total attachment limit. " +
        "Choose smaller files or remove an attachment."

/** The attachment inventory of a Gmail attachments reply. */
private fun gmailInventory(reply: JSONObject): GmailInventory {
    val files = reply.getJSONArray("files")
    return GmailInventory(
        reply.getString("thread_id"),
        reply.getString("history_id"),
        (0 until files.length()).map(files::getJSONObject).map { file ->
            GmailFile(
                file.getJSONObject("descriptor").toString(), file.getString("name"), file.getString("media_type"),
                file.getLong("bytes"), file.getBoolean("inline"), file.getString("part"), file.getBoolean("cached"),
            )
        },
        reply.getBoolean("complete"),
    )
}

/**
 * Copies state from the previous reader of the same key onto the fresh one; the fresh reader keeps
 * its own body and headers.
 */
private fun MessageReader.withConversationFrom(previous: MessageReader): MessageReader = apply {
    check(key == previous.key)
    recipientHeaders = previous.recipientHeaders
    autoReadAttempted = previous.autoReadAttempted
    autoReadSuppressed = previous.autoReadSuppressed
    autoReadNotice = previous.autoReadNotice
    // The AI source carries over only when subject, sender and both bodies are unchanged.
    if (subject == previous.subject && from == previous.from &&
        plain == previous.plain && html == previous.html
    ) {
        aiSource = previous.aiSource
    }
    bodyLoadAttempted = previous.bodyLoadAttempted
    // htmlUnavailable carries over only for the same html.
    htmlUnavailable = previous.htmlUnavailable && html == previous.html
    if (html == previous.html) {
        // Preserve partial/full Show-images state only for the same HTML.
        remoteImagesHtml = previous.remoteImagesHtml
        remoteImageBitmaps = previous.remoteImageBitmaps
        remoteImagesNotice = previous.remoteImagesNotice
        remoteImagesLoaded = previous.remoteImagesLoaded
        remoteImagesTotal = previous.remoteImagesTotal
    }
    actionReviewOnly = previous.actionReviewOnly
    replyNotice = previous.replyNotice
    gmailBodyComplete = previous.gmailBodyComplete
    gmailActions = previous.gmailActions
    gmailInventory = previous.gmailInventory
    gmailActionNotice = previous.gmailActionNotice
    conversation = previous.conversation
    conversationTruncated = previous.conversationTruncated
    flagDisplay = previous.flagDisplay
    flagNotice = previous.flagNotice
    moves = previous.moves
    moveDestinations = previous.moveDestinations
    moveFolderSettings = previous.moveFolderSettings
    moveNotice = previous.moveNotice
}
