/*
 * Obtains a Gmail authorization grant from a port on a background thread, checks it, and passes
 * the token characters and scopes to a caller-supplied block, zeroing the token afterward. use
 * starts the request, then waits on a Request latch in 50 ms steps, checking the stop callback and
 * the deadline on each step. When the reply arrives, it becomes either a result or one of three
 * exceptions: stopped, setup or retry. Request is shared between the port's callback and the
 * waiting thread. It keeps only the first reply, normalizes it, and wipes any stored grant once
 * closed.
 */
package app.garrania.android

import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object BackgroundGoogleMailGrant {
    fun <T> use(
        port: GoogleMailAuthorizationPort,
        email: String,
        continueRun: () -> Boolean,
        timeoutMillis: Long = 30_000,
        run: (CharArray, List<String>) -> T
    ): T {
        // The blocking wait below would freeze the main thread, so a call from it fails with
        // IllegalStateException.
        check(Looper.myLooper() != Looper.getMainLooper())
        // A timeout of 0 or 60_000 throws IllegalArgumentException before any authorization
        // starts.
        require(timeoutMillis in 1..30_000)
        if (!continueRun()) throw BackgroundGoogleStopped()
        // If the availability check throws, the port counts as unavailable, which is a setup
        // failure rather than a retry.
        if (!runCatching { port.available() }.getOrDefault(false)) throw BackgroundGoogleSetup()
        Request().use { request ->
            val deadline = SystemClock.elapsedRealtime() + timeoutMillis
            try {
                // Any exception while starting becomes a retry; the reply may arrive later through
                // accept on another thread.
                port.authorize(email, request::accept)
            } catch (_: Exception) {
                throw BackgroundGoogleRetry()
            }
            // Each 50 ms wake rechecks stop and deadline, so a 30_000 ms timeout allows about 600
            // waits before a retry.
            while (!request.done.await(50, TimeUnit.MILLISECONDS)) {
                if (!continueRun()) throw BackgroundGoogleStopped()
                if (SystemClock.elapsedRealtime() >= deadline) throw BackgroundGoogleRetry()
            }
            if (!continueRun()) throw BackgroundGoogleStopped()
            // take empties the slot, so the closing wipe cannot zero a token that run is still
            // using; a null reply falls to retry.
            when (val reply = request.take()) {
                is GoogleMailReply.Grant -> try {
                    if (!valid(reply)) throw BackgroundGoogleSetup()
                    if (SystemClock.elapsedRealtime() >= deadline) throw BackgroundGoogleRetry()
                    if (!continueRun()) throw BackgroundGoogleStopped()
                    return run(reply.access, reply.scopes)
                        .also { if (!continueRun()) throw BackgroundGoogleStopped() }
                } finally {
                    // The token is zeroed whether run returns or throws, so run must not keep the
                    // array.
                    reply.access.fill('\u0000')
                }
                is GoogleMailReply.Failure ->
                    throw if (reply.status in setupStatuses) BackgroundGoogleSetup() else BackgroundGoogleRetry()
                else -> throw BackgroundGoogleRetry()
            }
        }
    }

    /**
     * Failure statuses that need user or configuration action; every other status maps to a retry.
     */
    internal val setupStatuses = setOf(
        GoogleMailAuthorizationStatus.SIGN_IN_REQUIRED,
        GoogleMailAuthorizationStatus.CONSENT,
        GoogleMailAuthorizationStatus.UNAVAILABLE,
        GoogleMailAuthorizationStatus.CONFIGURATION,
        GoogleMailAuthorizationStatus.REFUSED,
        GoogleMailAuthorizationStatus.CANCELLED,
    )

    // Closing pairs with accept: a callback admitted before close can never outlive it with a token.
    internal class Request : AutoCloseable {
        internal val done = CountDownLatch(1)
        private val closed = AtomicBoolean(false)
        private val accepted = AtomicBoolean(false)
        private val reply = AtomicReference<GoogleMailReply?>()

        fun accept(value: GoogleMailReply) {
            var safe = value
            // The first reply wins; later replies, or any reply after close, have their token
            // zeroed and are dropped.
            if (!accepted.compareAndSet(false, true) || closed.get()) {
                if (value is GoogleMailReply.Grant) value.access.fill('\u0000')
                return
            }
            try {
                safe = when (value) {
                    is GoogleMailReply.Consent ->
                        GoogleMailReply.Failure(GoogleMailAuthorizationStatus.CONSENT)
                    is GoogleMailReply.Grant -> if (valid(value)) {
                        // Only the scope list is copied; the access array is shared with the
                        // caller of accept.
                        GoogleMailReply.Grant(value.access, value.scopes.toList())
                    } else {
                        value.access.fill('\u0000')
                        GoogleMailReply.Failure(GoogleMailAuthorizationStatus.REFUSED)
                    }
                    else -> value
                }
            } catch (_: Exception) {
                if (value is GoogleMailReply.Grant) value.access.fill('\u0000')
                safe = GoogleMailReply.Failure(GoogleMailAuthorizationStatus.REFUSED)
            }
            reply.set(safe)
            // Covers a close that lands between the check above and the set.
            if (closed.get()) wipe()
            done.countDown()
        }

        // getAndSet hands the reply to the caller exactly once.
        fun take(): GoogleMailReply? = reply.getAndSet(null)

        private fun wipe() {
            (reply.getAndSet(null) as? GoogleMailReply.Grant)?.access?.fill('\u0000')
        }

        override fun close() {
            closed.set(true)
            wipe()
        }
    }

    /**
     * Requires a token of 1 to 8,192 printable ASCII characters and 1 to 32 printable scopes, each
     * 1 to 512 long and totalling at most 4,096, with gmail.modify among them.
     */
    private fun valid(value: GoogleMailReply.Grant): Boolean = value.access.size in 1..8_192 &&
        value.access.all { it.code in 33..126 } &&
        value.scopes.size in 1..32 &&
        value.scopes.all { scope ->
            scope.length in 1..512 && scope.all { it.code in 33..126 }
        } &&
        value.scopes.sumOf(String::length) <= 4_096 &&
        "https://www.googleapis.com/auth/gmail.modify" in value.scopes
}
