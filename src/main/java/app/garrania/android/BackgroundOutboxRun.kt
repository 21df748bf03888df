/*
 * Sends queued outbox messages in one time-limited background pass. run() may be called only once:
 * it starts a BackgroundMailBudget, and execute() then walks up to 40 enabled tickets from
 * BackgroundOutboxStore. Each ticket is checked against the account vault and the core's queue
 * status, waits briefly for its delivery window, and is then sent through Gmail with a Google
 * grant or through an IMAP delivery. After each attempt the state is read again to decide whether
 * the ticket is removed, paused or kept, and IMAP sends are followed by filing a sent copy.
 * cancel() and the budget callback share the imap and gmail references to abort whichever
 * operation is in flight.
 */
package app.garrania.android

import android.content.Context
import android.os.SystemClock
import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class BackgroundOutboxRun(
    private val context: Context,
    private val namespace: String = "",
    private val google: GoogleMailAuthorizationPort = GooglePlayMailAuthorization(context),
    private val budgetMillis: Long = 45_000,
    private val gmailSend: (NativeMailCore.Verification, LocalAccount, BackgroundOutboxStore.Ticket, CharArray, List<String>) -> JSONObject = { op, entry, ticket, access, scopes ->
        op.gmailSend(context, entry, ticket.row, ticket.request, access, scopes)
    },
    private val status: (NativeMailCore.Session, BackgroundOutboxStore.Ticket) -> JSONObject? = { session, ticket ->
        session.composeQueueStatus(ticket.account, ticket.row, ticket.request)
    },
    // The session the app holds in the foreground; the run then neither opens nor closes one.
    private val held: NativeMailCore.Session? = null,
) {
    init {
        // The namespace may be empty or up to 60 letters, digits and hyphens, so it can safely
        // prefix store names such as "work.accounts.v1".
        require(Regex("[a-zA-Z0-9-]{0,60}").matches(namespace))
        require(budgetMillis in 1..BackgroundMailBudget.MAX_MILLIS)
    }

    // Volatile because current() reads it from whatever thread calls cancel() or runs the budget
    // callback; it is null before run() and again after run() finishes, which makes current()
    // false outside a run.
    @Volatile private var budget: BackgroundMailBudget? = null
    private val started = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)
    // Hold the operation in flight so cancel() and the budget callback can abort it from another
    // thread; each is cleared with compareAndSet so a finished operation never clears a newer one.
    private val imap = AtomicReference<NativeMailCore.Delivery?>()
    private val gmail = AtomicReference<NativeMailCore.Verification?>()
    private val authority = BackgroundOutboxStore(context, namespace)
    // Failures while cancelling are swallowed so that both operations are always asked to stop.
    fun cancel() {
        stopped.set(true)
        runCatching { imap.get()?.cancel() }
        runCatching { gmail.get()?.cancel() }
    }
    private fun current(): Boolean = !stopped.get() && budget?.current() == true
    private fun checkCurrent() { if (!current()) throw IllegalStateException("BACKGROUND-STOPPED") }

    fun run(): BackgroundOutboxResult {
        // A second call throws, so one instance serves exactly one pass.
        check(started.compareAndSet(false, true))
        val owned = BackgroundMailBudget(budgetMillis) { owner ->
            val delivery = imap.get()
            val verification = gmail.get()
            // Only abort work if this budget is still the active one.
            if (budget === owner) {
                runCatching { delivery?.cancel() }
                runCatching { verification?.cancel() }
            }
        }
        budget = owned
        owned.start()
        return try {
            execute()
        } catch (e: Exception) {
            val busy = e.message == "ANDROID-CORE-BUSY"
            // On an escaping exception nothing counts as sent; the failure counts as one deferral
            // unless the run was stopped or the core was busy. The fourth value is true when busy
            // or stopped, and the fifth when stopped.
            BackgroundOutboxResult(0, if (current().not() || busy) 0 else 1, 0, busy || !current(), !current())
        } finally {
            // Closing and clearing the budget here makes current() false for any thread still
            // holding a reference to this run.
            owned.close()
            budget = null
        }
    }

    // Returns null when the core reports no status; any mismatch in account, provider, row id or
    // request, or an unknown state, throws instead, and callers treat that as unreadable.
    private fun state(session: NativeMailCore.Session, ticket: BackgroundOutboxStore.Ticket, entry: LocalAccount): String? {
        val reply = status(session, ticket) ?: return null
        check(reply.getString("account") == ticket.account)
        check(reply.getString("provider") == if (entry.config.connection is Connection.Gmail) "gmail" else "imap")
        val row = reply.getJSONObject("entry")
        check(row.getLong("id") == ticket.row && row.getString("request") == ticket.request)
        return row.getString("state").also { check(it in setOf("queued", "submitting", "sent", "failed", "uncertain", "cancelled")) }
    }

    private fun fileAccepted(session: NativeMailCore.Session, vault: AccountVault, entry: LocalAccount, ticket: BackgroundOutboxStore.Ticket): Int {
        // Only IMAP accounts need a sent copy filed, so other tickets are dropped with no
        // deferral.
        if (entry.config.connection !is Connection.Imap) { authority.remove(ticket); return 0 }
        var deferred = 0
        // If stopped, or the ticket has already left the store, the ticket is left untouched and
        // nothing is deferred.
        if (!current() || !authority.contains(ticket)) return 0
        try {
            val revision = session.automaticSentFilingRevision(entry.id, ticket.row)
            // A null revision means there is nothing to file; control falls through and the ticket
            // is removed.
            if (revision != null) {
                session.beginDelivery().use { filingAttempt ->
                    imap.set(filingAttempt)
                    try {
                        checkCurrent()
                        if (!authority.contains(ticket)) throw IllegalStateException("ANDROID-CORE-CONFLICT")
                        val result = filingAttempt.fileSentCopy(context, vault, entry, ticket.row, revision)
                        if (result != "filed" && result != "found") deferred++
                    } finally {
                        imap.compareAndSet(filingAttempt, null)
                    }
                }
            }
        } catch (_: Exception) {
            // Errors caused by the run stopping are not counted, because the ticket stays stored
            // for the next run.
            if (current()) deferred++
        }
        // Removal happens only while still current, so an interrupted filing is retried later; the
        // result is always 0 or 1.
        if (current()) authority.remove(ticket)
        return deferred
    }

    private fun execute(): BackgroundOutboxResult {
        checkCurrent()
        val candidates = authority.pending().filter { it.enabled }
        if (candidates.isEmpty()) return BackgroundOutboxResult(0, 0, 0, false, false)
        val prefix = if (namespace.isEmpty()) "" else "$namespace."
        val vault = AccountVault(context, prefix + "accounts.v1")
        val workspace = vault.load()
        val session = held ?: run {
            val database = MailDatabaseKey(context, prefix + "mail.v1")
            val secret = database.loadOrCreate()
            InboxSyncJobService.yieldToForeground()
            try {
                BackgroundStoreAdmission.open(::checkCurrent) { NativeMailCore.open(database.directory, secret) }
            } finally { secret.fill(0) }
        }
        // takeIf yields null for a held session, so use closes the session only when this run
        // opened it.
        session.takeIf { held == null }.use {
            var sent = 0; var deferred = 0; var stop = false
            // At most 40 tickets are handled per run; the rest stay for the count of remaining
            // tickets.
            for (raw in candidates.take(40)) {
                if (!current()) { stop = true; break }
                val entry = workspace.accounts.firstOrNull { it.id == raw.account }
                if (entry == null) { authority.remove(raw); continue }
                // A ticket whose account is being removed, or which no longer matches its account,
                // is paused rather than sent.
                if (entry.id in workspace.pendingRemovals || !raw.matches(entry)) { authority.pause(raw); deferred++; continue }
                if (!authority.contains(raw)) continue
                authority.rotate(raw)
                var label = try { state(session, raw, entry) } catch (_: Exception) { authority.pause(raw); deferred++; continue }
                // A message that was already sent on arrival is only filed and is not added to
                // sent.
                if (label == "sent") { deferred += fileAccepted(session, vault, entry, raw); continue }
                // A null status also lands here: the ticket is removed but, like "cancelled", is
                // not counted as deferred.
                if (label != "queued") { authority.remove(raw); if (label in setOf("failed", "submitting", "uncertain")) deferred++; continue }
                // Waits at most 5.5 s, re-reading the state every 50 ms, which is about 110 polls.
                val fence = SystemClock.elapsedRealtime() + 5_500
                // Poll briefly until the queued message's delivery window opens.
                try {
                    while (current() && label == "queued" && session.composeDeliveryWindow(raw.account, raw.row, raw.request)?.optBoolean("ready") != true && SystemClock.elapsedRealtime() < fence) {
                        Thread.sleep(50)
                        label = state(session, raw, entry)
                    }
                } catch (_: Exception) { authority.pause(raw); deferred++; continue }
                if (!current()) { stop = true; break }
                if (label == "sent") { sent++; deferred += fileAccepted(session, vault, entry, raw); continue }
                if (label != "queued") { authority.remove(raw); if (label in setOf("failed", "submitting", "uncertain")) deferred++; continue }
                // The window is still closed after the wait: the run is marked to stop, yet the
                // loop goes on to the next ticket.
                if (session.composeDeliveryWindow(raw.account, raw.row, raw.request)?.optBoolean("ready") != true) { stop = true; continue }
                var stopping: Exception? = null
                try {
                    if (entry.config.connection is Connection.Gmail) {
                        BackgroundGoogleMailGrant.use(google, entry.config.email, ::current) { access, scopes ->
                            vault.withCurrentAccount(entry) { current ->
                                checkCurrent()
                                // The account is re-read inside the vault, so a ticket edited or
                                // removed meanwhile fails with a conflict instead of being sent.
                                if (!raw.matches(current) || !authority.contains(raw)) throw IllegalStateException("ANDROID-CORE-CONFLICT")
                                val op = session.beginVerification()
                                gmail.set(op)
                                try {
                                    checkCurrent()
                                    val token = access.copyOf()
                                    // The copied token is zeroed whether or not the send throws.
                                    val response = try { gmailSend(op, current, raw, token, scopes) } finally { token.fill('\u0000') }
                                    // The reply must name the same account id and, ignoring case,
                                    // the same email address, or the send counts as an
                                    // authentication failure.
                                    if (response.getString("account") != current.id || !response.getString("email").equals(current.config.email, true)) {
                                        throw IllegalStateException("ANDROID-CORE-AUTHENTICATION")
                                    }
                                } finally {
                                    op.close()
                                    gmail.compareAndSet(op, null)
                                }
                            }
                        }
                    } else {
                        checkCurrent()
                        if (!authority.contains(raw)) throw IllegalStateException("ANDROID-CORE-CONFLICT")
                        val op = session.beginDelivery()
                        imap.set(op)
                        try { checkCurrent(); op.deliver(context, vault, entry, raw.row, raw.request) } finally { op.close(); imap.compareAndSet(op, null) }
                    }
                } catch (e: Exception) {
                    // The exception is only recorded; the queue state read next decides the
                    // outcome.
                    stopping = e
                }
                // The state is read again after every attempt, successful or not, because the
                // core's state decides the outcome rather than the exception.
                label = try { state(session, raw, entry) } catch (_: Exception) { "unreadable" }
                if (label == "sent") {
                    sent++
                    deferred += fileAccepted(session, vault, entry, raw)
                } else if (label == "unreadable") { authority.pause(raw); deferred++ }
                else if (label != "queued") { authority.remove(raw); if (label != null && label != "cancelled") deferred++ }
                else {
                    // Transient failures leave the ticket queued for a later run.
                    if (stopping == null || stopping is BackgroundGoogleRetry || stopping is BackgroundGoogleStopped ||
                        stopping.message in setOf("ANDROID-CORE-CONNECTION", "ANDROID-CORE-CANCELLED", "ANDROID-CORE-BUSY", "GOOGLE-GRANT-STALE", "BACKGROUND-STOPPED")) stop = true
                    else { authority.pause(raw); deferred++ }
                }
            }
            val remaining = authority.pending().count { it.enabled }
            // The fourth value is true when the run stopped early or enabled tickets remain,
            // including any beyond the first 40.
            return BackgroundOutboxResult(sent, deferred, remaining, stop || remaining > 0, !current())
        }
    }
}
