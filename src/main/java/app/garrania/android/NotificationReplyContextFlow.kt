/*
 * Recovers a saved reply's original message headers for a Gmail account, one request at a time.
 * begin validates the JSON key, records the request in active and starts a
 * GoogleMailAuthorization, whose callbacks feed consent intents, status changes and access leases
 * back into that request. When a lease arrives, resume opens a read on the worker executor. The
 * result is posted back to the main handler, where finish settles or cancels the authorization,
 * emits a last view and calls complete. Most entry points assert the main thread; stopped, read
 * and closed are atomic because the worker checks them while the main thread may stop or close the
 * flow.
 */
package app.garrania.android

import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper

import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

/**
 * changed gets the ticket, the latest view and whether work is still in progress; complete gets
 * the entry, ticket, key, whether headers were restored, and the caller's currency check.
 */
class NotificationReplyContextFlow(
    private val worker: Executor,
    private val main: Handler,
    port: GoogleMailAuthorizationPort,
    private val accountCurrent: (LocalAccount) -> Boolean,
    private val openRead: () -> NotificationReplyContextRead,
    private val changed: (String, GoogleSignInView, Boolean) -> Unit,
    private val complete: (LocalAccount, String, String, Boolean, () -> Boolean) -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    /**
     * Holds the single in-flight request; begin refuses while it is set, and finish and close
     * clear it.
     */
    private var active: Request? = null

    // Suppresses status callbacks while finish() settles the authorization.
    private var settling = false
    /**
     * The callbacks, in order: checking that the flow is open and the entry is still the active,
     * current account; storing a consent intent for the matching id; attaching a lease to the
     * matching request and resuming it, or otherwise closing the lease; forwarding status updates
     * that carry an id; and, for the active lease, marking the request stopped and cancelling its
     * read.
     */
    private val authorization = GoogleMailAuthorization(
        port,
        { entry -> !closed.get() && active?.entry === entry && accountCurrent(entry) },
        { id, intent -> active?.takeIf { activeRequest -> activeRequest.auth == id }?.let { activeRequest -> activeRequest.consent = intent; emit(activeRequest, true) } },
        { lease -> active?.takeIf { activeRequest -> activeRequest.entry === lease.account }?.also { activeRequest -> activeRequest.lease = lease; resume() } ?: lease.close() },
        { id, status -> id?.let { status(it, status) } },
        { lease -> active?.takeIf { activeRequest -> lease != null && activeRequest.lease === lease }?.also { activeRequest -> activeRequest.stopped.set(true); runCatching { activeRequest.read.get()?.cancel() } } },
    )

    val working: Boolean
        get() = active != null

    fun owns(id: String) = active?.auth == id

    private fun mainThread() = check(Looper.myLooper() == Looper.getMainLooper())

    fun begin(entry: LocalAccount, ticket: String, key: String, current: () -> Boolean): Boolean {
        mainThread()
        if (closed.get() || active != null || entry.config.connection !is Connection.Gmail || !current() || !accountCurrent(entry)) return false
        val claim = runCatching { JSONObject(key) }.getOrNull() ?: return false
        // The key must be JSON naming this account id and provider "gmail", with a message_id of 1
        // to 256 letters, digits, '_' or '-'. For example, "abc_12" passes and "a b" is rejected.
        if (claim.optString("account") != entry.id || claim.optString("provider") != "gmail" ||
            !claim.optString("message_id").matches(Regex("[a-zA-Z0-9_-]{1,256}"))
        ) return false
        val request = Request(entry, ticket, key, current)
        // active is set before starting because the authorization's callbacks look the request up
        // through active.
        active = request
        // The request is only rolled back if it is still active; if a callback already finished or
        // replaced it, true is returned.
        if (authorization.begin(entry) == null && active === request) {
            active = null
            return false
        }
        return true
    }

    private fun message(status: GoogleMailAuthorizationStatus, running: Boolean) = when (status) {
        GoogleMailAuthorizationStatus.REQUESTING -> "Getting access to restore this reply’s original message headers…"
        GoogleMailAuthorizationStatus.CONSENT -> "Continue in Google to restore the original message headers. Your reply stays saved."
        GoogleMailAuthorizationStatus.GRANTED -> "Restoring the original message headers. Your reply stays saved."
        GoogleMailAuthorizationStatus.FINISHED -> "Original message headers restored. Continuing this saved reply."
        GoogleMailAuthorizationStatus.CANCELLED ->
            if (running) "Stopping header recovery… Your reply stays saved." else "Header recovery stopped. Your reply stays saved; refresh reply status to retry."
        GoogleMailAuthorizationStatus.UNAVAILABLE -> "Google sign-in is unavailable on this device. Your reply stays saved; refresh reply status after sign-in is available."
        else -> "Original message headers could not be restored. Your reply stays saved; check the account and refresh reply status to retry."
    }

    /**
     * Nothing is shown until the authorization id is known. The stored view lets claim check that
     * the caller holds the latest one.
     */
    private fun emit(request: Request, busy: Boolean) {
        if (closed.get() || active !== request) return
        val auth = request.auth ?: return
        val view = GoogleSignInView(auth, request.entry.id, request.phase, message(request.phase, request.running), request.key)
        request.view = view
        changed(request.ticket, view, busy)
    }

    private fun status(id: String, status: GoogleMailAuthorizationStatus) {
        val request = active ?: return
        // The first id seen is adopted; updates for any other id are ignored.
        if (request.auth != null && request.auth != id) return
        request.auth = id
        request.phase = status
        // While finish settles, updates only record the id and phase, so finish is not re-entered.
        if (settling) return
        if (status in setOf(GoogleMailAuthorizationStatus.REQUESTING, GoogleMailAuthorizationStatus.CONSENT, GoogleMailAuthorizationStatus.GRANTED)) {
            emit(request, true)
        } else {
            request.consent = null
            // With a read in flight, the request is only marked stopped; the worker's posted
            // result will call finish later.
            if (request.running) {
                request.stopped.set(true)
                emit(request, true)
            } else {
                finish(request, false)
            }
        }
    }

    /**
     * Hands out the consent intent at most once, and only to the holder of the current view while
     * the phase is CONSENT. A second call returns null.
     */
    fun claim(expected: GoogleSignInView): PendingIntent? {
        mainThread()
        val request = active ?: return null
        if (request.view !== expected || request.phase != GoogleMailAuthorizationStatus.CONSENT) return null
        return request.consent.also { request.consent = null }
    }

    fun resolution(id: String, intent: Intent?) {
        mainThread()
        if (owns(id)) authorization.completeResolution(id, intent)
    }

    fun resume() {
        mainThread()
        val request = active ?: return
        val lease = request.lease ?: return
        // The read starts only once: it needs a lease and must not be running, stopped or out of
        // date.
        if (request.running || request.stopped.get() || !request.current() || !accountCurrent(request.entry)) return
        val read = try {
            openRead()
        } catch (_: Exception) {
            // Cancelling routes back through status, which finishes the request with a failure.
            authorization.cancel(request.auth)
            return
        }
        // Stored so that close or the lease callback can cancel the read from the main thread.
        request.read.set(read)
        request.running = true
        emit(request, true)
        try {
            worker.execute {
                val success = try {
                    // Rechecked on the worker because the request may have been stopped between
                    // posting and execution. A failed check lands in the catch as false.
                    check(!request.stopped.get() && request.current() && accountCurrent(request.entry))
                    val context = lease.useToken { access, scopes -> read.read(request.entry, JSONObject(request.key), access, scopes) }
                    val claim = JSONObject(request.key)
                    // The returned context must match the account id, the email ignoring case and
                    // the claimed message_id, and must report cached as true.
                    check(
                        context.getString("account") == request.entry.id &&
                            context.getString("email").equals(request.entry.config.email, ignoreCase = true) &&
                            context.getString("message_id") == claim.getString("message_id") &&
                            context.getBoolean("cached") &&
                            !request.stopped.get() && request.current() && accountCurrent(request.entry)
                    )
                    true
                } catch (exception: Exception) {
                    // Only these messages map to REFUSED; any other failure later shows as FAILED.
                    if (exception.message in setOf(
                            "ANDROID-CORE-AUTHENTICATION",
                            "GOOGLE-IDENTITY-MISMATCH",
                            "GOOGLE-GRANT-STALE",
                        )
                    ) {
                        request.readFailure = GoogleMailAuthorizationStatus.REFUSED
                    }
                    false
                } finally {
                    runCatching { read.close() }
                    lease.close()
                    request.read.set(null)
                }
                // A result for a request that was replaced, or for a closed flow, is dropped.
                main.post { if (active === request && !closed.get()) finish(request, success) }
            }
        } catch (_: RejectedExecutionException) {
            runCatching { read.close() }
            request.read.set(null)
            request.running = false
            authorization.cancel(request.auth)
        }
    }

    private fun finish(request: Request, success: Boolean) {
        if (active !== request || closed.get()) return
        // usable is false once the request is stopped or no longer current.
        val usable = !request.stopped.get() && request.current() && accountCurrent(request.entry)
        val recoverable = request.phase in setOf(
            GoogleMailAuthorizationStatus.REQUESTING,
            GoogleMailAuthorizationStatus.CONSENT,
            GoogleMailAuthorizationStatus.GRANTED,
        )
        val ready = success && usable
        settling = true
        try {
            if (ready) request.lease?.let(authorization::finish) else authorization.cancel(request.auth)
        } finally {
            settling = false
        }
        // Success counts only if the authorization reports FINISHED after finishing. For example,
        // a REFUSED read while the phase is GRANTED ends showing REFUSED. A stopped request keeps
        // its terminal phase, such as CANCELLED.
        val finished = ready && request.phase == GoogleMailAuthorizationStatus.FINISHED
        if (!finished && usable && recoverable) request.phase = request.readFailure ?: GoogleMailAuthorizationStatus.FAILED
        request.running = false
        request.consent = null
        // emit must run before active is cleared, because it ignores requests that are not active.
        emit(request, false)
        active = null
        complete(request.entry, request.ticket, request.key, finished, request.current)
    }

    fun cancel(id: String? = null) {
        mainThread()
        // With a null id, whatever the authorization holds is cancelled; with an id, it is
        // cancelled only when this flow owns it.
        if (id == null || owns(id)) authorization.cancel(id)
    }

    fun background(ownConsent: Boolean) {
        mainThread()
        authorization.background(ownConsent)
    }

    fun foregroundLost() {
        mainThread()
        // A request waiting in CONSENT survives losing the foreground; any other phase is
        // cancelled.
        if (active?.phase != GoogleMailAuthorizationStatus.CONSENT) cancel()
    }

    /**
     * Closing stops and cancels any read without calling complete. Results posted later are
     * dropped because closed is set.
     */
    override fun close() {
        mainThread()
        closed.set(true)
        active?.let {
            it.stopped.set(true)
            runCatching { it.read.get()?.cancel() }
        }
        authorization.close()
        active = null
    }

    private class Request(
        val entry: LocalAccount,
        val ticket: String,
        val key: String,
        val current: () -> Boolean,
    ) {
        var auth: String? = null
        var consent: PendingIntent? = null
        var lease: GoogleMailAccess? = null
        /**
         * Set on the worker, this replaces FAILED as the final phase.
         */
        var readFailure: GoogleMailAuthorizationStatus? = null
        var running = false
        var view: GoogleSignInView? = null
        var phase = GoogleMailAuthorizationStatus.REQUESTING
        /**
         * Atomic because the main thread sets it while the worker reads it.
         */
        val stopped = AtomicBoolean(false)
        val read = AtomicReference<NotificationReplyContextRead?>(null)
    }
}
