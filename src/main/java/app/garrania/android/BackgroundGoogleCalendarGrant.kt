/*
 * Asks the port for a calendar grant and waits on a latch for the asynchronous reply, polling
 * current() every 50 ms. If current() turns false it throws BackgroundGoogleStopped, and after 20
 * seconds it throws BackgroundGoogleRetry. Only a grant that passes validGrant reaches run, and
 * its token array is zeroed afterwards. The wanted flag and slot let receive wipe a token that
 * arrives twice or after use has returned.
 */
package app.garrania.android

import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object BackgroundGoogleCalendarGrant {
    fun <T> use(
        port: GoogleMailAuthorizationPort,
        email: String,
        purpose: GoogleAccessPurpose,
        current: () -> Boolean,
        run: (CharArray, List<String>) -> T,
    ): T {
        // Mail grants are not handled by this path.
        check(purpose != GoogleAccessPurpose.MAIL)
        if (!current()) throw BackgroundGoogleStopped()
        if (!port.available()) throw BackgroundGoogleSetup()
        val wanted = AtomicBoolean(true)
        val slot = AtomicReference<GoogleMailReply?>()
        val received = CountDownLatch(1)
        val receive: (GoogleMailReply) -> Unit = { original ->
            val reply = if (original is GoogleMailReply.Consent) {
                GoogleMailReply.Failure(GoogleMailAuthorizationStatus.CONSENT)
            } else {
                original
            }
            if (!wanted.get() || !slot.compareAndSet(null, reply)) (reply as? GoogleMailReply.Grant)?.access?.fill('\u0000')
            if (!wanted.get()) (slot.getAndSet(null) as? GoogleMailReply.Grant)?.access?.fill('\u0000')
            received.countDown()
        }
        val deadline = SystemClock.elapsedRealtime() + 20_000L
        return try {
            when (purpose) {
                GoogleAccessPurpose.CALENDAR_READ -> port.authorizeCalendar(email, receive)
                GoogleAccessPurpose.CALENDAR_OWNED_WRITE -> port.authorizeCalendarWrite(email, receive)
                else -> check(false) { "GOOGLE-GRANT-PURPOSE" }
            }
            while (!received.await(50, TimeUnit.MILLISECONDS)) {
                if (!current()) throw BackgroundGoogleStopped()
                if (SystemClock.elapsedRealtime() >= deadline) throw BackgroundGoogleRetry()
            }
            if (!current()) throw BackgroundGoogleStopped()
            val reply = slot.getAndSet(null)
            // As for mail, a failure outside the setup statuses is worth retrying.
            if (reply is GoogleMailReply.Failure && reply.status !in BackgroundGoogleMailGrant.setupStatuses) throw BackgroundGoogleRetry()
            // Any reply that is not a grant, including an empty slot, is reported as a setup
            // problem.
            val grant = reply as? GoogleMailReply.Grant ?: throw BackgroundGoogleSetup()
            try {
                if (!validGrant(grant, purpose)) throw BackgroundGoogleSetup()
                if (!current()) throw BackgroundGoogleStopped()
                run(grant.access, grant.scopes)
            } finally {
                grant.access.fill('\u0000')
            }
        } finally {
            // From here on receive wipes any late grant instead of keeping it.
            wanted.set(false)
            (slot.getAndSet(null) as? GoogleMailReply.Grant)?.access?.fill('\u0000')
        }
    }

    private fun validGrant(grant: GoogleMailReply.Grant, purpose: GoogleAccessPurpose): Boolean {
        // The token must be 1–8192 printable ASCII characters with no spaces. Scopes must number
        // 1–32, each 1–512 such characters, with a total length of at most 4096, and they must
        // include every scope of the purpose.
        if (grant.access.size !in 1..8192 || grant.access.any { it.code !in 33..126 }) return false
        if (grant.scopes.size !in 1..32 || grant.scopes.any { it.length !in 1..512 || it.any { value -> value.code !in 33..126 } }) return false
        return grant.scopes.sumOf { it.length } <= 4096 && grant.scopes.containsAll(purpose.scopes)
    }
}
