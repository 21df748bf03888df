/*
 * Gates on-device AI work on a device snapshot and hands out at most one live lease at a time.
 * availability and open run the same invalid check on a fresh sample. open then records the lease
 * as active, subscribes to device events and checks again. Each event or check takes a new sample,
 * compares it with the first snapshot, and revokes the lease with a stop reason when anything
 * fails. A lease ends only once, by revoke, close or complete; ending closes its watch and clears
 * the shared active slot, and complete also returns elapsed time, peak memory and energy drain.
 */
package app.garrania.android

import kotlin.math.max

class LocalAiDevicePolicy(private val device: LocalAiDevicePort) {
    private val lock = Any()
    /**
     * The only lease that may run; guarded by lock and cleared by the lease itself when it ends.
     */
    private var active: Lease? = null

    /**
     * Returns null when a fresh sample passes every check, else the first failing reason; a
     * sampling exception counts as UNAVAILABLE.
     */
    fun availability(budget: LocalAiDeviceBudget): LocalAiStop? = try {
        invalid(device.sample(), budget)
    } catch (_: Exception) {
        LocalAiStop.UNAVAILABLE
    }

    fun open(
        budget: LocalAiDeviceBudget,
        cancel: (LocalAiStop) -> Unit,
    ): Lease {
        val first = try {
            device.sample()
        } catch (_: Exception) {
            throw LocalAiDeviceUnavailable(LocalAiStop.UNAVAILABLE)
        }
        // Validation comes before the busy check, so a failing device reports its own reason
        // rather than LOCAL-AI-BUSY.
        invalid(first, budget)?.let { throw LocalAiDeviceUnavailable(it) }
        val lease = Lease(budget, first, cancel)
        synchronized(lock) {
            // A second open while a lease is live fails with IllegalStateException; the slot frees
            // only through the lease's finish.
            check(active == null) { "LOCAL-AI-BUSY" }
            active = lease
        }
        try {
            // Events can arrive during observe; if one already ended the lease, adopt closes the
            // returned watch at once.
            lease.adopt(device.observe(lease::changed))
            lease.check()
        } catch (stop: Exception) {
            // Revoking runs cancel and releases the active slot and any watch before the error
            // propagates.
            lease.revoke(LocalAiStop.UNAVAILABLE)
            throw stop
        }
        return lease
    }

    fun cancelAll(reason: LocalAiStop = LocalAiStop.CLOSED) {
        // Reads the slot under the lock but revokes outside it, so the cancel callback runs
        // without the policy lock held.
        val current = synchronized(lock) { active }
        current?.revoke(reason)
    }

    /**
     * Checks run in a fixed order and the first failure wins: background, locked, device identity,
     * memory pressure, evaluation readiness, then resources.
     */
    private fun invalid(
        value: LocalAiDeviceSnapshot,
        budget: LocalAiDeviceBudget,
    ): LocalAiStop? {
        if (!value.foreground) return LocalAiStop.BACKGROUND
        if (!value.workspaceOpen || !value.deviceUnlocked) return LocalAiStop.LOCKED
        // The identity must be a 64-character lowercase hex digest.
        if (
            !value.physical ||
            value.identity.length != 64 ||
            value.identity.any { it !in '0'..'9' && it !in 'a'..'f' }
        ) {
            return LocalAiStop.DEVICE_CHANGED
        }
        value.peakRssBytes?.let { sample ->
            if (sample > 2L * 1024 * 1024 * 1024 || sample > value.totalRamBytes / 3) {
                return LocalAiStop.MEMORY_PRESSURE
            }
        }
        if (budget.evaluation) {
            // A null reading also fails here, since null?.let yields null and null != false is
            // true.
            if (value.peakRssBytes?.let { it <= 0L } != false) return LocalAiStop.UNAVAILABLE
            if (value.remainingEnergyNanoWh?.let { it <= 0L } != false) {
                return LocalAiStop.UNAVAILABLE
            }
        }
        // Needs at least 6e9 bytes total and free RAM covering the budget plus 512 MiB, so a 1 GiB
        // budget needs 1.5 GiB free. Battery must be 30–100 and thermal status 0 or 1. Charging
        // must be known and, in evaluation, false. A null battery or thermal reading fails.
        if (
            value.elapsedMs < 0L ||
            value.totalRamBytes < 6_000_000_000L ||
            value.availableRamBytes !in 0L..value.totalRamBytes ||
            budget.peakRssBytes > value.totalRamBytes / 3 ||
            value.availableRamBytes < budget.peakRssBytes + 512L * 1024 * 1024 ||
            value.lowMemory ||
            value.powerSave ||
            value.batteryPercent?.let { it !in 30..100 } != false ||
            value.thermalStatus?.let { it !in 0..1 } != false ||
            value.charging == null ||
            budget.evaluation && value.charging
        ) {
            return LocalAiStop.RESOURCES
        }
        return null
    }

