/*
 * Runs a SearchIndexPort's index work in turns. wake attaches a port and marks it active. Each
 * turn calls advanceSearchIndex on a one-thread worker, and the main thread reads the returned
 * status to pick the next delay or to report settled or failed. A turn records owner, epoch and
 * generation before it starts and drops its result if any of them changed, as pause and switching
 * ports do. close pauses and shuts the worker, after which wake does nothing.
 */
package app.garrania.android

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * settled runs on the main thread when a turn reports nothing pending and no wake arrived during
 * it; failed runs there when a failure other than ANDROID-CORE-BUSY stops the runner.
 */
class SearchIndexRunner(
    private val settled: () -> Unit,
    private val failed: () -> Unit,
) : AutoCloseable {
    private val handler = Handler(Looper.getMainLooper())
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private var owner: SearchIndexPort? = null
    /**
     * The value searchIndexActive(true) returned for the current owner, handed to each advance and
     * to the discard; 0 while no port is attached.
     */
    private var epoch = 0L
    /**
     * Raised by each pause; a turn's result is dropped when this no longer matches the value
     * captured at its start.
     */
    private var generation = 0L
    /**
     * Consecutive pending turns that indexed nothing, at most 5; the next wait is idleTurns × 200
     * ms, so 200 to 1000 ms.
     */
    private var idleTurns = 0
    private var idleUntil = 0L
    private var stoppedByError = false
    private var inFlight = false
    /**
     * Set by a wake that came while a turn ran, so a settled result schedules one more turn
     * instead of reporting settled.
     */
    private var requested = false
    private var closed = false
    private val tick = Runnable { turn() }

    fun wake(port: SearchIndexPort, retry: Boolean = false) {
        if (closed) return
        // For a new port, the old one is paused first; if activating the new one throws, the
        // runner is left with no port.
        if (owner !== port) {
            pause()
            owner = port
            epoch = try { port.searchIndexActive(true) } catch (_: Exception) { owner = null; return }
        }
        if (retry) {
            stoppedByError = false
            idleUntil = 0L
        }
        if (inFlight) {
            requested = true
            return
        }
        // Waits out what remains of the hold; e.g. idleUntil 1250 at time 1100 waits 150 ms, and a
        // passed hold runs at once.
        if (!stoppedByError) schedule((idleUntil - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
    }

    private fun schedule(delay: Long) {
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, delay)
    }

    fun pause() {
        generation += 1
        val previousEpoch = epoch
        val currentOwner = owner
        handler.removeCallbacks(tick)
        if (currentOwner != null) {
            // A failed deactivation is ignored; the discard goes to the worker, which runs it
            // after any advance already queued there.
            runCatching { currentOwner.searchIndexActive(false) }
            worker.execute { currentOwner.discardSearchIndex(previousEpoch) }
        }
        owner = null
        epoch = 0L
        idleTurns = 0
        stoppedByError = false
        requested = false
        idleUntil = 0L
    }

    override fun close() {
        if (closed) return
        pause()
        closed = true
        worker.shutdown()
    }

    private fun turn() {
        val currentOwner = owner
        if (currentOwner == null || closed || stoppedByError || inFlight) return
        val currentEpoch = epoch
        val currentGeneration = generation
        requested = false
        inFlight = true
        worker.execute {
            val result = runCatching {
                val status = currentOwner.advanceSearchIndex(currentEpoch)
                // The status is checked on the worker: a negative or missing indexed, or a missing
                // pending, turns the result into a failure.
                require(status.getInt("indexed") >= 0)
                status.getBoolean("pending")
                status
            }
            handler.post {
                inFlight = false
                // A stale result is dropped; if a port is attached, a tick is posted, since that
                // port's own turn was skipped while this one ran.
                if (closed || owner !== currentOwner || generation != currentGeneration) {
                    if (!closed && owner != null && !stoppedByError) handler.post(tick)
                    return@post
                }
                result.onSuccess { status ->
                    val updated = status.getInt("indexed")
                    val pending = status.getBoolean("pending")
                    val requestedDuringTurn = requested
                    requested = false
                    if (pending) {
                        idleUntil = 0L
                        // e.g. three pending turns in a row with nothing indexed give idleTurns 3
                        // and a 600 ms wait; any progress resets it to 0 and the next turn comes
                        // after 60 ms.
                        idleTurns =
                            if (updated == 0) (idleTurns + 1).coerceAtMost(5) else 0
                        schedule(if (idleTurns > 0) idleTurns * 200L else 60L)
                    } else {
                        idleTurns = 0
                        idleUntil = SystemClock.elapsedRealtime() + 250
                        // When nothing is pending, the 250 ms hold starts and settled is reported,
                        // unless a wake arrived during the turn; that wake gets one more turn
                        // after 250 ms.
                        if (requestedDuringTurn) schedule(250L) else settled()
                    }
                }.onFailure { failure ->
                    if (failure.message == "ANDROID-CORE-BUSY") {
                        handler.postDelayed(tick, 250L)
                    } else {
                        // Any failure other than ANDROID-CORE-BUSY stops turns until wake is
                        // called with retry set.
                        stoppedByError = true
                        failed()
                    }
                }
            }
        }
    }
}
