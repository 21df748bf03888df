/*
 * Carries one background sync run's outcome: a status, counts, and the cursor to resume from;
 * retryNeeded is true only for BUSY, RETRY and NOTIFICATIONS_PENDING.
 */
package app.garrania.android

data class BackgroundSyncResult(
    val status: Status,
    val synced: Int = 0,
    val cursor: Int = 0,
    val needsSetup: Int = 0,
    val failed: Int = 0
) {
    enum class Status {
        DISABLED,
        SUCCESS,
        PARTIAL,
        NEEDS_SETUP,
        BUSY,
        STOPPED,
        RETRY,
        NOTIFICATIONS_PENDING,
        TIME_LIMIT
    }

    val retryNeeded: Boolean
        get() = status in setOf(
            Status.BUSY,
            Status.RETRY,
            Status.NOTIFICATIONS_PENDING
        )
}
