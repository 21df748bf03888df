package app.garrania.android

import java.util.concurrent.atomic.AtomicBoolean

/** Tracks one update request so it can be cancelled and its setup session closed. */
class CalendarUpdate {
    val stopped = AtomicBoolean(false)

    @Volatile
    var operation: NativeMailCore.Verification? = null
    var owner: CalendarSetup? = null

    /**
     * Setting stopped first means check() throws even if cancelling the verification fails.
     */
    fun cancel() {
        stopped.set(true)
        runCatching { operation?.cancel() }
    }

    fun check() {
        if (stopped.get()) throw IllegalStateException("ANDROID-CORE-CANCELLED")
    }

    /**
     * Safe to call twice: owner is cleared after the first close.
     */
    fun close() {
        owner?.close()
        owner = null
    }
}
