package app.garrania.android

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.MailNotificationSettings
import app.garrania.transfer.Manifest
import app.garrania.transfer.Workspace
import android.net.Uri
import android.provider.OpenableColumns
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the foreground mail session and the account workspace, and publishes the SetupState that
 * MainActivity renders. Every native and vault call runs on one worker thread; state changes
 * happen on the main thread.
 */
class SetupModel(application: Application) : AndroidViewModel(application) {
    private val vault = AccountVault(application)
    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var session: NativeMailCore.Session? = null
    private var workspace = Workspace()
    private var ready = false
    private var busy = true
    private var notice = "Opening saved mail…"
    private var mailReady = false
    private var mailRows = emptyList<MailRow>()
    private var mailNotice = ""
    private var nextMail: JSONObject? = null
    private var inboxStatus = emptyMap<String, InboxStatus>()
    private var reader: MessageReader? = null
    private var draft: DraftEditor? = null
    private var incomingVerified = emptySet<String>()
    private var outgoingVerified = emptySet<String>()
    private var calendarRecovery = CalendarSetupRecovery()
    private val filters = InboxFilterPrefs(application)
    private var mailReadFilter: String
    private var mailCategoryFilter: String
    private var mailAccountFilter: String? = null
    private var foregroundCheck: ForegroundInboxCheck? = null
    private var notificationTarget: MailNotificationTarget? = null
    private val replyStore = NotificationReplyStore(application)
    private var notificationReplies = emptyList<NotificationReplyView>()
    private var notificationReplyNotice = ""
    private var sendNotice: ComposeSendNotice? = null
    private var sendRow = 0L
    private var outbox = emptyList<OutboxRow>()
    private var draftShelf: DraftShelf? = null
    private var savedSentHistory: SavedSentHistory? = null
    private var pendingFiling: PendingSentFiling? = null
    @Volatile private var cleared = false

    val state = MutableLiveData<SetupState>()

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

    fun draftChanged(draft: DraftEditor) {
        this.draft = draft
        draft.dirty = true
        draft.editVersion += 1
        scheduleSave(draft)
        publish()
    }

    /** Closes the session while the app is not on screen, so that background jobs can open the store. */
    fun leave() {
        foregroundCheck?.cancel()
        worker.execute {
            session?.close()
            session = null
        }
    }

    /** Opens the session again when the app comes back. */
    fun enter() {
        if (ready) worker.execute { if (session == null && !cleared) openStore() }
    }

    /** Runs [action] on the main thread once the session that is opening (after [enter]) is open. */
    fun whenOpen(action: () -> Unit) {
        worker.execute { main.post(action) }
    }

    /** Opens the composer on the account's open draft, or on a new one. */
    fun compose(account: String? = null) {
        val open = session ?: return
        val id = account ?: mailAccountFilter ?: workspace.accounts.firstOrNull()?.id ?: return
        worker.execute {
            val saved = try {
                open.loadDraft(id)?.let { savedEditor(open, id, it) }
            } catch (failure: Exception) {
                main.post { mailNotice = "The draft could not be opened (${failure.message})."; publish() }
                return@execute
            }
            main.post {
                draft = saved ?: DraftEditor(id, null, "", "", "", "", "")
                publish()
            }
        }
    }

    /** Leaves the composer; what was typed is saved on this device first. */
    fun closeDraft() {
        val editor = draft ?: return
        saveDraft(editor) {
            if (draft === editor) draft = null
            publish()
        }
    }

    private fun scheduleSave(editor: DraftEditor) {
        if (editor.flushRequested) return
        editor.flushRequested = true
        main.postDelayed({
            editor.flushRequested = false
            saveDraft(editor)
        }, 800)
    }

