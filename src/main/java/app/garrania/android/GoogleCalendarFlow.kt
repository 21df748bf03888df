/*
 * Runs the Google Calendar connection, agenda and event-permission flows behind one
 * GoogleCalendarPanel value, which is replaced as a whole and published through the changed
 * callback. Backend work runs on the worker executor, and its result is applied to state inside a
 * post to the main Handler. Flows that need a Google token store target and requested, then call
 * auth.begin. The authorization helper reports back through status, the consent callback and
 * grant. grant runs the verification and read or write as a Run, takes a fresh snapshot, and
 * clears target, requested and consent in its final post; the busy flag makes most entry points
 * return early while any of this is in flight.
 */
package app.garrania.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import app.garrania.transfer.Account
import app.garrania.transfer.Connection
import app.garrania.transfer.FolderMapping
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.Manifest
import app.garrania.transfer.SignatureDefaults
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * session may return null, and backend() then throws; backendFactory is called again on every
 * backend() call, so no backend object is kept between operations.
 */
class GoogleCalendarFlow(
    private val context: Context,
    private val worker: Executor,
    private val main: Handler,
    private val session: () -> NativeMailCore.Session?,
    private val changed: (GoogleCalendarPanel) -> Unit,
    port: GoogleMailAuthorizationPort = GooglePlayMailAuthorization(context),
    private val backendFactory: (NativeMailCore.Session) -> GoogleCalendarBackend =
        { NativeGoogleCalendarBackend(context, it) },
) : AutoCloseable {
    // Replaced, never mutated in place; snapshot and localWork read it from the worker thread, so
    // the volatile reference lets them see the latest panel.
    @Volatile
    var state = GoogleCalendarPanel()
        private set

    // Set only by close; emit, auth's current check and every posted result test it, so late
    // callbacks after close change nothing visible.
    @Volatile
    private var closed = false
    // Account whose authorization is in flight; grant and status do nothing useful without it, and
    // grant's final post clears it.
    private var target: GoogleCalendarAccount? = null
    // JSON request whose kind (connect, catalog, window, upgrade_owned_write, creation_work)
    // decides what grant does with the granted lease.
    private var requested: JSONObject? = null
    // Sign-in id paired with the consent PendingIntent; claim hands it out at most once, and
    // status drops it when the sign-in view is no longer active.
    private var consent: Pair<String, PendingIntent>? = null
    // The grant currently running; revoked and close stop it by this reference, and grant's
    // completion post is ignored once it points elsewhere.
    private var run: Run? = null
    // Set by cancel or by background(false) while connect or allowCreation is waiting on the
    // worker; their posted result then saves the work and stops before asking Google, and each new
    // flow resets it to false.
    private var deferAuthorization = false

    // Holds back emits while a finished run's result is being applied.
    private var settling = false
    // current answers false once closed. Otherwise the entry must belong to an account currently
    // shown, compared by identity.
    private val auth = GoogleMailAuthorization(
        port = port,
        current = { entry -> !closed && state.accounts.any { it.entry === entry } },
        consent = { id, intent -> consent = id to intent; emit() },
        granted = { grant(it) },
        changed = { id, status -> status(id, status) },
        revoked = { lease -> run?.takeIf { it.lease === lease }?.also { it.stopped.set(true); it.operation.cancel() } },
    )

    // While settling, the callbacks triggered by auth.finish or auth.cancel change state without
    // publishing, so grant's completion publishes once from its finally block.
    private fun emit() {
        if (!closed && !settling) {
            changed(state)
        }
    }

    // Each call builds a backend from the live session. Callers wrap it in runCatching, so a
    // closed session becomes a failure notice instead of a crash.
    private fun backend(): GoogleCalendarBackend {
        val active = session() ?: throw IllegalStateException("ANDROID-CORE-CLOSED")
        return backendFactory(active)
    }

    // Builds a minimal LocalAccount with the email in both address fields, a Gmail connection and
    // empty defaults. connect uses it to validate input, and snapshot uses it for accounts it has
    // not seen before.
    private fun entry(id: String, email: String) = LocalAccount(
        id,
        Account(
            email,
            email,
            Connection.Gmail(),
            emptyList(),
            FolderMapping(),
            emptyList(),
            SignatureDefaults(),
        ),
    )

    // Rebuilds the account list from the backend: the "connections" array first (pending false),
    // then "pending", with a catalog call for each connected account. Runs on the worker, and any
    // backend or JSON error propagates to the caller's runCatching.
    fun snapshot(): GoogleCalendarPanel {
        val backend = backend()
        val wire = backend.accounts()
        val known = state
        val accounts = listOf(false, true).flatMap { pending ->
            val array = wire.getJSONArray(if (pending) "pending" else "connections")
            // Each array is capped at 1000 entries; a longer one throws and fails the whole
            // snapshot.
            require(array.length() <= 1000)
            (0 until array.length()).map { array.getJSONObject(it) }.map { item ->
                val id = item.getString("account")
                val email = item.getString("label")
                // Reusing the existing LocalAccount object matters because auth's current check
                // and grant's lease check compare entries by identity; an id whose label changed
                // gets a new entry.
                val existing = known.accounts.firstOrNull { it.entry.id == id && it.entry.config.email == email }?.entry
                val entry = existing ?: entry(id, email)
                val generation = item.getLong("generation")
                val selector = JSONObject().put("account", id).put("generation", generation)
                val choices = if (pending) {
                    emptyList()
                } else {
                    val catalog = backend.catalog(selector)
                    val calendars = catalog.getJSONArray("calendars")
                    (0 until calendars.length())
                        .map { calendars.getJSONObject(it) }
                        .filter { it.getJSONObject("capabilities").optBoolean("read_windows") }
                        .map { CalendarDescriptor(it.getJSONObject("reference").toString(), it.getString("title")) }
                }
                GoogleCalendarAccount(entry, generation, pending, choices)
            }
        }
        val previous = known.agenda
        // The agenda survives only if its account id and generation still exist as a connected
        // account and its calendar reference is still listed. For example, an agenda on generation
        // 3 is dropped once the account reappears as generation 4.
        val agenda = previous?.let { old ->
            val account = accounts.firstOrNull {
                it.entry.id == old.account.entry.id &&
                    it.generation == old.account.generation &&
                    !it.pending
            }
            val descriptor = account?.choices?.firstOrNull { it.reference == old.calendar.reference }
            if (account == null || descriptor == null) {
                null
            } else {
                // Rebinds the agenda to the new account and descriptor objects, so identity checks
                // in open, update and loadAgenda match the refreshed list.
                old.copy(account = account, calendar = descriptor)
            }
        }
        // The old notice and sign-in view are kept; busy is cleared and ready set, so a caller
        // that wants to stay busy must set busy again.
        return known.copy(accounts = accounts, agenda = agenda, busy = false, ready = true)
    }

    // Replaces state with no busy check; nothing happens after close.
    fun adopt(value: GoogleCalendarPanel) {
        if (!closed) {
            state = value
            emit()
        }
    }

    // Shared path for backend work that needs no Google token: it sets busy and shows the message,
    // runs work on the worker, and posts the result back. If work fails, the panel current at post
    // time is kept with a failure notice, and busy is cleared in both cases.
    private fun localWork(message: String, work: () -> GoogleCalendarPanel) {
        if (closed || state.busy) return
        state = state.copy(busy = true, notice = message)
        emit()
        worker.execute {
            val result = runCatching(work)
            main.post {
                if (!closed) {
                    // getOrElse reads state when the post runs, not the state from before the work
                    // started.
                    state = result.getOrElse {
                        state.copy(
                            notice = "Saved Google Calendar state could not be read. Existing views were kept; refresh saved calendars to retry.",
                        )
                    }.copy(busy = false)
                    emit()
                }
            }
        }
    }

    // Validates the trimmed address, then on the worker reuses a saved account with the same email
    // (case-insensitive) or begins a new connection and snapshots again. On success it starts read
    // authorization unless a deferral happened meanwhile.
    fun connect(email: String) {
        if (closed || state.busy) return
        val address = email.trim()
        try {
            // The random id and the Manifest exist only to run validation on the address; any
            // exception counts as invalid input and leaves busy unchanged.
            Manifest(1, listOf(entry(UUID.randomUUID().toString(), address).config)).validate()
        } catch (exception: Exception) {
            state = state.copy(notice = "Enter the Google account's email address.")
            emit()
            return
        }
        // Cleared here so that only cancel or background calls made during this worker run defer
        // authorization.
        deferAuthorization = false
        state = state.copy(busy = true, notice = "Saving this Google Calendar connection…")
        emit()
        worker.execute {
            val result = runCatching {
                val before = snapshot()
                val existing = before.accounts.firstOrNull {
                    it.entry.config.email.equals(address, ignoreCase = true)
                }
                if (existing != null) {
                    before to existing
                } else {
                    backend().begin(UUID.randomUUID().toString(), address)
                    val after = snapshot()
                    // single throws if the new snapshot has no match or more than one, and that
                    // becomes the failure notice below.
                    after to after.accounts.single { it.entry.config.email.equals(address, ignoreCase = true) }
                }
            }
            main.post {
                if (!closed) {
                    result.onSuccess { (updated, account) ->
                        state = updated
                        // The snapshot already saved the connection; stopping here leaves it with
                        // busy false, so refresh can start authorization later.
                        if (deferAuthorization) {
                            state = state.copy(
                                busy = false,
                                notice = "Google Calendar connection saved. Choose Connect when you return.",
                            )
                            emit()
                            return@post
                        }
                        // The snapshot returned busy false, and start sets busy true again before
                        // anything is emitted.
                        start(account, null)
                    }.onFailure {
                        state = state.copy(
                            busy = false,
                            notice = "Google Calendar setup could not be saved. Refresh saved calendars before retrying.",
                        )
                        emit()
                    }
                }
            }
        }
    }

    // Only an account object from the current panel is accepted, so references held from an older
    // panel are ignored.
    fun refresh(account: GoogleCalendarAccount) {
        if (!closed && !state.busy && state.accounts.any { it === account }) start(account, null)
    }

    // Asks the backend to prepare owned-calendar write access on the worker. It then starts
    // authorization with purpose CALENDAR_OWNED_WRITE, recording the generation the backend
    // returned for grant to run and verify.
    fun allowCreation(account: GoogleCalendarAccount) {
        if (closed || state.busy || account.pending ||
            state.accounts.none { it === account }
        ) {
            return
        }
        deferAuthorization = false
        state = state.copy(
            busy = true,
            notice = "Preparing permission for calendars you own. No event is created by permission.",
        )
        emit()
        worker.execute {
            val result = runCatching { backend().beginOwnedWrite(account.selector()) }
            main.post {
                // A result for an account no longer in the panel, or one that arrives after close,
                // is dropped.
                if (closed || state.accounts.none { it === account }) return@post
                result.onFailure {
                    state = state.copy(
                        busy = false,
                        notice = "Refresh this Google account first, then request creation permission. Your draft and saved calendars are kept.",
                    )
                    emit()
                }.onSuccess { status ->
                if (deferAuthorization) {
                    state = state.copy(
                        busy = false,
                        notice = "Draft and permission request kept. Choose Allow event creation when you return.",
                    )
                    emit()
                    return@onSuccess
                }
                target = account
                requested = JSONObject()
                    .put("kind", "upgrade_owned_write")
                    .put("generation", status.getLong("generation"))
                    .put("account", account.entry.id)
                consent = null
                auth.begin(account.entry, GoogleAccessPurpose.CALENDAR_OWNED_WRITE)
                }
            }
        }
    }

    // Synchronous. It returns what auth.begin returns, or null with state untouched when a guard
    // fails. The work's selector must name this account's id and generation: for example, a
    // selector with generation 5 for an account at generation 6 returns null.
    fun creationWork(account: GoogleCalendarAccount, work: JSONObject): String? {
        if (closed || state.busy || account.pending ||
            state.accounts.none { it === account }
        ) {
            return null
        }
        val selector = work.optJSONObject("selector")
        // optString returns an empty string for a missing key, so a missing account id never
        // matches.
        if (selector?.optString("account") != account.entry.id) return null
        if (selector?.optLong("generation") != account.generation) return null
        deferAuthorization = false
        target = account
        requested = JSONObject().put("kind", "creation_work").put("work", work)
        consent = null
        // reconcile true only re-reads the same event, so read access is enough; any other work
        // needs owned-write access.
        val purpose = if (work.getBoolean("reconcile")) {
            GoogleAccessPurpose.CALENDAR_READ
        } else {
            GoogleAccessPurpose.CALENDAR_OWNED_WRITE
        }
        state = state.copy(
            busy = true,
            notice = if (purpose == GoogleAccessPurpose.CALENDAR_READ) {
                "Checking the same Google event. This does not send another write."
            } else {
                "Preparing this approved event for Google. An interrupted result may be unknown."
            },
        )
        emit()
        return auth.begin(account.entry, purpose)
    }

    // Builds the read request: "connect" for a pending account, "catalog" for a connected one, or
    // "window" with the calendar reference and date window when an agenda is given. The busy
    // change is not emitted here.
    private fun start(account: GoogleCalendarAccount, agenda: GoogleCalendarAgenda?) {
        deferAuthorization = false
        target = account
        requested = if (agenda == null) {
            JSONObject().put("kind", if (account.pending) "connect" else "catalog")
                .put("generation", account.generation)
        } else {
            JSONObject()
                .put("kind", "window")
                .put("generation", account.generation)
                .put("calendar", JSONObject(agenda.calendar.reference))
                .put("window", agenda.window())
        }
        state = state.copy(busy = true)
        auth.begin(account.entry, GoogleAccessPurpose.CALENDAR_READ)
    }

    // Turns each authorization status from the helper into the sign-in view and notice. It needs a
    // target; a null id falls back to the current sign-in id, and with neither the call is
    // ignored.
    private fun status(id: String?, status: GoogleMailAuthorizationStatus) {
        val account = target ?: return
        val sessionId = id ?: state.signIn?.id ?: return
        val message = when (status) {
            GoogleMailAuthorizationStatus.REQUESTING -> "Opening Google Calendar sign-in…"
            GoogleMailAuthorizationStatus.CONSENT ->
                "Continue in Google to allow read-only Calendar access and verify the selected email. Gmail access is not requested."
            GoogleMailAuthorizationStatus.GRANTED -> "Checking the selected Google account and calendar changes…"
            GoogleMailAuthorizationStatus.FINISHED -> "Google Calendar updated. Saved views are available offline."
            GoogleMailAuthorizationStatus.UNAVAILABLE -> "Google Calendar sign-in requires Google Play services. This connection stays saved for retry."
            GoogleMailAuthorizationStatus.CONFIGURATION -> "Google Calendar sign-in is not enabled for this app build (Google error 10). An app configuration fix is needed. This connection stays saved."
            GoogleMailAuthorizationStatus.SIGN_IN_REQUIRED -> "Add this Google account in Android Settings, then retry here (Google error 4). This Calendar connection stays saved."
            GoogleMailAuthorizationStatus.NETWORK -> "Google Calendar sign-in could not connect. Check your internet connection and retry (Google error 7). This connection stays saved."
            GoogleMailAuthorizationStatus.REFUSED -> "Calendar and account-identity permission were not granted. This connection stays saved for retry."
            GoogleMailAuthorizationStatus.EXPIRED -> "Google Calendar sign-in expired. Existing saved views were kept."
            GoogleMailAuthorizationStatus.CANCELLED -> "Google Calendar update stopped. Existing saved views were kept."
            GoogleMailAuthorizationStatus.FAILED -> "Google Calendar sign-in could not finish. Existing saved views were kept."
        }
        state = state.copy(
            signIn = GoogleSignInView(
                id = sessionId,
                account = account.entry.id,
                phase = status,
                message = message,
            ),
            busy = run != null || status in setOf(
                GoogleMailAuthorizationStatus.REQUESTING,
                GoogleMailAuthorizationStatus.CONSENT,
                GoogleMailAuthorizationStatus.GRANTED,
            ),
            notice = message,
        )
        // A sign-in view that is not active can no longer use its consent intent, so claim must
        // not return it.
        if (state.signIn?.active != true) consent = null
        emit()
    }

    // Receives the token lease. It starts a verification, records a Run, and does the requested
    // work on the worker. It then snapshots again, checks write status after an upgrade, re-reads
    // the agenda when needed, and posts the result.
    private fun grant(lease: GoogleMailAccess) {
        // Without a target or request there is nothing to do with the lease, so it is closed and
        // the authorization cancelled.
        val account = target ?: return lease.close().also { auth.cancel() }
        val requestedPayload = requested ?: return lease.close().also { auth.cancel() }
        val activeSession = session()
        // The lease must belong to the very LocalAccount object targeted; snapshot's reuse of
        // entry objects keeps this identity stable across refreshes.
        if (closed || activeSession == null || lease.account !== account.entry) {
            lease.close()
            auth.cancel()
            return
        }
        val verification = try {
            activeSession.beginVerification()
        } catch (exception: Exception) {
            lease.close()
            auth.cancel()
            return
        }
        val active = Run(
            lease = lease,
            operation = verification,
            account = account,
            agenda = if (requestedPayload.optString("kind") in setOf("window", "creation_work")) {
                state.agenda
            } else {
                null
            },
        )
        run = active
        worker.execute {
            var failure: Exception? = null
            var creationOutcome: JSONObject? = null
            try {
                if (requestedPayload.optString("kind") == "upgrade_owned_write") {
                    verification.googleCalendarOwnedWrite(
                        context,
                        account.entry,
                        requestedPayload,
                        lease,
                    )
                } else if (requestedPayload.optString("kind") == "creation_work") {
                    creationOutcome = verification.googleCalendarCreationWork(
                        context,
                        account.entry,
                        requestedPayload.getJSONObject("work"),
                        lease,
                    )
                } else {
                    // connect, catalog and window requests go to backend().read with the token.
                    // The response must echo this account's id and generation, or check throws
                    // "ANDROID-CORE-CONFLICT", which becomes the failure.
                    lease.useTokenFor(GoogleAccessPurpose.CALENDAR_READ) { access, scopes ->
                        val response = backend().read(verification, account.entry, requestedPayload, access, scopes)
                        check(
                            response.getString("account") == account.entry.id &&
                                response.getLong("generation") == account.generation,
                        ) { "ANDROID-CORE-CONFLICT" }
                        response
                    }
                }
            } catch (exception: Exception) {
                failure = exception
            } finally {
                verification.close()
                lease.close()
            }
            // A failed snapshot leaves refreshed null, which selects the "final saved status is
            // unavailable" message and keeps the current panel as the base.
            var refreshed = runCatching { snapshot() }.getOrNull()
            // True only for an owned-write upgrade whose backend status now reads "active"; any
            // error while checking counts as false.
            val writeActive = requestedPayload.optString("kind") == "upgrade_owned_write" &&
                runCatching {
                    backend().ownedWriteStatus(
                        JSONObject().put("account", account.entry.id)
                            .put("generation", requestedPayload.getLong("generation")),
                    ).getString("state") == "active"
                }.getOrDefault(false)
            // After a confirmed upgrade, the open agenda is re-read on the account at the upgraded
            // generation. A read error replaces the snapshot's agenda with null.
            if (writeActive) {
                val previousAgenda = state.agenda
                val writeAccount = refreshed?.accounts?.firstOrNull {
                    it.entry.id == account.entry.id && !it.pending &&
                        it.generation == requestedPayload.getLong("generation")
                }
                val descriptor = writeAccount?.choices?.firstOrNull {
                    it.reference == previousAgenda?.calendar?.reference
                }
                if (previousAgenda != null && writeAccount != null && descriptor != null) {
                    refreshed = refreshed?.copy(
                        agenda = runCatching {
                            readAgenda(previousAgenda.copy(account = writeAccount, calendar = descriptor))
                        }.getOrNull(),
                    )
                }
            }
            // Re-reads the agenda the Run started with, using the account's original generation. A
            // changed generation or a vanished calendar gives null.
            val refreshedAgenda = active.agenda?.let { old ->
                val reloadedAccount = refreshed?.accounts?.firstOrNull {
                    it.entry.id == account.entry.id && it.generation == account.generation
                }
                val descriptor = reloadedAccount?.choices?.firstOrNull {
                    it.reference == old.calendar.reference
                }
                if (reloadedAccount == null || descriptor == null) {
                    null
                } else {
                    runCatching { readAgenda(old.copy(account = reloadedAccount, calendar = descriptor)) }
                        .getOrNull()
                }
            }
            main.post {
                // Results from a run that was replaced, revoked and then superseded, or finished
                // after close, are discarded.
                if (closed || run !== active) return@post
                // auth.finish and auth.cancel can call back into status; settling keeps those
                // calls from publishing a half-updated panel.
                settling = true
                run = null
                try {
                    val completed = failure == null && !active.stopped.get()
                    // The lease is still passed to auth.finish after being closed above; a failed
                    // or stopped run cancels the current sign-in id.
                    if (completed) auth.finish(lease) else auth.cancel(state.signIn?.id)
                    // A failure that was not a user stop marks the sign-in phase FAILED and keeps
                    // its message; a stopped run keeps the sign-in view as last reported.
                    val signIn = if (!completed && !active.stopped.get()) {
                        state.signIn?.let {
                            GoogleSignInView(
                                id = it.id,
                                account = it.account,
                                phase = GoogleMailAuthorizationStatus.FAILED,
                                message = it.message,
                            )
                        }
                    } else {
                        state.signIn
                    }
                    val kind = requestedPayload.optString("kind")
                    // For creation work, the approval state in the backend's outcome picks the
                    // message, and unknown or missing states fall to the generic "refresh status"
                    // text.
                    val approvalState = creationOutcome?.optJSONObject("approval")?.optString("state")
                    val workKind = requestedPayload.optJSONObject("work")?.optString("kind")
                    val creationMessage = when {
                        kind == "upgrade_owned_write" -> if (writeActive) {
                            "Permission for calendars you own is saved. No event was created. Refresh and review your saved draft before Create event."
                        } else {
                            "Creation permission was not confirmed. Your draft and existing read connection are kept; check permission status before trying again."
                        }
                        kind == "creation_work" && workKind == "delete" -> when (approvalState) {
                            "uncertain" -> "Deletion status is unknown. Check this same event; do not send another DELETE or create a replacement operation."
                            "authorization" -> "Calendar access needs foreground attention. Check this same operation after signing in; deletion is not replayed."
                            "applied" -> "Google confirms this exact event is deleted or absent. Its approved operation and original are retained; this does not establish who deleted it and is not an undo."
                            "rejected" -> "Google refused deletion. The exact approval and original are retained."
                            "conflict" -> "The event differs from the approved original. Retain it and compare a current read-only observation before a new explicit review; no Force delete."
                            "retry" -> "Google asked to wait. Later recovery reads this same event; deletion is not replayed."
                            else -> "Refresh the retained deletion status before any further action."
                        }
                        kind == "creation_work" -> when (approvalState) {
                            "uncertain" -> "Google creation status is unknown. Check the same event with Google; do not create another copy."
                            "authorization" -> "This approved event needs foreground authorization. No automatic creation retry is allowed."
                            "applied" -> "Google confirmed the same event and reviewed content."
                            "rejected" -> "Google refused this creation. Its content is kept for review."
                            "conflict" -> "The Google event differs from this approved content. Review it; creation is not replayed."
                            "retry" -> "Google asked to wait. Check the same event later; creation is not replayed."
                            else -> "Refresh the saved status of this same approved event before any further action."
                        }.let {
                            // Update work reuses the creation texts. For example, "Google refused
                            // this creation." becomes "Google refused this update.", and "do not
                            // create another copy" becomes "do not send another update".
                            if (workKind == "update") {
                                it.replace("creation", "update")
                                    .replace("create another copy", "send another update")
                            } else {
                                it
                            }
                        }
                        else -> null
                    }
                    // The snapshot keeps an agenda only if its calendar is still valid, so this is
                    // the best agenda available without a new read.
                    val visibleAgenda = (refreshed ?: state).agenda
                    // A window request whose agenda could not be re-read.
                    val agendaUnavailable = requestedPayload.optString("kind") == "window" &&
                        active.agenda != null &&
                        refreshedAgenda == null
                    // Set only when the snapshot succeeded yet dropped the agenda; then
                    // visibleAgenda is null, fallbackAgenda is null too, and the "no longer
                    // available" message is reached.
                    val calendarRemoved = agendaUnavailable && refreshed != null && visibleAgenda == null
                    // Keeps showing the earlier events, marked stale and as the previous view,
                    // with paging cleared so no older page is requested from an outdated token.
                    val fallbackAgenda = if (agendaUnavailable) {
                        visibleAgenda?.copy(
                            next = null,
                            stale = true,
                            showingPrevious = true,
                            notice = "Showing previously saved events. Refresh saved agenda to read this device’s cache again.",
                        )
                    } else {
                        null
                    }
                    // Messages are checked in this order: creation or upgrade outcome, user stop,
                    // failure, missing snapshot, stale fallback, removed calendar, no readable
                    // calendars, first connection, then the default.
                    val message = creationMessage ?: when {
                        active.stopped.get() -> "Google Calendar update stopped. Existing saved views were kept."
                        failure != null ->
                            "Google Calendar could not be updated. Check the selected account and Calendar permission. Saved views were kept; retry or refresh saved calendars."
                        refreshed == null ->
                            "Calendar work finished, but its final saved status is unavailable. Refresh saved calendars before retrying."
                        fallbackAgenda != null ->
                            "Google Calendar changes were saved. The saved agenda still needs to be refreshed."
                        calendarRemoved -> "This Google calendar is no longer available. Choose another calendar."
                        active.agenda == null &&
                            refreshed?.accounts?.firstOrNull { it.entry.id == account.entry.id }?.choices?.isEmpty() == true ->
                            "Google Calendar checked. No readable calendars are currently available for this account."
                        active.agenda == null ->
                            "Google Calendar connected. Open Calendar to view your agenda, then use Update from Google to save events for offline use."
                        else -> "Calendar changes saved on this device. Previously saved events were kept."
                    }
                    // Agenda choice: a fresh re-read first, then the stale fallback, then whatever
                    // the snapshot kept.
                    state = (refreshed ?: state).copy(
                        agenda = refreshedAgenda ?: fallbackAgenda ?: visibleAgenda,
                        signIn = signIn,
                        busy = false,
                        notice = message,
                    )
                } finally {
                    // Runs even if the block above throws, so the flow fields are always cleared
                    // and the panel is published exactly once.
                    settling = false
                    target = null
                    requested = null
                    consent = null
                    emit()
                }
            }
        }
    }

    // With older set, continues from the view's page token and keeps the events already shown.
    private fun readAgenda(
        view: GoogleCalendarAgenda,
        older: Boolean = false,
    ): GoogleCalendarAgenda {
        // Asks the backend for the calendar window, passing the page token only when older is set,
        // and then turns the response into events, grouped review reasons, paging and a notice.
        val active = backend()
        val selector = view.account.selector()
        val wire = active.view(selector, JSONObject(view.calendar.reference), view.window(), if (older) view.next else null)
        // A response for another account or generation throws IllegalStateException, which
        // localWork or grant turns into a kept previous view.
        check(wire.getString("account") == view.account.entry.id && wire.getLong("generation") == view.account.generation)
        val wireEvents = wire.getJSONArray("events")
        val events = (0 until wireEvents.length()).map { wireEvents.getJSONObject(it) }
        val wireReviews = wire.getJSONArray("reviews")
        // review_count can exceed the listed reviews. For example, 3 listed out of 5 adds "Showing
        // reasons for 3 of 5 events needing review."
        val reviewCount = wire.getInt("review_count")
        val reasons = (0 until wireReviews.length()).map { wireReviews.getJSONObject(it).getString("reason") }
        // Counts reasons exactly as sent. Reasons [UnknownTimezone, UnknownTimezone, WorkBudget]
        // give "2 events: The event needs a supported timezone." and "1 event: The recurrence
        // exceeds the supported display limit."; different codes with the same label stay on
        // separate lines.
        val grouped = reasons.groupingBy { it }.eachCount().map { (reason, count) ->
            val label = when (reason) {
                "InvalidTime" -> "The saved event has an unsupported or invalid date/time."
                "UnknownTimezone" -> "The event needs a supported timezone."
                "TimezoneRequired" -> "The event needs a supported timezone."
                "AmbiguousTime" -> "The event time needs daylight-saving review."
                "NonexistentTime" -> "The event time needs daylight-saving review."
                "UnexpandedRecurrence" -> "The recurrence pattern could not be displayed."
                "UnsupportedRecurrence" -> "The recurrence pattern could not be displayed."
                "WorkBudget" -> "The recurrence exceeds the supported display limit."
                else -> "Some saved event details could not be displayed."
            }
            "$count ${if (count == 1) "event" else "events"}: $label"
        } + if (reviewCount > wireReviews.length()) {
            listOf("Showing reasons for ${wireReviews.length()} of $reviewCount events needing review.")
        } else {
            emptyList()
        }
        val cached = wire.getBoolean("cached")
        val stale = wire.getBoolean("stale")
        // An older page is appended to the events already shown; any other read replaces them.
        val combined = (if (older) view.events else emptyList()) + events
        return view.copy(
            events = combined.distinctBy {
                it.getString("provider_id") to (it.getJSONObject("data").optString("recurrence_id"))
            }.sortedBy { calendarEventOrder(it, view.zone) },
            reviews = grouped,
            next = wire.optJSONObject("next"),
            cached = cached,
            stale = stale,
            showingPrevious = false,
            notice = if (!cached) {
                "No saved events for this calendar yet. Choose Update from Google to save them; later updates download changes."
            } else if (stale) {
                "Saved view needs an update. Events remain available offline; use Update from Google to check changes."
            } else {
                "Saved calendar. Browsing uses this device’s copy; Update from Google checks for changes." +
                    if (reviewCount > 0) {
                        " $reviewCount saved event(s) could not be displayed; details are below."
                    } else {
                        ""
                    }
            },
        )
    }

    // The account and calendar must be the exact objects in the current panel. It builds a fresh
    // agenda from the browse position and reads the device's saved copy through localWork, with no
    // Google sign-in.
    fun open(
        account: GoogleCalendarAccount,
        calendar: CalendarDescriptor,
        position: CalendarBrowseHistory.Position,
    ) {
        if (closed || state.busy || account.pending ||
            state.accounts.none { it === account } ||
            account.choices.none { it === calendar }
        ) {
            return
        }
        val view = GoogleCalendarAgenda(
            account = account,
            calendar = calendar,
            start = position.start,
            days = position.days,
            zone = position.zone,
        )
        localWork("Reading saved Google Calendar…") {
            val agenda = readAgenda(view)
            // This runs on the worker, so state here is the busy panel; localWork clears busy when
            // it applies the result.
            state.copy(agenda = agenda, notice = agenda.notice)
        }
    }

    // Works only on the agenda currently shown. Paging older needs a next token and stops once
    // 1000 events are loaded. Any other change of start, days or zone reads from the first page.
    fun loadAgenda(
        expected: GoogleCalendarAgenda,
        start: LocalDate = expected.start,
        days: Int = expected.days,
        zone: String = expected.zone,
        older: Boolean = false,
    ) {
        if (closed || state.busy || state.agenda !== expected || (older && expected.next == null) ||
            expected.events.size >= 1000 && older
        ) {
            return
        }
        val requested = expected.copy(start = start, days = days, zone = zone, next = if (older) expected.next else null)
        try {
            // Calling window() checks the date and timezone up front; a failure only shows a
            // notice and starts no work.
            requested.window()
        } catch (exception: Exception) {
            state = state.copy(notice = "Choose a valid date and IANA timezone.")
            emit()
            return
        }
        localWork("Reading saved Google Calendar…") {
            val agenda = readAgenda(requested, older)
            state.copy(agenda = agenda, notice = agenda.notice)
        }
    }

    // Starts Google authorization for a window request on the shown agenda; grant's completion
    // re-reads it.
    fun update(expected: GoogleCalendarAgenda) {
        if (!closed && !state.busy && state.agenda === expected) start(expected.account, expected)
    }

    // Ignored while busy, so an agenda that grant or localWork is about to re-read is not cleared
    // under it.
    fun closeAgenda() {
        if (!state.busy) {
            state = state.copy(agenda = null)
            emit()
        }
    }

    // A pending connection is discarded and a connected one removed, then the panel is rebuilt
    // from a new snapshot.
    fun remove(account: GoogleCalendarAccount) {
        if (closed || state.busy || state.accounts.none { it === account }) return
        localWork("Removing this Google Calendar connection from this device…") {
            if (account.pending) {
                backend().discard(account.selector())
            } else {
                backend().remove(account.selector())
            }
            snapshot().copy(
                notice = "Google Calendar connection and its saved views removed from this device. Mail and provider events were kept.",
            )
        }
    }

    fun owns(id: String) = state.signIn?.id == id

    // Returns the consent intent at most once, and only when expected is the current sign-in view
    // object, is in CONSENT phase, and has the same id as the stored intent.
    fun claim(expected: GoogleSignInView): PendingIntent? {
        val pending = consent ?: return null
        if (state.signIn !== expected ||
            expected.phase != GoogleMailAuthorizationStatus.CONSENT ||
            pending.first != expected.id
        ) {
            return null
        }
        consent = null
        return pending.second
    }

    fun complete(id: String, intent: Intent?) {
        // A result whose id does not match the current sign-in is ignored.
        if (owns(id)) auth.completeResolution(id, intent)
    }

    fun cancel() {
        // Also defers any connect or allowCreation whose worker result is still pending, so
        // neither starts authorization afterwards.
        deferAuthorization = true
        auth.cancel(state.signIn?.id)
    }

    fun background(ownConsent: Boolean) {
        // Leaving for this flow's own consent screen must not defer the flow.
        if (!ownConsent) deferAuthorization = true
        auth.background(ownConsent)
    }

    override fun close() {
        // closed is set first, so callbacks fired by auth.close and the run cancel are ignored by
        // emit and the posted results.
        closed = true
        auth.close()
        run?.let { it.stopped.set(true); it.operation.cancel() }
        consent = null
    }

    // Ties a granted lease and its verification to the account and agenda it serves. stopped is
    // set by revoke or close, and the completion post reads it to report "stopped" rather than
    // failure.
    private class Run(
        val lease: GoogleMailAccess,
        val operation: NativeMailCore.Verification,
        val account: GoogleCalendarAccount,
        val agenda: GoogleCalendarAgenda?,
    ) {
        val stopped = AtomicBoolean(false)
    }
}