    /**
     * Holds one session's state; its fields are guarded by stateLock, while the policy's active
     * slot uses the outer lock.
     */
    inner class Lease internal constructor(
        private val budget: LocalAiDeviceBudget,
        private val first: LocalAiDeviceSnapshot,
        private val cancel: (LocalAiStop) -> Unit,
    ) : AutoCloseable {
        private val stateLock = Any()
        private var watch: AutoCloseable? = null
        private var ended = false
        private var reason: LocalAiStop? = null
        private var lastTime = first.elapsedMs
        private var peak = first.peakRssBytes
        /**
         * Peak memory is reported only if every sample so far had a positive RSS.
         */
        private var completeMemory = peak?.let { it > 0L } == true
        /**
         * Drain can be reported only if the first reading is positive and was taken while known to
         * be discharging.
         */
        private var energyValid =
            first.remainingEnergyNanoWh?.let { it > 0L } == true &&
                first.charging == false
        private var lastEnergy = first.remainingEnergyNanoWh

        val revoked: Boolean get() = synchronized(stateLock) { reason != null }

        internal fun adopt(value: AutoCloseable) {
            val stale = synchronized(stateLock) {
                if (ended) {
                    true
                } else {
                    watch = value
                    false
                }
            }
            // Closed outside the lock; any failure from close is ignored.
            if (stale) runCatching { value.close() }
        }

        internal fun changed(event: LocalAiDeviceEvent) {
            when (event) {
                LocalAiDeviceEvent.CHANGED -> refresh()
                LocalAiDeviceEvent.PAUSED -> revoke(LocalAiStop.BACKGROUND)
                LocalAiDeviceEvent.LOCKED -> revoke(LocalAiStop.LOCKED)
                LocalAiDeviceEvent.MEMORY_PRESSURE -> revoke(LocalAiStop.MEMORY_PRESSURE)
                LocalAiDeviceEvent.THERMAL_PRESSURE -> revoke(LocalAiStop.RESOURCES)
                // Plugging in always voids the energy figure; evaluation runs stop, others just
                // recheck.
                LocalAiDeviceEvent.POWER_CONNECTED -> {
                    synchronized(stateLock) { energyValid = false }
                    if (budget.evaluation) revoke(LocalAiStop.RESOURCES) else refresh()
                }
                LocalAiDeviceEvent.DESTROYED -> revoke(LocalAiStop.CLOSED)
            }
        }

        private fun refresh(): LocalAiDeviceSnapshot? {
            // Skips sampling once ended; the check repeats under the lock because another thread
            // may end the lease while sampling.
            if (synchronized(stateLock) { ended }) return null
            val sample = try {
                device.sample()
            } catch (_: Exception) {
                revoke(LocalAiStop.UNAVAILABLE)
                return null
            }
            var stop = invalid(sample, budget)
            synchronized(stateLock) {
                if (ended) return null
                // Later checks overwrite stop, so EXPIRED wins over DEVICE_CHANGED, which wins
                // over the invalid result.
                if (sample.identity != first.identity || sample.totalRamBytes != first.totalRamBytes) {
                    stop = LocalAiStop.DEVICE_CHANGED
                }
                if (sample.elapsedMs < lastTime) stop = LocalAiStop.EXPIRED
                // A lease lasts 30 s of elapsed time: a first sample at 1000 ms and a later one at
                // 31001 ms differ by 30001, so it expires.
                if (sample.elapsedMs - first.elapsedMs > 30_000L) {
                    stop = LocalAiStop.EXPIRED
                }
                lastTime = sample.elapsedMs
                // A missing or non-positive RSS leaves peak unchanged but drops it from the
                // measurement.
                sample.peakRssBytes?.takeIf { it > 0L }?.let {
                    peak = max(peak ?: 0L, it)
                } ?: run { completeMemory = false }
                val energy = sample.remainingEnergyNanoWh
                // Energy readings are only trusted while discharging and never rising.
                if (
                    sample.charging != false || energy == null ||
                    energy <= 0L || lastEnergy == null || energy > lastEnergy!!
                ) {
                    energyValid = false
                }
                lastEnergy = energy
            }
            // Revoke is called after leaving stateLock because it takes that lock itself and then
            // runs cancel.
            stop?.let { revoke(it); return null }
            return sample
        }

        /**
         * Throws with the stop reason if this resample, or anything earlier, ended the lease;
         * CLOSED is used when no reason was set, as after complete.
         */
        fun check() {
            refresh()
            synchronized(stateLock) {
                if (ended) {
                    throw LocalAiDeviceUnavailable(reason ?: LocalAiStop.CLOSED)
                }
            }
        }

        /**
         * Ends the lease without calling cancel, returning elapsed ms since the first sample, peak
         * RSS, drain and starting energy; fails if the lease already ended.
         */
        fun complete(): LocalAiDeviceMeasurement {
            val sample = refresh()
                ?: throw LocalAiDeviceUnavailable(
                    synchronized(stateLock) { reason ?: LocalAiStop.CLOSED }
                )
            val owned: AutoCloseable?
            val measurement = synchronized(stateLock) {
                if (ended) {
                    throw LocalAiDeviceUnavailable(reason ?: LocalAiStop.CLOSED)
                }
                val oldEnergy = first.remainingEnergyNanoWh
                val newEnergy = sample.remainingEnergyNanoWh
                // Drain needs the energy flag still set and a strict fall from the first reading.
                val drain = if (
                    energyValid &&
                    oldEnergy != null &&
                    newEnergy != null &&
                    oldEnergy > newEnergy
                ) {
                    oldEnergy - newEnergy
                } else {
                    null
                }
                // Example: a drain of 2500 gives 3, and a starting reading of 999 gives 0, which
                // takeIf drops, so no baseline.
                LocalAiDeviceMeasurement(
                    sample.elapsedMs - first.elapsedMs,
                    peak.takeIf { completeMemory },
                    // Drain rounded up to thousandths of the reported unit.
                    drain?.let { nanoWh -> nanoWh / 1_000 + if (nanoWh % 1_000L == 0L) 0L else 1L },
                    if (drain != null && oldEnergy != null) (oldEnergy / 1_000).takeIf { it > 0L } else null,
                ).also {
                    ended = true
                    owned = watch
                    watch = null
                }
            }
            finish(owned)
            return measurement
        }

        /**
         * Only the first ending counts; later calls return without effect. cancel runs outside the
         * lock and its exceptions are swallowed.
         */
        internal fun revoke(value: LocalAiStop) {
            val owned: AutoCloseable?
            synchronized(stateLock) {
                if (ended) return
                ended = true
                reason = value
                owned = watch
                watch = null
            }
            runCatching { cancel(value) }
            finish(owned)
        }

        private fun finish(owned: AutoCloseable?) {
            runCatching { owned?.close() }
            // Clears the slot only if it still holds this lease.
            synchronized(lock) { if (active === this) active = null }
        }

        /**
         * Closing is a revoke with CLOSED, so cancel still runs.
         */
        override fun close() = revoke(LocalAiStop.CLOSED)
    }
}