    /** Saves the draft when it changed or was never saved, then runs [then] on the main thread. */
    private fun saveDraft(editor: DraftEditor, then: () -> Unit = {}) {
        val open = session ?: return
        if (editor.saving || editor.saveBlocked || editor.handingOff) return
        if (!editor.dirty && editor.revision != null) return then()
        editor.saving = true
        val version = editor.editVersion
        val payload = editor.json()
        val expected = editor.workerRevision
        worker.execute {
            val result = runCatching {
                editor.html?.let { payload.put("html", open.sanitizeComposeHtml(it)) }
                open.saveDraft(editor.account, expected, payload).getString("revision")
            }
            main.post {
                editor.saving = false
                result.onSuccess { revision ->
                    editor.revision = revision
                    editor.workerRevision = revision
                    if (editor.editVersion == version) editor.dirty = false
                    editor.saveStatus = "Saved on this device."
                }.onFailure { failure ->
                    editor.saveBlocked = failure.message == "ANDROID-CORE-CONFLICT"
                    editor.saveStatus = "The draft could not be saved (${failure.message})."
                }
                publish()
                if (result.isSuccess) if (editor.dirty) scheduleSave(editor) else then()
            }
        }
    }

    /** Saves the draft, queues it in the outbox and lets the background job send it after the undo window. */
    fun send() {
        val editor = draft ?: return
        val entry = workspace.accounts.firstOrNull { it.id == editor.account } ?: return
        sendNotice = null
        saveDraft(editor) {
            val open = session ?: return@saveDraft
            val revision = editor.revision ?: return@saveDraft
            val (request, handed, payload) = editor.handoff(revision, editor.json())
            publish()
            worker.execute {
                val result = runCatching {
                    val row = open.queueCompose(editor.account, request, handed, payload).getLong("row")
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
                    refreshOutbox()
                }
            }
        }
    }

