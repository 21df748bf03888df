package app.garrania.android

import android.app.Notification
import android.content.Context
import android.os.Looper
import android.os.SystemClock

/**
 * nextPost is shared by every caller in the process and only changed under the cadence lock.
 */
object NotificationDelivery {
    const val RECEIPT = "app.garrania.android.notification-delivery-receipt"

    private var nextPost = 0L
    private val cadence = Any()

    fun confirm(
        context: Context,
        port: NotificationDeliveryPort,
        tag: String,
        note: Notification,
        current: () -> Boolean
    ): Boolean {
        // This blocks with Thread.sleep, so calls on the main thread are rejected.
        check(Looper.myLooper() != Looper.getMainLooper()) { "NOTIFICATION-WORKER-REQUIRED" }
        val receipt = note.extras.getString(RECEIPT)
            ?: error("NOTIFICATION-RECEIPT-MISSING")
        // Both attempts together are bounded by 3 s from this point.
        val overall = SystemClock.elapsedRealtime() + 3_000L
        // Post at most twice; the retry is rebuilt from the original notification
        // with its alerts suppressed.
        repeat(2) { attempt ->
            if (!slot(current, overall)) return false
            val candidate = if (attempt == 0) {
                note
            } else {
                Notification.Builder.recoverBuilder(context, note)
                    .setOnlyAlertOnce(true)
                    // The retry is posted in its own silent group.
                    .setGroup("silent-mail-replay-${tag.removePrefix("mail-")}")
                    .setGroupSummary(false)
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
                    .build()
            }
            if (!current()) return false
            try {
                // The id is always 1. The tag alone tells notifications apart.
                port.enqueue(tag, 1, candidate)
            } catch (e: Exception) {
                // A failed enqueue is not evidence of absence; still wait for a
                // matching receipt.
                if (e is InterruptedException) throw e
            }
            // Each attempt waits up to 750 ms for a receipt, never past the overall deadline.
            val confirmBy = minOf(overall, SystemClock.elapsedRealtime() + 750L)
            while (current() && SystemClock.elapsedRealtime() < confirmBy) {
                // Stop waiting as soon as the caller is no longer current.
                val delivered = try {
                    // Delivery counts only when the port's receipt equals the one carried in the
                    // notification extras. A null never matches.
                    port.receipt(tag, 1) == receipt
                } catch (e: Exception) {
                    // A failed receipt query counts as not yet delivered.
                    if (e is InterruptedException) throw e
                    false
                }
                // A matching receipt still yields false if the caller stopped being current.
                if (delivered) return current()
                Thread.sleep(25L)
            }
        }
        return false
    }

    @Throws(InterruptedException::class)
    private fun slot(current: () -> Boolean, overall: Long): Boolean {
        // Waits for a posting slot; posts are spaced at least 500 ms apart.
        while (current() && SystemClock.elapsedRealtime() < overall) {
            val wait = synchronized(cadence) {
                val now = SystemClock.elapsedRealtime()
                if (now >= nextPost) {
                    // Reserves this slot, so the next post must wait 500 ms.
                    nextPost = now + 500L
                    0L
                } else {
                    // Sleeps at most 25 ms at a time, so current() and the deadline are rechecked
                    // often.
                    minOf(25L, nextPost - now)
                }
            }
            if (wait == 0L) return current()
            Thread.sleep(wait)
        }
        return false
    }
}
