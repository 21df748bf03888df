/*
 * Repeatedly calls acquire while the core reports busy, until a deadline. checkCurrent runs before
 * every attempt and before every pause, so a caller can abort by throwing. The clock and sleep are
 * parameters.
 */
package app.garrania.android

import android.os.SystemClock

object BackgroundStoreAdmission {
    fun <T> open(
        checkCurrent: () -> Unit,
        now: () -> Long = { SystemClock.elapsedRealtime() },
        pause: (Long) -> Unit = Thread::sleep,
        acquire: () -> T,
    ): T {
        // Retry while the core reports busy, for at most two seconds.
        val deadline = now() + 2_000
        while (true) {
            checkCurrent()
            try {
                return acquire()
            } catch (error: IllegalStateException) {
                if (error.message != "ANDROID-CORE-BUSY") throw error
                // With the deadline at 2000 and now at 1950, it pauses 50 ms. A busy failure at
                // 2000 or later rethrows the error.
                val remaining = deadline - now()
                if (remaining <= 0) throw error
                checkCurrent()
                pause(minOf(100, remaining))
            }
        }
    }
}