    /** Takes the message just queued back into the composer while its undo window is open. */
    fun undoSend() {
        val open = session ?: return
        val notice = sendNotice ?: return
        val row = sendRow
        worker.execute {
            val result = runCatching {
                val restored = open.undoComposeQueue(notice.account, row, notice.request)
                BackgroundOutboxStore(getApplication()).revoke(notice.account, row, notice.request)
                BackgroundOutboxDelivery.reconcile(getApplication())
                savedEditor(open, notice.account, restored)
            }
            main.post {
                result.onSuccess {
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
        val accounts = workspace.accounts.map { it.id }
        worker.execute {
            val result = runCatching {
                accounts.flatMap { account ->
                    val rows = open.composeOutboxPage(account).getJSONArray("rows")
                    (0 until rows.length()).map { outboxRow(rows.getJSONObject(it)) }
                }
            }
            main.post {
                result.onSuccess { outbox = it }.onFailure { notice = "The outbox could not be read (${it.message})." }
                publish()
            }
        }
    }

    /** Cancel, Restore cancelled or Return failed message to draft, on one outbox row. */
    fun changeOutbox(row: OutboxRow, action: String) {
        val open = session ?: return
        val entry = workspace.accounts.firstOrNull { it.id == row.account } ?: return
        worker.execute {
            val result = runCatching {
                val authority = BackgroundOutboxStore(getApplication())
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
                result.onSuccess { editor -> if (editor != null) draft = editor }
                    .onFailure { notice = "The outbox row was not changed (${it.message})." }
                publish()
                refreshOutbox()
            }
        }
    }

    /** Files a sent row's copy in the Sent folder (file), or checks whether the copy is there (recheck). */
    fun fileSentCopy(row: OutboxRow, recheck: Boolean) {
        val open = session ?: return
        val entry = workspace.accounts.firstOrNull { it.id == row.account } ?: return
        val filing = row.filing ?: return
        if (pendingFiling != null) return
        pendingFiling = PendingSentFiling(row, entry)
        publish()
        worker.execute {
            val result = runCatching {
                if (recheck) {
                    open.beginVerification().use { it.checkSentCopy(getApplication(), vault, entry, row.row, filing.revision) }
                } else {
                    open.beginDelivery().use { it.fileSentCopy(getApplication(), vault, entry, row.row, filing.revision) }
                }
            }
            main.post {
                pendingFiling = null
                notice = result.fold({ "Sent copy: $it." }, { "The Sent copy was not checked (${it.message})." })
                publish()
                refreshOutbox()
            }
        }
    }

    /** The messages sent from this device by one mailbox, newest first; before pages back. */
    fun readSavedSent(account: String? = null, before: Long? = null) {
        val open = session ?: return
        val id = account ?: savedSentHistory?.account ?: workspace.accounts.firstOrNull()?.id ?: return
        worker.execute {
            val result = runCatching {
                val page = open.composeSavedSentPage(id, before)
                val rows = page.getJSONArray("rows")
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
            val message = runCatching { open.savedSentMessage(row.account, row.row, row.request) }.getOrNull()
            main.post { if (message != null) show(SavedSentMessage(row.account, message)) }
        }
    }

    /** Keeps the open draft aside in Saved drafts and closes the composer. */
    fun shelveDraft() {
        val editor = draft ?: return
        saveDraft(editor) {
            val open = session ?: return@saveDraft
            worker.execute {
                val result = runCatching { open.shelveDraft(editor.account, editor.revision) }
                main.post {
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

    /** Reply, reply all (all) or forward (forward) to the open message, in a prefilled draft. */
    fun reply(all: Boolean, forward: Boolean = false) {
        val open = session ?: return
        val current = reader ?: return
        val key = JSONObject(current.key)
        val entry = workspace.accounts.firstOrNull { it.id == key.getString("account") } ?: return
        val config = entry.config
        val aliases = listOf(config.email) + config.identities.map { it.email }
        val signature = (if (forward) config.defaults.forward else config.defaults.reply)?.let { config.signatures.getOrNull(it)?.text }
        worker.execute {
            val result = runCatching {
                if (!forward) {
                    ReplySignatureRecovery.prepare(open, entry.id, key, all, aliases, signature)
                } else {
                    open.loadDraft(entry.id)?.let { open.shelveDraft(entry.id, it.getString("revision")) }
                    val prepared = open.prepareForward(key, "Fwd: ")
                    val ids = prepared.optJSONArray("attachments")?.let { list -> List(list.length()) { list.getString(it) } }.orEmpty()
                    DraftEditor(
                        entry.id, null, "", "", "", prepared.getString("subject"), prepared.getString("body"),
                        attachments = draftFiles(open, entry.id, ids),
                    ).apply { dirty = true }
                }
            }
            main.post {
                result.onSuccess {
                    draft = it
                    scheduleSave(it)
                }.onFailure { mailNotice = "The reply could not be prepared (${it.message})." }
                publish()
            }
        }
    }

    /** Adds picked files to the draft, up to 8 MiB in all. */
    fun attach(uris: List<Uri>) {
        val editor = draft ?: return
        val resolver = getApplication<Application>().contentResolver
        saveDraft(editor) {
            val open = session ?: return@saveDraft
            worker.execute {
                val result = runCatching {
                    val files = uris.map { uri ->
                        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                            if (it.moveToFirst()) it.getString(0) else null
                        } ?: uri.lastPathSegment.orEmpty()
                        Triple(name, resolver.getType(uri) ?: "application/octet-stream", resolver.openInputStream(uri)!!.use { it.readBytes() })
                    }
                    if (editor.attachments.sumOf { it.bytes } + files.sumOf { it.third.size.toLong() } > DRAFT_ATTACHMENT_MAX_BYTES) {
                        error(DRAFT_ATTACHMENT_LIMIT_NOTICE)
                    }
                    var revision = editor.revision
                    val added = files.map { (name, type, content) ->
                        val id = UUID.randomUUID().toString()
                        val reply = open.attachFile(editor.account, revision, editor.json(), id, name, type, content)
                        revision = reply.getString("revision")
                        DraftAttachment(id, name, content.size.toLong())
                    }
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

    /** Appends an address picked from the device's contacts to the To field. */
    fun addRecipient(address: String) {
        val editor = draft ?: return
        editor.to = listOf(editor.to.trim().trimEnd(','), address).filter { it.isNotEmpty() }.joinToString(", ")
        editor.addressReplacementVersion += 1
        draftChanged(editor)
    }

    /** Offers saved addresses that match what is typed last in a recipient field. */
    fun suggestRecipients(field: String, value: String) {
        val open = session ?: return
        val editor = draft ?: return
        val query = value.substringAfterLast(',').trim()
        if (query.isEmpty()) {
            editor.recipientChoices = null
            return
        }
        worker.execute {
            val rows = runCatching { open.recipientSuggestions(editor.account, query) }.getOrNull() ?: return@execute
            main.post {
                editor.recipientChoices = RecipientChoices(field, query, (0 until rows.length()).map { rows.getJSONObject(it) }.map {
                    RecipientChoice(it.getString("email"), it.optString("name"))
                })
                publish()
            }
        }
    }

    private fun openStore() {
        val opened = try {
            val keys = MailDatabaseKey(getApplication())
            val key = keys.loadOrCreate()
            try {
                BackgroundInboxSync.openForeground(keys.directory, key)
            } finally {
                key.fill(0)
            }
        } catch (failure: Exception) {
            main.post {
                busy = false
                notice = "Saved mail could not be opened (${failure.message}). Close the app and try again."
                publish()
            }
            return
        }
        session = opened
        val stored = vault.load()
        val registered = stored.accounts.mapNotNull { entry ->
            entry.id.takeIf { runCatching { opened.register(entry) }.isSuccess }
        }.toSet()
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
            notificationTarget?.let(::openNotification)
        }
    }

    /** Opens the message a notification names, or applies its Archive or Mark read, once saved mail is open. */
    fun openNotification(target: MailNotificationTarget) {
        notificationTarget = target.takeIf { session == null || !ready }
        if (notificationTarget != null) return
        if (target.change != null) return changeFromNotification(target, session!!)
        openMessage(target.key)
        if (target.reply) worker.execute {
            main.post { if (reader?.matchesDisplayKey(target.key) == true) reply(all = false) }
        }
    }

    /** Reads the replies saved from notifications, each beside its outbox row once it has one. */
    fun refreshNotificationReplies() {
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
        val entry = workspace.accounts.firstOrNull { it.id == JSONObject(ticket.key).getString("account") } ?: return
        val app = getApplication<Application>()
        worker.execute {
            val result = runCatching {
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
                notificationReplyNotice = result.fold(
                    { if (it.receipt?.committed == true) "The reply is in the outbox." else "The reply did not reach the outbox." },
                    { "The reply status could not be checked (${it.message})." },
                )
                refreshNotificationReplies()
            }
        }
    }

    /** Archives an IMAP message or marks it read on its server, then clears the account's alert. */
    private fun changeFromNotification(target: MailNotificationTarget, open: NativeMailCore.Session) {
        val key = JSONObject(target.key)
        val entry = workspace.accounts.firstOrNull { it.id == key.getString("account") } ?: return
        val request = target.request ?: return
        if (key.getString("provider") != "imap") return
        val app = getApplication<Application>()
        worker.execute {
            val done = try {
                open.beginVerification().use {
                    if (target.change == "archive") {
                        // Tapping Archive on the notification is the review of the move it prepares.
                        if (open.prepareMove(request, key, "archive").optString("state") == "review") open.reviewMove(entry.id, request, true)
                        it.executeMove(app, vault, entry, request, false)
                    } else {
                        open.prepareFlag(request, key, "seen", true)
                        it.executeFlag(app, vault, entry, request, false)
                    }
                }
                MailNotifications.cancelAccount(app, entry.id)
                if (target.change == "archive") "Archived from the notification." else "Marked read from the notification."
            } catch (failure: Exception) {
                "The notification action did not finish (${failure.message})."
            }
            main.post {
                notice = done
                publish()
                refreshInbox()
            }
        }
    }

    /** Saves one mailbox's new-mail alert choices in the account vault. */
    fun setNotificationSettings(id: String, settings: MailNotificationSettings) {
        worker.execute {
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
        filters.save(read, category)
        mailReadFilter = read
        mailCategoryFilter = category
        mailAccountFilter = account
        refreshInbox()
    }

    /** Reads the newest page of saved mail, or with older the page after the rows shown, and each account's sync status. */
    fun refreshInbox(older: Boolean = false) {
        val open = session ?: return
        val cursor = if (older) nextMail ?: return else null
        val read = mailReadFilter
        val category = mailCategoryFilter
        val account = mailAccountFilter
        worker.execute {
            try {
                val page = open.inbox(cursor, read, category, account)
                val headers = page.getJSONArray("headers")
                val rows = (0 until headers.length()).map { index ->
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
                val statuses = open.inboxSyncStatus()
                val status = (0 until statuses.length())
                    .map { InboxStatus.read(statuses.getJSONObject(it)) }
                    .associateBy { it.account }
                main.post {
                    mailRows = if (older) mailRows + rows else rows
                    inboxStatus = status
                    nextMail = page.optJSONObject("next")
                    mailReady = true
                    mailNotice = if (mailRows.isEmpty()) "No saved messages here yet." else ""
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
        if (foregroundCheck != null) return
        val app = getApplication<Application>()
        val check = ForegroundInboxCheck(
            app, open, vault, GooglePlayMailAuthorization(app), AttachmentNetworkPolicy(app), { !cleared },
        )
        val accounts = workspace.accounts
        foregroundCheck = check
        publish()
        Thread {
            val result = check.run(
                accounts,
                headersCommitted = { main.post(::refreshInbox) },
                progress = { done, total -> main.post { progress("Checking $done of $total") } },
            )
            main.post {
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
                val result = vault.load().importSelected(Manifest(1, listOf(settings.account())), setOf(0))
                check(result.skippedEmails.isEmpty()) { "This mailbox is already on this device." }
                val next = result.workspace.withImapPassword(result.addedIds.single(), password)
                vault.save(next)
                next
            } catch (failure: Exception) {
                main.post {
                    busy = false
                    notice = "The account was not added: ${failure.message}"
                    publish()
                }
                return@execute
            }
            verifyAccount(open, added, added.accounts.last(), "Added")
        }
    }

    /** Enters or replaces an IMAP account's password, then checks both servers again. */
    fun setImapPassword(id: String, password: String) {
        val open = session ?: return
        busy = true
        publish()
        worker.execute {
            val next = try {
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
        val failure = try {
            open.register(entry)
            vault.withSendingCredential(entry) { account, secret ->
                open.beginVerification().use {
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
            workspace = saved
            busy = false
            if (failure == null) {
                notice = "$done ${entry.config.email}. Incoming and outgoing mail are verified."
                incomingVerified = incomingVerified + entry.id
                outgoingVerified = outgoingVerified + entry.id
            } else {
                notice = "$done ${entry.config.email}, but it could not be verified ($failure)."
                incomingVerified = incomingVerified - entry.id
                outgoingVerified = outgoingVerified - entry.id
            }
            publish()
        }
    }

    /** Opens a saved message in the reader; the conversation state stays when the same message reopens. */
    fun openMessage(key: String) {
        val open = session ?: return
        worker.execute {
            val opened = try {
                val message = open.cachedMessage(JSONObject(key))
                val plain = if (message.isNull("plain")) null else message.getString("plain")
                val html = if (message.isNull("html")) null else message.getString("html")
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
                ).apply { recipientHeaders = ReaderRecipients.read(message) }
            } catch (failure: Exception) {
                main.post {
                    mailNotice = "The message could not be opened (${failure.message})."
                    publish()
                }
                return@execute
            }
            main.post {
                val previous = reader
                reader = if (previous != null && previous.key == key) opened.withConversationFrom(previous) else opened
                publish()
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
        current.bodyLoadAttempted = true
        worker.execute {
            try {
                vault.withInboxCredential(entry) { account, password ->
                    open.beginInboxRead(account.id).use {
                        it.fetchMessage(getApplication(), JSONObject(current.key), password.copyOf(), true)
                    }
                }
                main.post { openMessage(current.key) }
            } catch (failure: Exception) {
                main.post {
                    mailNotice = "The message body could not be downloaded (${failure.message})."
                    publish()
                }
            }
        }
    }

    private fun publish() {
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
            query = "",
            draft = draft,
            outbox = outbox,
            draftShelf = draftShelf,
            notificationReplies = notificationReplies,
            notificationReplyNotice = notificationReplyNotice,
            sendNotice = sendNotice,
            savedSentHistory = savedSentHistory,
            filingSentCopy = pendingFiling != null,
            draftAccounts = workspace.accounts.map { it.id }.toSet(),
            accountIssues = emptySet(),
            verifying = false,
            incomingVerified = incomingVerified,
            inboxStatus = inboxStatus,
            reader = reader,
            calendarRecovery = calendarRecovery,
            foregroundInboxChecking = foregroundCheck != null,
            outgoingVerified = outgoingVerified,
            mailReadFilter = mailReadFilter,
            mailCategoryFilter = mailCategoryFilter,
            mailAccountFilter = mailAccountFilter,
        )
    }

    override fun onCleared() {
        cleared = true
        foregroundCheck?.cancel()
        worker.execute {
            session?.close()
            session = null
        }
        worker.shutdown()
    }
}

/**
 * Null when no account has this id or its connection is not IMAP.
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

private fun draftFiles(open: NativeMailCore.Session, account: String, ids: List<String>): List<DraftAttachment> =
    if (ids.isEmpty()) emptyList() else open.draftFiles(account, ids).let { files ->
        (0 until files.length()).map { files.getJSONObject(it) }.map { DraftAttachment(it.getString("id"), it.getString("name"), it.getLong("bytes")) }
    }

/** An editor on a draft the core gave back: {revision, draft{…}}. */
private fun savedEditor(open: NativeMailCore.Session, account: String, saved: JSONObject): DraftEditor {
    val fields = saved.optJSONObject("draft") ?: saved
    val ids = fields.optJSONArray("attachments")?.let { list -> List(list.length()) { list.getString(it) } }.orEmpty()
    return DraftEditor(
        account, saved.getString("revision"), fields.optString("to"), fields.optString("cc"), fields.optString("bcc"),
        fields.optString("subject"), fields.optString("body"),
        fields.optJSONObject("reply_context")?.toString(), draftFiles(open, account, ids),
    ).apply { html = if (fields.isNull("html")) null else fields.getString("html") }
}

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
 * 8 * 1024 * 1024 = 8,388,608 bytes in total. The notice text below states the same limit.
 */
private const val DRAFT_ATTACHMENT_MAX_BYTES = 8 * 1024 * 1024

private const val DRAFT_ATTACHMENT_LIMIT_NOTICE =
    "No files were added. This draft would exceed the 8 MiB total attachment limit. " +
        "Choose smaller files or remove an attachment."

/**
 * Carries per-conversation state from the previous reader onto this one. check throws
 * IllegalStateException if the keys differ.
 */
private fun MessageReader.withConversationFrom(previous: MessageReader): MessageReader = apply {
    check(key == previous.key)
    recipientHeaders = previous.recipientHeaders
    autoReadAttempted = previous.autoReadAttempted
    autoReadSuppressed = previous.autoReadSuppressed
    autoReadNotice = previous.autoReadNotice
    // The AI source is reused only when subject, sender and both bodies are unchanged.
    if (subject == previous.subject && from == previous.from &&
        plain == previous.plain && html == previous.html
    ) {
        aiSource = previous.aiSource
    }
    bodyLoadAttempted = previous.bodyLoadAttempted
    // Changed HTML clears the unavailable flag, so the new HTML gets its own attempt.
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
