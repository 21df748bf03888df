package app.garrania.android

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Time-budgeted batch of verifications. Cancelling it also cancels the
 * verification in flight, and new work fails once the batch is stopped or
 * its budget has run out.
 */
class OwnedFlagBatch(
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    private val budgetMillis: Long = 300_000L,
) {
    init {
        // Budget must be 1 to 300000 ms, at most five minutes.
        require(budgetMillis in 1..300_000)
    }

    private val startedAt = now()
    private val stopped = AtomicBoolean(false)
    private val active = AtomicReference<NativeMailCore.Verification?>(null)

    val isStopped: Boolean get() = stopped.get()

    fun canStart(): Boolean {
        val elapsed = now() - startedAt
        // A negative elapsed time, as from a clock going backwards, also stops new work; with a
        // budget of 300000 ms, work may start up to 299999 ms in.
        return !stopped.get() && elapsed in 0 until budgetMillis
    }

    fun cancel() {
        stopped.set(true)
        // Failures while cancelling the active verification are ignored so that cancel always
        // marks the batch stopped.
        runCatching { active.get()?.cancel() }
    }

    /**
     * The verification is published before `action` runs and removed only
     * after it returns, so [cancel] can reach it meanwhile.
     */
    fun <T> run(
        session: NativeMailCore.Session,
        action: (NativeMailCore.Verification) -> T,
    ): T {
        check(canStart()) { "ANDROID-CORE-CANCELLED" }
        val verification = session.beginVerification()
        active.set(verification)
        try {
            // The batch may be cancelled or run out of time while the verification was being
            // started, so recheck before running the action.
            if (!canStart()) {
                verification.cancel()
                throw IllegalStateException("ANDROID-CORE-CANCELLED")
            }
            return action(verification)
        } finally {
            // Clear only if it still holds this verification, so a newer one set by another run
            // stays reachable by cancel.
            active.compareAndSet(verification, null)
            verification.close()
        }
    }
}
