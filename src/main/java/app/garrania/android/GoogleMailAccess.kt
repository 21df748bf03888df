/*
 * Holds a Google access token that can be used once, together with its scopes and purpose.
 * useTokenFor takes the token out atomically, checks purpose and authorization before and after
 * running the caller's block, and wipes the array afterwards. useCalendarOwner also registers a
 * cancel callback for the duration of the call. close marks the grant revoked, invokes that
 * callback and wipes any token not yet taken.
 */
package app.garrania.android

import app.garrania.transfer.LocalAccount
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class GoogleMailAccess(
    val account: LocalAccount,
    private val scopes: List<String>,
    access: CharArray,
    val purpose: GoogleAccessPurpose,
    private val authorized: () -> Boolean,
) : AutoCloseable {
    /**
     * Null once the token has been taken or wiped.
     */
    private val secret = AtomicReference<CharArray?>(access)
    private val revoked = AtomicBoolean(false)
    /**
     * Cancel callback of the calendar call in progress; while it is set, another owner call fails.
     */
    private val nativeOwner = AtomicReference<(() -> Unit)?>(null)

    fun <T> useOwnedCalendarWrite(
        cancelNative: () -> Unit,
        run: (CharArray, List<String>) -> T,
    ): T = useCalendarOwner(GoogleAccessPurpose.CALENDAR_OWNED_WRITE, cancelNative, run)

    fun <T> useCalendarOwner(
        expected: GoogleAccessPurpose,
        cancelNative: () -> Unit,
        run: (CharArray, List<String>) -> T,
    ): T {
        // MAIL grants can never use this path, and the purpose must match exactly.
        check(expected != GoogleAccessPurpose.MAIL && purpose == expected) {
            "GOOGLE-GRANT-PURPOSE"
        }
        check(nativeOwner.compareAndSet(null, cancelNative)) { "GOOGLE-GRANT-USED" }
        return try {
            // Checked after registering, so a close that ran just before the compareAndSet still
            // leads to cancellation here.
            if (revoked.get()) {
                cancelNative()
                error("GOOGLE-GRANT-STALE")
            }
            useTokenFor(expected, run)
        } finally {
            // Removes only its own callback; if close already took it, this does nothing.
            nativeOwner.compareAndSet(cancelNative, null)
        }
    }

    fun <T> useToken(run: (CharArray, List<String>) -> T): T =
        useTokenFor(GoogleAccessPurpose.MAIL, run)

    fun <T> useTokenFor(expected: GoogleAccessPurpose,
                        run: (CharArray, List<String>) -> T): T {
        // The token can be taken only once and is wiped after use.
        val access = secret.getAndSet(null) ?: error("GOOGLE-GRANT-USED")
        return try {
            check(purpose == expected) { "GOOGLE-GRANT-PURPOSE" }
            check(!revoked.get() && authorized()) { "GOOGLE-GRANT-STALE" }
            val result = run(access, scopes)
            // Checked again after run, so a result obtained while the grant was revoked or
            // authorization was lost raises an error instead of being returned.
            check(!revoked.get() && authorized()) { "GOOGLE-GRANT-STALE" }
            result
        } finally {
            // The token is wiped even when a check or run throws.
            access.fill('\u0000')
        }
    }

    override fun close() {
        revoked.set(true)
        try {
            nativeOwner.getAndSet(null)?.invoke()
        } finally {
            secret.getAndSet(null)?.fill('\u0000')
        }
    }
}
