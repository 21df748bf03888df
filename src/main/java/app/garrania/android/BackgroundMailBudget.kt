/*
 * A one-shot time budget that runs onExpired once when its time runs out. Expiry is detected
 * either by a daemon timer thread or when a caller polls current(). An AtomicInteger holds the
 * lifecycle: start() may be called only once, and close() stops the timer in any state.
 */
package app.garrania.android

import android.os.SystemClock
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class BackgroundMailBudget(
    private val millis: Long,
    private val onExpired: (BackgroundMailBudget) -> Unit,
) : AutoCloseable {
    private val timer = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "strips-background-mail-budget").apply { isDaemon = true }
    }
    // 0 = not started, 1 = running, 2 = expired, 3 = closed
    private val state = AtomicInteger(0)
    private var deadline = 0L

    init {
        // Allows 1 ms up to 480000 ms (eight minutes).
        require(millis in 1..MAX_MILLIS)
    }

    private var alarm: ScheduledFuture<*>? = null

    fun start() {
        // Only a budget that has not started can start; a second call throws
        // IllegalStateException.
        check(state.compareAndSet(0, 1))
        deadline = SystemClock.elapsedRealtime() + millis
        alarm = timer.schedule({
            expire()
        }, millis, TimeUnit.MILLISECONDS)
    }

    val expired get() = state.get() == 2

    /**
     * Polling checks the deadline itself, so expiry is noticed even if the timer task has not run
     * yet.
     */
    fun current(): Boolean {
        if (state.get() == 1 && SystemClock.elapsedRealtime() >= deadline) {
            expire()
        }
        return state.get() == 1
    }

    private fun expire() {
        // The compare-and-set lets only one of the timer and a poller run the callback. Any
        // exception the callback throws is discarded.
        if (state.compareAndSet(1, 2)) {
            runCatching { onExpired(this) }
        }
    }

    override fun close() {
        // An expired budget stays expired, so expired still reads true after close.
        state.compareAndSet(1, 3)
        state.compareAndSet(0, 3)
        alarm?.cancel(false)
        timer.shutdown()
    }

    companion object {
        const val MAX_MILLIS = 8 * 60 * 1000L
    }
}
