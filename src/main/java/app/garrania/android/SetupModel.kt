package app.garrania.android

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.Manifest
import app.garrania.transfer.Workspace
import java.util.concurrent.ExecutorService
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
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
    private var swipeChanges = emptyList<InboxSwipeChange>()
    private var automaticReadUpdating = false
    private var senderRules: SenderRules? = null
    private var folderBrowser: FolderBrowser? = null
    private var gmailLabelBrowser: GmailLabelBrowser? = null
    private var gmailDownload: AtomicBoolean? = null
    @Volatile private var gmailDownloadRun: NativeMailCore.Verification? = null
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
        publish()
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
                val rows = rows(page)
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
                ).apply {
                    recipientHeaders = ReaderRecipients.read(message)
                    try {
                        priorityContext = open.priorityContext(JSONObject(key))
                    } catch (failure: Exception) {
                        priorityNotice = "Priority could not be read (${failure.message})."
                    }
                }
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

    /** Shows the open message's remote images; with Wi-Fi-only set and no Wi-Fi, none are downloaded. */
    fun showImages() {
        val open = session ?: return
        val current = reader ?: return
        val html = current.html ?: return
        val app = getApplication<Application>()
        current.remoteImagesLoading = true
        current.remoteImagesNotice = ""
        publish()
        worker.execute {
            val policy = AttachmentNetworkPolicy(app)
            val outcome = runCatching {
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
                    if (images.size < current.remoteImagesTotal && !policy.allowed()) current.remoteImagesNotice = AttachmentNetworkPolicy.WAITING
                }.onFailure { current.remoteImagesNotice = "Images could not be loaded (${it.message})." }
                publish()
            }
        }
    }

    /** Marks the open IMAP message read on this device and its server, once per opened message, if it is unread. */
    fun autoRead(opened: MessageReader) {
        val open = session ?: return
        if (reader !== opened || opened.autoReadAttempted) return
        opened.autoReadAttempted = true
        val entry = workspace.accounts.firstOrNull { it.id == JSONObject(opened.key).getString("account") } ?: return
        if (mailRows.firstOrNull { it.key == opened.key }?.unread != true || workspace.imapConnection(entry.id) == null) return
        automaticReadUpdating = true
        publish()
        worker.execute {
            val failure = try {
                val request = UUID.randomUUID().toString()
                open.prepareFlag(request, JSONObject(opened.key), "seen", true)
                open.beginVerification().use { it.executeFlag(getApplication(), vault, entry, request, false) }
                null
            } catch (failure: Exception) {
                failure.message
            }
            main.post {
                automaticReadUpdating = false
                if (failure != null) opened.autoReadNotice = "The message could not be marked read on the server ($failure)."
                publish()
                refreshInbox()
            }
        }
    }

    /** Saves a swipe's move or flag on this device at once; the server gets it once due (applyDueSwipes) unless undone. */
    fun swipe(row: MailRow, action: InboxSwipeAction) {
        val open = session ?: return
        val request = UUID.randomUUID().toString()
        worker.execute {
            try {
                val key = JSONObject(row.key)
                val intent = action.role?.let { open.prepareMove(request, key, it) }
                    ?: open.prepareFlag(request, key, checkNotNull(action.flag), action.desired)
                val change = InboxSwipeChange(
                    request, row.account, row.subject, action, row.key, request, intent,
                    intent.optBoolean("prior"), SystemClock.uptimeMillis() + 5_000,
                )
                main.post {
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
        val due = swipeChanges.filter { it.stage == "queued" && it.canUndo && it.due <= now }
        due.forEach { change ->
            val entry = workspace.accounts.firstOrNull { it.id == change.account } ?: return@forEach
            change.stage = "applying"
            change.canUndo = false
            change.notice = "Applying on the server…"
            finishSwipe(change, "Saved on this device; the server could not be updated") {
                open.beginVerification().use {
                    if (change.action.role != null) it.executeMove(getApplication(), vault, entry, change.request, false)
                    else it.executeFlag(getApplication(), vault, entry, change.request, false)
                }
            }
        }
        if (due.isNotEmpty()) publish()
    }

    /** On the worker: a swipe's server step or undo; done, the change leaves the list, else it shows why not. */
    private fun finishSwipe(change: InboxSwipeChange, failed: String, step: () -> Unit) = worker.execute {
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
        if (change.stage != "queued" || !change.canUndo) return
        change.canUndo = false
        change.reversing = true
        publish()
        finishSwipe(change, "It could not be undone") {
            if (change.action.role != null) open.cancelMove(change.account, change.request)
            else open.cancelFlag(change.account, change.intent)
        }
    }

    /** Puts the open message, or (scope "sender") everything from its sender, in Priority or Other; null clears the choice. */
    fun choosePriority(scope: String, category: String?) {
        val open = session ?: return
        val current = reader ?: return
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
                    val shown = senderRules?.takeIf { after != null && it.account == account }?.rows.orEmpty()
                    senderRules = SenderRules(account, shown + rows, if (page.isNull("next")) null else page.getString("next"))
                }.onFailure { notice = "Sender rules could not be read (${it.message})." }
                publish()
            }
        }
    }

    fun removeSenderRule(rule: JSONObject) {
        val open = session ?: return
        worker.execute {
            val outcome = runCatching { open.removePrioritySenderRule(rule) }
            main.post {
                outcome.onFailure { notice = "The rule was not removed (${it.message})." }
                loadSenderRules(rule.getString("account"))
                refreshInbox()
            }
        }
    }

    private fun rows(page: JSONObject): List<MailRow> {
        val headers = page.getJSONArray("headers")
        return (0 until headers.length()).map(headers::getJSONObject).map { header ->
            val key = header.getJSONObject("key")
            MailRow(
                key.getString("account"), header.optString("subject"), header.optString("from"),
                header.optBoolean("unread"), key.toString(), MailDateTime.fromHeader(header),
            )
        }
    }

    /** Shows a folder's saved mail; with refresh, brings it up to date from the server first. */
    fun browseFolder(account: String, folder: String, refresh: Boolean = false) {
        val open = session ?: return
        val entry = workspace.accounts.firstOrNull { it.id == account } ?: return
        val app = getApplication<Application>()
        worker.execute {
            val synced = if (!refresh) null else runCatching {
                vault.withInboxCredential(entry) { current, password ->
                    open.beginVerification().use { it.syncFolder(app, current.id, folder, password.copyOf()) }
                }
            }
            val outcome = runCatching { open.cachedFolder(account, folder) }
            val statuses = runCatching { open.inboxSyncStatus() }.getOrNull()
            main.post {
                synced?.onFailure { notice = "$folder could not be checked (${it.message})." }?.onSuccess { notice = "" }
                outcome.onSuccess { page ->
                    val names = listOfNotNull(page.optJSONArray("folders"), synced?.getOrNull()?.optJSONArray("folders"))
                        .flatMap { list -> (0 until list.length()).map(list::getString) }
                    val choices = (folderBrowser?.takeIf { it.account == account }?.choices.orEmpty() + names).distinct()
                    val status = statuses?.let { list -> (0 until list.length()).map { InboxStatus.read(list.getJSONObject(it)) } }
                        ?.firstOrNull { it.account == account }
                    folderBrowser = FolderBrowser(
                        account, choices, folder, rows(page), page.optJSONObject("next"), status ?: inboxStatus[account],
                    )
                }.onFailure { notice = "$folder could not be read (${it.message})." }
                publish()
            }
        }
    }

    /** Shows a Gmail label's saved mail (null: all saved mail); with refresh, reads the label list from Gmail first. */
    fun browseLabel(account: String, label: String?, refresh: Boolean = false) {
        val open = session ?: return
        val entry = workspace.accounts.firstOrNull { it.id == account } ?: return
        val app = getApplication<Application>()
        worker.execute {
            val refreshed = if (!refresh) null else runCatching {
                BackgroundGoogleMailGrant.use(GooglePlayMailAuthorization(app), entry.config.email, { !cleared }) { token, scopes ->
                    open.beginVerification().use { it.gmailLabels(app, entry, token.copyOf(), scopes) }
                }
            }
            val outcome = runCatching { open.gmailLabelSettings(account) to open.cachedGmailLabel(account, label) }
            main.post {
                refreshed?.onFailure { notice = "Gmail labels could not be refreshed (${it.message ?: it.javaClass.simpleName})." }
                    ?.onSuccess { notice = "" }
                outcome.onSuccess { (settings, page) ->
                    val labels = settings.getJSONArray("labels")
                    val choices = listOf(GmailLabelChoice(null, "All saved mail")) +
                        (0 until labels.length()).map(labels::getJSONObject).map { GmailLabelChoice(it.getString("id"), it.getString("name")) }
                    gmailLabelBrowser = GmailLabelBrowser(
                        entry, choices, choices.firstOrNull { it.id == label } ?: choices.first(),
                        settings.getLong("updated"), rows(page), page.optJSONObject("next"),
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
        if (gmailDownload != null) return
        val app = getApplication<Application>()
        val stopped = AtomicBoolean(false)
        gmailDownload = stopped
        notice = "Downloading Gmail mail…"
        publish()
        Thread {
            val summary = try {
                val result = BackgroundGoogleMailGrant.use(GooglePlayMailAuthorization(app), entry.config.email, { !cleared && !stopped.get() }) { token, scopes ->
                    open.beginVerification().use { run ->
                        gmailDownloadRun = run
                        if (stopped.get()) run.cancel()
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
                if (result.getBoolean("foreground_paused")) "Gmail download paused after $saved. Download again to continue."
                else "Gmail download finished: $saved."
            } catch (failure: Exception) {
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
        gmailDownload?.set(true)
        gmailDownloadRun?.cancel()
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
            swipeChanges = swipeChanges,
            automaticReadUpdating = automaticReadUpdating,
            senderRules = senderRules,
            folderBrowser = folderBrowser,
            gmailLabelBrowser = gmailLabelBrowser,
        )
    }

    override fun onCleared() {
        cleared = true
        foregroundCheck?.cancel()
        stopGmailDownload()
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
