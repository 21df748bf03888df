package app.garrania.android

import java.util.concurrent.atomic.AtomicBoolean

/** Tracks one setup request so it can be cancelled and its pending credential cleaned up. */
class CalendarSetupFlow {
    val stopped = AtomicBoolean(false)

    @Volatile
    var operation: NativeMailCore.Verification? = null
    var owner: CalendarSetup? = null
    var key: CalendarCredentialKey? = null

    fun cancel() {
        stopped.set(true)
        // Cancelling the running verification may itself fail; stopped stays set either way, so a
        // later check() still throws.
        runCatching { operation?.cancel() }
    }

    fun check() {
        if (stopped.get()) throw IllegalStateException("ANDROID-CORE-CANCELLED")
    }

    /**
     * The owner is always closed and cleared, even when cleanup throws; false means the pending
     * credential may still be stored.
     */
    fun cleanup(): Boolean = try {
        key?.let { owner?.cleanup(it) }
        true
    } catch (_: Exception) {
        false
    } finally {
        owner?.close()
        owner = null
    }
}
