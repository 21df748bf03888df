package app.garrania.android

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.garrania.transfer.Connection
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
    private val calendarVault = CalendarCredentialVault(application)
    private val calendarHistory = CalendarBrowseHistory()
    private val calendarChoice = CalendarChoiceStore(application.filesDir)
    private var calendarAccounts: CalendarAccounts? = null
    private var agenda: CalendarAgenda? = null
    private var calendarReview: CalendarReview? = null
    private var calendarReminders: CalendarRemindersView? = null
    private val filters = InboxFilterPrefs(application)
    private var mailReadFilter: String
    private var mailCategoryFilter: String
    private var mailAccountFilter: String? = null
    private var foregroundCheck: ForegroundInboxCheck? = null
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
            refreshCalendars()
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

    /** Reads the open message's saved calendar part into its invitation card. */
    fun previewInvitation() {
        val open = session ?: return
        val current = reader ?: return
        val file = current.files?.firstOrNull { calendarAttachment(it.name, it.mediaType) && it.cached } ?: return
        val part = JSONObject().put("kind", "imap").put("section", file.section)
        val attempt = ++current.invitationAttempt
        worker.execute {
            val preview = runCatching { open.cachedInvitationPreview(JSONObject(current.key), part) }
            main.post {
                if (current.invitationAttempt != attempt) return@post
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
        val request = java.util.UUID.randomUUID().toString()
        worker.execute {
            val review = runCatching {
                InvitationResponseReview(current.key, event, choice, request, open.prepareInvitationResponse(JSONObject(current.key), part, event, request))
            }
            main.post {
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
        review.attempted = true
        publish()
        worker.execute {
            val queued = runCatching {
                if (!send) {
                    open.closeInvitationResponse(review.handle)
                    null
                } else {
                    open.approveInvitationResponse(review.handle, review.choice).let {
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
            }
        }
    }

    /** Posts a calendar notice (and ends busy) on the main thread. */
    private fun calendarNotice(text: String) = main.post {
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
            val flow = CalendarSetupFlow()
            val choices = try {
                val setup = CalendarSetup(open, calendarVault).also { flow.owner = it }
                val key = setup.begin(java.util.UUID.randomUUID().toString(), endpoint.trim(), username.trim(), label.trim())
                flow.key = key
                setup.savePendingCredential(key, password.toByteArray())
                val found = setup.beginDiscovery().use {
                    flow.operation = it
                    it.discoverCalendar(getApplication(), calendarVault, key)
                }.getJSONArray("calendars")
                List(found.length()) { found.getJSONObject(it) }
                    .map { CalendarChoice(it.getString("href"), it.getString("name"), it.getBoolean("selectable")) }
            } catch (failure: Exception) {
                flow.cleanup()
                calendarNotice("The calendar account was not connected (${failure.message}).")
                return@execute
            }
            main.post {
                choose(choices) { selected ->
                    worker.execute {
                        val failure = try {
                            if (selected == null) flow.cancel() else flow.owner!!.activateDiscovered(flow.key!!, selected)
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
                if (shown == null || all.none { it.first.connection == shown.connection && it.second.reference == shown.reference }) {
                    agenda = null
                    (all.firstOrNull { CalendarChoiceStore.key("caldav", it.first.connection.account, it.second.reference) == remembered } ?: all.firstOrNull())
                        ?.let { (row, calendar) -> showCalendar(row.connection, calendar) }
                }
                publish()
            }
        }
    }

    /** Shows one calendar at its remembered position, and remembers it as the default. */
    fun showCalendar(connection: CalendarCredentialKey, calendar: CalendarDescriptor) {
        val position = calendarHistory.position(historyKey(connection, calendar.reference))
        calendarChoice.remember("caldav", connection.account, calendar.reference)
        agenda = CalendarAgenda(connection, calendar.reference, calendar.title, position.start, position.days, position.zone)
        loadAgenda()
    }

    private fun historyKey(connection: CalendarCredentialKey, reference: String) =
        CalendarBrowseHistory.Key("caldav", connection.account, connection.generation, reference)

    /** Moves the agenda to another start day or span (1 or 7 days); the position is remembered. */
    fun moveAgenda(start: java.time.LocalDate, days: Int) {
        val shown = agenda ?: return
        agenda = shown.copy(start = start, days = days, events = emptyList(), next = null, firstPage = true)
        calendarHistory.remember(historyKey(shown.connection, shown.reference), CalendarBrowseHistory.Position(start, days, shown.zone))
        loadAgenda()
    }

    /** Reads the saved events of the agenda's window; with older, the page after those shown. */
    fun loadAgenda(older: Boolean = false, done: String = "") {
        val open = session ?: return
        val shown = agenda ?: return
        val cursor = if (older) shown.next ?: return else null
        publish()
        worker.execute {
            val next = try {
                val page = open.calendarWindow(JSONObject(shown.reference), shown.window(), cursor)
                val events = page.getJSONArray("events").let { list -> List(list.length()) { list.getJSONObject(it) } }
                val all = (if (older) shown.events + events else events).sortedWith(AgendaEventOrderComparator(shown))
                shown.copy(
                    events = all,
                    next = page.optJSONObject("next"),
                    firstPage = !older,
                    notice = done.ifEmpty { if (all.isEmpty()) "No saved events in this ${if (shown.days == 1) "day" else "week"}. Sync to read the server." else "" },
                )
            } catch (failure: Exception) {
                shown.copy(notice = "Saved events could not be read (${failure.message}).")
            }
            main.post {
                if (agenda?.reference == shown.reference && agenda?.start == shown.start && agenda?.days == shown.days) agenda = next
                publish()
            }
        }
    }

    /** Brings the agenda's calendar up to the server's, then shows it again. */
    fun syncCalendar() {
        val open = session ?: return
        val shown = agenda ?: return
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
            main.post { loadAgenda(done = text) }
        }
    }

    /** Reconnects a CalDAV account with a new password: a new credential generation replaces the old one once the server accepts it. */
    fun reconnectCalendar(row: CalendarAccountRow, password: String) {
        val open = session ?: return
        busy = true
        publish()
        worker.execute {
            val update = CalendarUpdate()
            val failure = try {
                val setup = CalendarSetup(open, calendarVault).also { update.owner = it }
                val prepared = setup.beginReconnect(row.connection)
                setup.savePendingCredential(prepared, password.toByteArray())
                try {
                    setup.beginDiscovery().use {
                        update.operation = it
                        it.discoverCalendar(getApplication(), calendarVault, prepared)
                    }
                    update.check()
                    setup.activateReconnect(row.connection, prepared)
                    setup.cleanupRetired()
                } catch (failure: Exception) {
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
            main.post { agenda = null }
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

    /** Saves a new event for the shown calendar as a local form and opens its review. */
    fun reviewCalendarEvent(fields: JSONObject) {
        val open = session ?: return
        val shown = agenda ?: return
        val href = JSONObject(shown.reference).getString("href")
        worker.execute {
            val review = try {
                val saved = open.saveLocalCaldavForm(
                    shown.connection, JSONObject(shown.reference), href, java.util.UUID.randomUUID().toString(), null, fields, shown.zone,
                )
                CalendarSetup(open, calendarVault).use {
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
                calendarReview = review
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
                    val collection = approved.getString("collection")
                    open.beginVerification().use { network ->
                        if (!network.checkCaldavCreateCapability(getApplication(), calendarVault, shown.connection, calendar, collection).getBoolean("can_create")) {
                            "“$title” is held: ${shown.title} does not accept new events."
                        } else {
                            val staged = setup.stageApprovedLocalCreate(held.receipt, calendar, id, approved.getString("revision"))
                            network.sendStagedCaldavCreate(
                                getApplication(), calendarVault, shown.connection, calendar, collection, held.receipt, id, staged.getString("held_revision"),
                            )
                            "“$title” was sent to ${shown.title}."
                        }
                    }
                }
            } catch (failure: Exception) {
                "“$title” was not sent (${failure.message})."
            }
            main.post { loadAgenda(done = text) }
        }
    }

    /** Opens the reminder preview for an agenda event, with the reminders saved so far. */
    fun previewReminder(event: JSONObject) {
        val open = session ?: return
        val shown = agenda ?: return
        worker.execute {
            val view = try {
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

    /** Saves the reviewed reminder (or, with [dismiss], removes a saved one) and arms the next alarm. */
    fun changeReminder(dismiss: String? = null) {
        val open = session ?: return
        val review = calendarReminders?.review
        worker.execute {
            val view = try {
                val rows = if (dismiss != null) {
                    open.dismissCalendarReminder(dismiss).also { LocalCalendarReminders.cancelNotification(getApplication(), dismiss) }
                } else {
                    review ?: return@execute
                    open.scheduleCalendarReminder(
                        java.util.UUID.randomUUID().toString(), review.target, review.window, review.zone, review.selectedLead ?: return@execute, review.showTitle,
                    )
                }
                LocalCalendarReminders.arm(getApplication(), open)
                CalendarRemindersView(rows, notice = if (dismiss != null) "Reminder removed." else "Reminder saved. It is kept only on this device.")
            } catch (failure: Exception) {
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
            calendarReview = calendarReview,
            calendarAccounts = calendarAccounts,
            agenda = agenda,
            calendarReminders = calendarReminders,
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
