package app.garrania.android

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

object UpdateCheckTiming {
    const val FOREGROUND_INTERVAL = 30L * 60_000L

    private const val MAX_FAILURES = 3
    private const val MINUTE = 60_000L

    /**
     * Example: after one failure with the last check 20 s ago, the wait is 60,000 - 20,000 =
     * 40,000 ms.
     */
    fun delay(lastCheckedAt: Long, consecutiveFailures: Int, now: Long): Long {
        // No previous check, or a previous check stamped in the future: run now.
        if (lastCheckedAt > 0L && now >= lastCheckedAt) {
            val window = when {
                // Zero or negative failure counts use the 30-minute foreground interval.
                consecutiveFailures <= 0 -> FOREGROUND_INTERVAL
                consecutiveFailures == 1 -> MINUTE
                consecutiveFailures == 2 -> 2 * MINUTE
                else -> 5 * MINUTE
            }
            return (window - (now - lastCheckedAt)).coerceAtLeast(0L)
        }
        return 0L
    }

    /**
     * Negative counts act as 0 and the result caps at 3: 0→1, 2→3, 7→3.
     */
    fun nextFailureCount(consecutiveFailures: Int): Int =
        consecutiveFailures.coerceIn(0, MAX_FAILURES - 1) + 1

    // Apply around every socket read: stops once the attempt is no longer
    // active or its deadline has passed.
    fun checkFeedRead(deadlineAt: Long, now: Long, attemptStillActive: Boolean) {
        if (!attemptStillActive) {
            throw InterruptedIOException("Update check is no longer active")
        }
        if (now >= deadlineAt) {
            throw SocketTimeoutException("Update check exceeded its time limit")
        }
    }

    // Reads the feed body up to MAX_FEED_BYTES, running the cancellation check
    // before and after every read.
    fun readFeedBody(input: InputStream, checkRead: () -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4_096)
        while (true) {
            // Checked before the blocking read and again after it, so a cancelled or expired
            // attempt keeps no further data.
            checkRead()
            val read = input.read(buffer)
            checkRead()
            if (read < 0) return out.toByteArray()
            // Throws IllegalArgumentException once the body would pass 16 KiB (16,384 bytes). A
            // body of exactly 16,384 bytes is accepted.
            require(out.size().toLong() + read.toLong() <= MAX_FEED_BYTES)
            out.write(buffer, 0, read)
        }
    }

    private const val MAX_FEED_BYTES = 16 * 1024
    const val FEED_READ_BUDGET = 30_000L
}
