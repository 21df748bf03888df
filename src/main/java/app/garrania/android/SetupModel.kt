package app.garrania.android

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.garrania.transfer.Account
import app.garrania.transfer.Connection
import app.garrania.transfer.FolderMapping
import app.garrania.transfer.SignatureDefaults
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.Manifest
import app.garrania.transfer.Workspace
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
    @Volatile private var cleared = false
    private var googleSignIn: GoogleSignInView? = null
    private var googleVerified = emptySet<String>()
    private var folderChoice: FolderChoice? = null
    private var checkingSentFolder = false
    private var cacheSettings: CacheSettings? = null
    private var gmailCache = emptyMap<String, GmailCacheView>()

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
                val (imported, id) = importAccount(settings.account())
                val next = imported.withImapPassword(id, password)
                vault.save(next)
                next
            } catch (failure: Exception) {
                notAdded(failure)
                return@execute
            }
            verifyAccount(open, added, added.accounts.last(), "Added")
        }
    }

    /** On the worker: [account] added to the saved workspace, with its new id; a mailbox already here is refused. */
    private fun importAccount(account: Account): Pair<Workspace, String> {
        val result = vault.load().importSelected(Manifest(1, listOf(account)), setOf(0))
        check(result.skippedEmails.isEmpty()) { "This mailbox is already on this device." }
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

    /** Saves a Gmail account for [email], then hands it to [signIn] to get Google's access to its mail. */
    fun addGmailAccount(email: String, signIn: (LocalAccount) -> Unit) {
        session ?: return
        busy = true
        notice = "Adding the account…"
        publish()
        worker.execute {
            val added = try {
                val address = email.trim()
                val account = Account(address, address, Connection.Gmail(), emptyList(), FolderMapping(), emptyList(), SignatureDefaults())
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
                signIn(added.first.accounts.first { it.id == added.second })
            }
        }
    }

    /** Shows a Gmail sign-in's progress; one that ends without connecting leaves its message as the notice. */
    fun googleSignInChanged(view: GoogleSignInView) {
        googleSignIn = view.takeIf { it.active }
        if (!view.active && view.phase != GoogleMailAuthorizationStatus.FINISHED) notice = view.message
        publish()
    }

    /** With Google's access to a Gmail account: registers it, reads its profile and syncs its inbox, then [done]. */
    fun connectGmail(access: GoogleMailAccess, done: () -> Unit) {
        val open = session ?: return done()
        val entry = access.account
        worker.execute {
            val failure = try {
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
        checkingSentFolder = role == "sent"
        publish()
        worker.execute {
            val result = runCatching {
                val reply = if (role == "sent") {
                    open.setSentFolder(choice.account, folder, choice.revision)
                } else {
                    open.setActionFolder(choice.account, role, folder, choice.revision)
                }
                val saved = vault.load().let {
                    if (role == "sent") it.withSentFolder(choice.account, folder) else it.withActionFolder(choice.account, role, folder)
                }
                vault.save(saved)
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
        val entry = workspace.accounts.firstOrNull { account == null || it.id == account } ?: return
        worker.execute {
            val result = runCatching {
                val statuses = open.gmailCacheStatus()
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
            googleSignIn = googleSignIn,
            googleVerified = googleVerified,
            folderChoice = folderChoice,
            checkingSentFolder = checkingSentFolder,
            cacheSettings = cacheSettings,
            gmailCache = gmailCache,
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
