package app.garrania.android

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.garrania.transfer.AppPreferences
import app.garrania.transfer.Connection
import app.garrania.transfer.EncryptedTransfer
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.Manifest
import app.garrania.transfer.PortableAppearance
import app.garrania.transfer.TemplateExportBundle
import app.garrania.transfer.Workspace
import app.garrania.transfer.WorkspaceBundle
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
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
    private var workspaceReview: WorkspaceImportReview? = null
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

    /**
     * Seals the chosen accounts into an encrypted transfer file at [uri]: a workspace file with the
     * chosen parts, an accounts-only file, or the accounts' templates (J79).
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
        val open = session ?: return password.fill('\u0000')
        busy = true
        notice = "Saving the transfer file…"
        publish()
        worker.execute {
            val app = getApplication<Application>()
            val outcome = try {
                val current = vault.load()
                val entries = current.accounts.filter { it.id in ids }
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
                            val preferences = if (appearance) portable(AppearancePreferenceStore(app).snapshot()) else null
                            NativeMailCore.sealWorkspaceFile(
                                open.exportWorkspaceBundle(entries, manifest, templates, focused, preferences),
                                password, credentials, templates, focused, preferences != null,
                            )
                        }
                    }
                }
                checkNotNull(app.contentResolver.openOutputStream(uri, "wt")).use { it.write(sealed) }
                "Saved an encrypted transfer file with ${entries.size} account(s)."
            } catch (failure: Exception) {
                "The transfer file was not saved (${failure.message})."
            } finally {
                password.fill('\u0000')
            }
            main.post {
                busy = false
                notice = outcome
                publish()
            }
        }
    }

    /** Opens an encrypted transfer file with its password and puts what it holds up for review (J80). */
    fun openTransfer(uri: Uri, password: CharArray) {
        val open = session ?: return password.fill('\u0000')
        busy = true
        notice = "Opening the transfer file…"
        publish()
        worker.execute {
            val app = getApplication<Application>()
            val review = try {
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
            main.post { showReview(review) }
        }
    }

    /** On the worker: a review of [bundle] against the saved workspace, checked by the core. */
    private fun reviewImport(open: NativeMailCore.Session, bundle: WorkspaceBundle): WorkspaceImportReview {
        val review = WorkspaceImportReview(vault.load(), bundle, AppearancePreferenceStore(getApplication()).snapshot().revision)
        try {
            review.validateNative(open)
        } catch (failure: Exception) {
            review.close()
            throw failure
        }
        return review
    }

    /** On the worker: a review of a workspace that arrived over pairing (J81). */
    fun reviewReceived(bundle: WorkspaceBundle): WorkspaceImportReview =
        reviewImport(checkNotNull(session) { "ANDROID-CORE-CLOSED" }, bundle)

    /**
     * On the worker: exports the chosen accounts and parts of [source] and sends them over
     * [pairing] while [current] holds (J82).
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
        val open = checkNotNull(session) { "ANDROID-CORE-CLOSED" }
        val entries = source.accounts.filter { it.id in ids }
        val preferences = appearance?.let(::portable)
        vault.withReviewedExport(source) {
            AppearancePreferenceStore(getApplication()).withCurrent(appearance) {
                val bundle = open.exportWorkspaceBundle(entries, source.exportSelected(ids, credentials), templates, focused, preferences)
                check(current())
                pairing.sendWorkspace(bundle, credentials, templates, focused, preferences != null)
            }
        }
    }

    private fun portable(appearance: AppearancePreferenceStore.Snapshot) =
        AppPreferences(PortableAppearance.valueOf(appearance.theme.uppercase()))

    fun showReview(review: WorkspaceImportReview) {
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
     * inbox rules in the core and the imported appearance (J80, J83, J84).
     */
    fun importReviewed(selected: Set<Int>, templates: Boolean, focused: Boolean, appearance: Boolean, credentials: Boolean) {
        val open = session ?: return
        val review = workspaceReview ?: return
        busy = true
        publish()
        worker.execute {
            val app = getApplication<Application>()
            val outcome = try {
                val current = review.destination()
                val result = review.stage(current, selected, templates, focused, appearance, credentials)
                vault.saveReviewed(current, result.workspace)
                review.close()
                val registered = result.workspace.accounts.mapNotNull { entry ->
                    entry.id.takeIf { runCatching { open.register(entry) }.isSuccess }
                }.toSet()
                var loaded = TemplateImportRecovery.recover(
                    open, result.workspace, registered, vault::admitReviewed, vault::saveReviewed, vault::load,
                )
                loaded = AppearanceImportRecovery.recover(vault, loaded, AppearancePreferenceStore(app))
                val waiting = loaded.accounts.count { it.hasPendingContent } + if (loaded.pendingAppearanceImport != null) 1 else 0
                loaded to "Imported ${result.addedIds.size} account(s)" +
                    (if (result.skippedEmails.isEmpty()) "" else "; already here: ${result.skippedEmails.joinToString()}") +
                    (if (waiting == 0) "." else ". $waiting part(s) will be applied when the app opens again.")
            } catch (failure: Exception) {
                null to "Nothing was imported (${failure.message})."
            }
            main.post {
                if (review === workspaceReview && outcome.first != null) workspaceReview = null
                outcome.first?.let { workspace = it }
                busy = false
                notice = outcome.second
                publish()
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
            pendingWorkspaceReview = workspaceReview,
        )
    }

    override fun onCleared() {
        cleared = true
        foregroundCheck?.cancel()
        workspaceReview?.close()
        worker.execute {
            session?.close()
            session = null
        }
        worker.shutdown()
    }
}

/** What an encrypted transfer file holds. */
enum class TransferContents(val label: String) { WORKSPACE("Workspace"), ACCOUNTS("Accounts only"), TEMPLATES("Templates") }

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
