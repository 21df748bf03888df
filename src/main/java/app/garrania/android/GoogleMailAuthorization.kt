/*
 * Runs one Google authorization attempt at a time on the main thread, moving it through
 * requesting, consent and granted phases until it ends with a final status. begin starts a
 * request, hands it to the port and arms a five-minute expiry. Port replies come back through
 * accept, which may ask the caller to show a consent intent whose result returns through
 * completeResolution. A granted token is wrapped in a lease that stays usable only while live
 * holds. finish, cancel, background and close all end the request through cancelInternal, and the
 * shared generation counter is bumped on every start and end so that older requests fail live.
 */
package app.garrania.android

import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * changed, consent, granted and revoked are only called from main-thread paths. revoked receives
 * the request's lease, or null if none was granted, each time an active request ends.
 */
class GoogleMailAuthorization(
        private val port: GoogleMailAuthorizationPort,
        private val current: (LocalAccount) -> Boolean,
        private val consent: (String, PendingIntent) -> Unit,
        private val granted: (GoogleMailAccess) -> Unit,
        private val changed: (String, GoogleMailAuthorizationStatus) -> Unit,
        private val revoked: (GoogleMailAccess?) -> Unit = {},
        private val now: () -> Long = { SystemClock.elapsedRealtime() },
) : AutoCloseable {
    // generation records the counter value at creation, and started is the clock reading that the
    // five-minute window is measured from.
    private class Request(
            val id: String,
            val generation: Long,
            val account: LocalAccount,
            val started: Long,
            val purpose: GoogleAccessPurpose,
    ) {
        /**
         * Only REQUESTING accepts a port reply, and only CONSENT accepts completeResolution.
         */
        var phase = GoogleMailAuthorizationStatus.REQUESTING
        /**
         * Set once consent has been resolved, so a second Consent reply fails instead of asking
         * again.
         */
        var resolutionUsed = false
        /**
         * finish matches the lease by identity, and cancelInternal closes it.
         */
        var lease: GoogleMailAccess? = null
    }

    private val handler = Handler(Looper.getMainLooper())
    // A request is live only while this still equals the value captured when the request was
    // created.
    private val generation = AtomicLong()
    private val closed = AtomicBoolean(false)
    private var active: Request? = null
    private var expiry: Runnable? = null

    // Throws IllegalStateException when called off the main thread; active and expiry rely on
    // this.
    private fun main() = check(Looper.myLooper() == Looper.getMainLooper())

    // Example: started at 1_000 and now at 301_000 gives 300_000, which is outside the range, so
    // the request is dead. A negative difference is also dead, and an exception from current
    // counts as false.
    private fun live(request: Request): Boolean = !closed.get() &&
            generation.get() == request.generation &&
            now() - request.started in 0L..<300_000L &&
            runCatching { current(request.account) }.getOrDefault(false)

    fun begin(account: LocalAccount, purpose: GoogleAccessPurpose = GoogleAccessPurpose.MAIL): String? {
        main()
        if (
                closed.get() ||
                account.config.connection !is Connection.Gmail ||
                !current(account)
        ) return null
        // Ends any earlier request silently, though revoked still runs, and bumps the generation
        // so its late replies are dropped.
        cancelInternal(GoogleMailAuthorizationStatus.CANCELLED, notify = false)
        val request = Request(
                id = UUID.randomUUID().toString(),
                generation = generation.incrementAndGet(),
                account = account,
                started = now(),
                purpose = purpose,
        )
        active = request
        // active is set first so the UNAVAILABLE notice carries this request's id. A throwing
        // check counts as unavailable.
        if (!runCatching { port.available() }.getOrDefault(false)) {
            cancelInternal(GoogleMailAuthorizationStatus.UNAVAILABLE)
            return null
        }
        changed(request.id, request.phase)
        // The identity check stops a stale timer from ending a newer request.
        val timeout = Runnable {
            if (active === request) cancelInternal(GoogleMailAuthorizationStatus.EXPIRED)
        }
        expiry = timeout
        handler.postDelayed(timeout, 300_000L)
        // The port may reply on any thread; replies are moved to the main looper before accept
        // runs.
        val callback: (GoogleMailReply) -> Unit = { reply ->
            if (Looper.myLooper() == Looper.getMainLooper()) accept(request, reply)
            else handler.post { accept(request, reply) }
        }
        try {
            when (purpose) {
                GoogleAccessPurpose.MAIL -> port.authorize(account.config.email, callback)
                GoogleAccessPurpose.CALENDAR_READ ->
                    port.authorizeCalendar(account.config.email, callback)
                GoogleAccessPurpose.CALENDAR_OWNED_WRITE ->
                    port.authorizeCalendarWrite(account.config.email, callback)
            }
        } catch (e: Exception) {
            // A synchronous throw ends the request as FAILED, but the id is still returned and the
            // outcome reaches the caller through changed.
            if (active === request) cancelInternal(GoogleMailAuthorizationStatus.FAILED)
        }
        return request.id
    }

    fun completeResolution(id: String, intent: Intent?) {
        main()
        val request = active ?: return
        if (
                request.id != id ||
                request.phase != GoogleMailAuthorizationStatus.CONSENT ||
                request.resolutionUsed
        ) return
        // A result that arrives after the window closes, the account changes or the app closes
        // ends the request as EXPIRED.
        if (!live(request)) {
            cancelInternal(GoogleMailAuthorizationStatus.EXPIRED)
            return
        }
        request.resolutionUsed = true
        // Back to REQUESTING so that accept takes the resolved reply; port exceptions become a
        // FAILED reply.
        request.phase = GoogleMailAuthorizationStatus.REQUESTING
        val reply = try {
            port.resolution(intent)
        } catch (e: Exception) {
            GoogleMailReply.Failure(GoogleMailAuthorizationStatus.FAILED)
        }
        accept(request, reply)
    }

    private fun accept(request: Request, reply: GoogleMailReply) {
        main()
        if (active !== request || !live(request) ||
                request.phase != GoogleMailAuthorizationStatus.REQUESTING
        ) {
            // Stale replies never keep their token around.
            if (reply is GoogleMailReply.Grant) reply.access.fill('\u0000')
            // A request that is still active but no longer live is ended here instead of waiting
            // for the timer.
            if (active === request && !live(request))
                cancelInternal(GoogleMailAuthorizationStatus.EXPIRED)
            return
        }
        when (reply) {
            is GoogleMailReply.Failure -> cancelInternal(reply.status)
            is GoogleMailReply.Consent -> {
                // Consent asked for again after one resolution would loop, so it fails.
                if (request.resolutionUsed) {
                    cancelInternal(GoogleMailAuthorizationStatus.FAILED)
                    return
                }
                request.phase = GoogleMailAuthorizationStatus.CONSENT
                changed(request.id, request.phase)
                try {
                    consent(request.id, reply.intent)
                } catch (e: Exception) {
                    cancelInternal(GoogleMailAuthorizationStatus.FAILED)
                }
            }
            is GoogleMailReply.Grant -> {
                // Token and scopes must be printable ASCII within size limits and cover the purpose.
                val scopesFits = reply.scopes.size in 1..32 &&
                        reply.scopes.all { it.length in 1..512 &&
                                it.all { character -> character in '!'..'~' } } &&
                        reply.scopes.sumOf(String::length) <= 4096 &&
                        reply.scopes.containsAll(request.purpose.scopes)
                // Example: a token containing a space, 33 scopes, or scopes missing one of the
                // purpose's scopes all lead to REFUSED, with the token zeroed first.
                if (reply.access.size !in 1..8192 ||
                        reply.access.any { it !in '!'..'~' } ||
                        !scopesFits
                ) {
                    reply.access.fill('\u0000')
                    cancelInternal(GoogleMailAuthorizationStatus.REFUSED)
                    return
                }
                // The lease's check reuses live, so it stops working once this request ends or its
                // generation moves on.
                val access = GoogleMailAccess(
                        request.account,
                        reply.scopes.toList(),
                        reply.access,
                        request.purpose,
                        { live(request) },
                )
                request.lease = access
                request.phase = GoogleMailAuthorizationStatus.GRANTED
                changed(request.id, request.phase)
                try {
                    // If granted throws, the request ends as FAILED, which closes the lease just
                    // handed out.
                    granted(access)
                } catch (e: Exception) {
                    cancelInternal(GoogleMailAuthorizationStatus.FAILED)
                }
            }
        }
    }

    fun finish(lease: GoogleMailAccess) {
        main()
        val request = active ?: return
        if (request.lease !== lease) return
        // A lease finished after the window closes reports EXPIRED instead of FINISHED.
        if (!live(request)) cancelInternal(GoogleMailAuthorizationStatus.EXPIRED)
        else cancelInternal(GoogleMailAuthorizationStatus.FINISHED)
    }

    fun cancel(id: String? = null) {
        main()
        // A null id cancels whatever is active; a mismatched id is ignored.
        if (id != null && active?.id != id) return
        cancelInternal(GoogleMailAuthorizationStatus.CANCELLED)
    }

    fun background(ownConsent: Boolean) {
        main()
        // Only a consent screen the caller launched itself keeps the request alive in the
        // background; anything else is cancelled.
        if (ownConsent && active?.phase == GoogleMailAuthorizationStatus.CONSENT) return
        cancel()
    }

    private fun cancelInternal(
            status: GoogleMailAuthorizationStatus,
            notify: Boolean = true,
    ) {
        // The generation is bumped before the lease is closed, so the lease's live check already
        // fails. active is cleared before callbacks, so they see no request in flight.
        generation.incrementAndGet()
        expiry?.let(handler::removeCallbacks)
        expiry = null
        val request = active
        active = null
        request?.lease?.close()
        if (request != null) {
            revoked(request.lease)
            // revoked runs even when notify is false, but changed is suppressed once closed.
            if (notify && !closed.get()) changed(request.id, status)
        }
    }

    override fun close() {
        main()
        // closed is set first so that no status is reported and later begin calls return null.
        closed.set(true)
        cancelInternal(GoogleMailAuthorizationStatus.CANCELLED, notify = false)
    }
}
