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
    private var searchQuery = ""
    private var searchNotice: String? = null
    private var providerResults: ProviderResults? = null
    private var selectedMail = emptySet<String>()
    private var bulkFlagResults = emptyList<BulkFlagResult>()
    private var flagBatch: OwnedFlagBatch? = null
    private var moveHistory: MoveHistory? = null
    private var flagHistory: FlagHistory? = null
    private var selectedGmailMoveChoice: GmailBulkMoveChoice? = null
    private var gmailActionHistory: GmailActionHistory? = null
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
        val query = searchQuery
        worker.execute {
            try {
                val page = if (query.isEmpty()) open.inbox(cursor, read, category, account) else open.search(query, read, category, account, cursor)
                val rows = headerRows(page)
                val statuses = open.inboxSyncStatus()
                val status = (0 until statuses.length())
                    .map { InboxStatus.read(statuses.getJSONObject(it)) }
                    .associateBy { it.account }
                main.post {
                    mailRows = if (older) mailRows + rows else rows
                    selectedMail = selectedMail.filterTo(mutableSetOf()) { key -> mailRows.any { it.key == key } }
                    inboxStatus = status
                    nextMail = page.optJSONObject("next")
                    mailReady = true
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
            val imap = JSONObject(key).optString("provider") == "imap"
            val flags = if (imap) runCatching { open.flagDisplay(JSONObject(key)) }.getOrNull() else null
            val moves = if (imap) runCatching { open.messageMoves(JSONObject(key)) }.getOrNull() else null
            val gmail = if (imap) null else runCatching { open.gmailActionSnapshot(JSONObject(key)) }.getOrNull()
            main.post {
                val previous = reader
                reader = if (previous != null && previous.key == key) opened.withConversationFrom(previous) else opened
                if (imap) reader?.let { it.flagDisplay = flags; it.moves = moves } else reader?.gmailActions = gmail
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

    /** Searches saved mail for the query and filters; leaving Search (blank query, no filters) shows the inbox again. */
    fun search(base: String, filters: CachedSearchFilters.Values) {
        val query = try {
            CachedSearchFilters.query(base, filters)
        } catch (failure: IllegalArgumentException) {
            searchNotice = failure.message
            publish()
            return
        }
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
        if (searchQuery.isEmpty()) return refreshInbox()
        val keys = org.json.JSONArray(mailRows.map { JSONObject(it.key) })
        val query = searchQuery
        worker.execute {
            val rows = runCatching { headerRows(open.refreshCachedSelection(keys, query, mailReadFilter, mailCategoryFilter, mailAccountFilter)) }
            main.post {
                rows.onSuccess { mailRows = it }
                publish()
            }
        }
    }

    /** Searches an IMAP folder on the server; with older, the page after the results shown. */
    fun searchServer(account: String, base: String, filters: CachedSearchFilters.Values, read: String, older: Boolean = false) {
        val open = session ?: return
        val entry = workspace.accounts.firstOrNull { it.id == account } ?: return
        val previous = providerResults?.takeIf { older }
        worker.execute {
            val results = try {
                val query = open.validateServerSearch(CachedSearchFilters.query(base, filters))
                val seen = when (read) { "read" -> true; "unread" -> false; else -> null }
                val page = vault.withInboxCredential(entry) { saved, password ->
                    open.beginVerification().use {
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
                searchNotice = if (results.rows.isEmpty()) "No messages on the server match." else null
                refreshInbox()
            }
        }
    }

    fun toggleSelection(key: String) {
        selectedMail = if (key in selectedMail) selectedMail - key else selectedMail + key
        publish()
    }

    fun clearSelection() {
        selectedMail = emptySet()
        bulkFlagResults = emptyList()
        selectedGmailMoveChoice = null
        publish()
    }

    private fun entryOf(key: String) = workspace.accounts.first { it.id == JSONObject(key).getString("account") }

    /** On the worker: records a flag change and sends it to the server; a failed send leaves it pending. */
    private fun sendFlag(open: NativeMailCore.Session, verification: NativeMailCore.Verification?, key: String, flag: String, desired: Boolean): String {
        val request = java.util.UUID.randomUUID().toString()
        open.prepareFlag(request, JSONObject(key), flag, desired)
        val run = { it: NativeMailCore.Verification -> it.executeFlag(getApplication(), vault, entryOf(key), request, false) }
        return (verification?.let(run) ?: open.beginVerification().use(run)).getString("state")
    }

    /** Marks the open message read or unread, or flags or unflags it. */
    fun flagMessage(flag: String, desired: Boolean) {
        val open = session ?: return
        val current = reader ?: return
        worker.execute {
            val notice = try {
                if (sendFlag(open, null, current.key, flag, desired) == "done") "" else "The server did not take the change; it is pending."
            } catch (failure: Exception) {
                "Changed on this device; the server change is pending (${failure.message})."
            }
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
                val intent = open.flagIntent(account, request) ?: error("The change is no longer saved.")
                if (retry) {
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
        val keys = mailRows.filter { it.key in selectedMail }
        val batch = OwnedFlagBatch()
        flagBatch = batch
        val action = if (flag == "seen") "Read state" else "Flag"
        worker.execute {
            val results = keys.map { row ->
                val status = try {
                    batch.run(open) { sendFlag(open, it, row.key, flag, desired) }.let { if (it == "done") "Done" else "Pending" }
                } catch (failure: Exception) {
                    "Not changed (${failure.message})"
                }
                BulkFlagResult(row.subject, row.account, status, action)
            }
            main.post {
                if (flagBatch === batch) flagBatch = null
                bulkFlagResults = results
                refreshShown()
            }
        }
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
                val id = if (action == "undo") java.util.UUID.randomUUID().toString().also { open.prepareMoveUndo(entry.id, it, request) } else request
                if (action == "cancel") {
                    open.cancelMove(entry.id, id)
                    "Move cancelled."
                } else {
                    val intent = open.reviewMove(entry.id, id, true)
                    val done = open.beginVerification().use { it.executeMove(getApplication(), vault, entry, id, false) }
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
            val names = folders.getJSONArray("folders").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("name") } }
            main.post { chosen(names, folders.getString("revision")) }
        }
    }

    /** Moves every selected message of one account to a role's folder or a chosen folder, reviewed as the person asked. */
    fun bulkMove(choice: SelectedFolderMoveChoice, role: String?, folder: String?) {
        val open = session ?: return
        worker.execute {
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
                mailNotice = "Moved $moved of ${choice.keys.size} messages to ${folder ?: role}."
                refreshShown()
            }
        }
    }

    /** Loads the move or flag history of an account; with older, the next page after the rows shown. */
    fun loadHistory(account: String, flags: Boolean, pendingOnly: Boolean, older: Boolean = false) {
        val open = session ?: return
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

    /** On the worker: a Google grant for [entry], leased to one run on a new verification, carried out by [runGoogle]. */
    private fun google(entry: LocalAccount, action: GoogleReaderAction?, search: GoogleProviderSearch?): JSONObject {
        val open = session ?: error("ANDROID-CORE-CLOSED")
        return BackgroundGoogleMailGrant.use(GooglePlayMailAuthorization(getApplication()), entry.config.email, { !cleared }) { token, scopes ->
            GoogleMailAccess(entry, scopes, token.copyOf(), GoogleAccessPurpose.MAIL) { !cleared }.use { lease ->
                open.beginVerification().use { operation ->
                    runGoogle(GoogleProfileRun(
                        java.util.UUID.randomUUID().toString(), entry, lease, operation, false, action?.reader, null, action, search, null, null, null,
                    ))
                }
            }
        }
    }

    /** A Gmail search, or each request of a reader action (one, or a batch's items); gives the search page or {intents}. */
    private fun runGoogle(run: GoogleProfileRun): JSONObject = run.lease.useToken { access, scopes ->
        val app = getApplication<Application>()
        run.search?.let { search ->
            return@useToken run.operation.gmailSearch(app, run.entry, search.query, search.read, search.anchor?.next, access.copyOf(), scopes)
        }
        val action = run.action ?: error("ANDROID-CORE-INPUT")
        val requests = action.items.map { it.getString("request") }.ifEmpty { listOfNotNull(action.request) }
        JSONObject().put("intents", org.json.JSONArray(requests.map { request ->
            if (run.stopped.get()) error("ANDROID-CORE-CANCELLED")
            runCatching { run.operation.gmailAction(app, run.entry, request, access.copyOf(), scopes).getJSONObject("intent") }
                .getOrElse { JSONObject().put("request", request).put("state", "queued") }
        }))
    }

    /** Searches Gmail on the server; with older, the page after the results shown. */
    fun searchGmail(account: String, base: String, filters: CachedSearchFilters.Values, read: String, older: Boolean = false) {
        val entry = workspace.accounts.firstOrNull { it.id == account } ?: return
        val previous = providerResults?.takeIf { older }
        worker.execute {
            val results = try {
                val query = CachedSearchFilters.query(base, filters)
                val page = google(entry, null, GoogleProviderSearch(query, read, previous, previous))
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
            val item = runCatching { gmailItem(open, current.key) }.getOrDefault(JSONObject())
            val request = queued ?: item.optString("request")
            val notice = try {
                if (undo) {
                    open.cancelGmailAction(key, request)
                } else {
                    if (queued == null) open.prepareGmailAction(key, item.getString("thread_id"), item.getString("history_id"), request, action!!)
                    else open.reviewGmailAction(key, request, item.getString("thread_id"), item.getString("history_id"))
                    google(entry, GoogleReaderAction(current, open.gmailActionSnapshot(key), request), null)
                }
                gmailOutcome(open.gmailActionSnapshot(key), request)
            } catch (failure: Exception) {
                runCatching { gmailOutcome(open.gmailActionSnapshot(key), request) }.getOrDefault("The Gmail change failed (${failure.message}).")
            }
            main.post { reopen(current.key) { it.gmailActionNotice = notice } }
        }
    }

    /** The label choices for moving the open Gmail message, from the inbox's point of view. */
    fun gmailMoveChoice(choice: GmailReaderMoveChoice? = null) {
        val open = session ?: return
        val current = reader ?: return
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
                open.prepareGmailLabelMove(key, item.getString("thread_id"), item.getString("history_id"), request, choice.source?.id, destination.id!!, choice.revision)
                google(choice.entry, GoogleReaderAction(current, open.gmailActionSnapshot(key), request), null)
                if (open.checkGmailLabelMove(key, request)) "Done: ${gmailActionLabel(gmailActionRows(open.gmailActionSnapshot(key)).first { it.getString("request") == request })}."
                else gmailOutcome(open.gmailActionSnapshot(key), request)
            } catch (failure: Exception) {
                "The label change failed (${failure.message})."
            }
            main.post { reopen(current.key) { it.gmailActionNotice = notice; it.gmailMoveChoice = null } }
        }
    }

    /** The selected Gmail messages of one account, or null. */
    private fun gmailSelection(): Pair<LocalAccount, List<MailRow>>? {
        val rows = mailRows.filter { it.key in selectedMail }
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
                val batch = GmailActionHistory.page(entry, open.prepareGmailActionBatch(entry, org.json.JSONArray(items), action))
                val first = MessageReader(rows.first().key, rows.first().subject, rows.first().from, null, null, false, "")
                gmailResults(entry, rows, GoogleReaderAction(first, JSONObject(), null, batch = batch, items = batch.rows), gmailActionLabel(action))
            } catch (failure: Exception) {
                rows.map { BulkFlagResult(it.subject, it.account, "Not changed (${failure.message})", gmailActionLabel(action), it) }
            }
            main.post { bulkFlagResults = results; refreshShown() }
        }
    }

    private fun gmailResults(entry: LocalAccount, rows: List<MailRow>, action: GoogleReaderAction, label: String): List<BulkFlagResult> {
        val done = runCatching { google(entry, action, null).getJSONArray("intents") }.getOrNull()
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
        val moving = choice.items.filter { item -> item.choice?.destinations?.any { it.id == destination.id } == true }
        worker.execute {
            val results = try {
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
        openMessage(key)
        worker.execute { main.post { reader?.let(notices); publish() } }
        refreshShown()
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
            query = searchQuery,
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
            searchNotice = searchNotice,
            providerResults = providerResults,
            selectedMail = selectedMail,
            bulkFlagResults = bulkFlagResults,
            moveHistory = moveHistory,
            flagHistory = flagHistory,
            selectedGmailMoveChoice = selectedGmailMoveChoice,
            gmailActionHistory = gmailActionHistory,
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
        flagBatch?.cancel()
        foregroundCheck?.cancel()
        worker.execute {
            session?.close()
            session = null
        }
        worker.shutdown()
    }
}

/** The mail rows of a page's "headers". */
private fun headerRows(page: JSONObject): List<MailRow> {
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
