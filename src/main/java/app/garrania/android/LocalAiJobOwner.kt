/*
 * Runs at most one on-device AI job at a time against the current source stamp, and holds its
 * output back until a main-thread review. On the main thread, prepare opens a native job and a
 * device lease. Off the main thread, Work.run produces text, checks it and has the native side
 * verify a hash of it. Review.present then completes the lease and unlocks textForReview and
 * takeDraftText. An epoch counter under lock is bumped by each prepare, source change and close,
 * so any Work from an older epoch or source fails every check.
 */
package app.garrania.android

import android.os.Looper
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

class LocalAiJobOwner(
    private val device: LocalAiDevicePolicy, private val canReview: () -> Boolean,
    private val native: LocalAiJobPort = AndroidLocalAiJobs
) : AutoCloseable {
    /**
     * Guards epoch, closed, source and active, and serialises the checks Review makes before
     * handing out text.
     */
    private val lock = Any()
    /**
     * Math.addExact makes an overflow throw instead of wrapping back to an epoch an old Work might
     * still hold.
     */
    private var epoch = 0L
    private var closed = false
    private var source: LocalAiSourceStamp? = null
    /**
     * This is the one unretired Work, and prepare refuses to start another until cleanup clears it
     * through retired.
     */
    private var active: Work? = null

    inner class Work internal constructor(
        internal val id: Long, internal val stamp: LocalAiSourceStamp,
        internal val epoch: Long
    ) : AutoCloseable {
        @Volatile internal var lease: LocalAiDevicePolicy.Lease? = null
        private val cancelled = AtomicBoolean(false); private val started = AtomicBoolean(false)
        private val settled = AtomicBoolean(false); private val nativeReleased = AtomicBoolean(false)
        private val cleaned = AtomicBoolean(false); @Volatile private var result: Review? = null

        /**
         * Currency is checked both before and after the native and lease checks, so a source
         * change or cancel landing during those calls is still caught.
         */
        internal fun checkCurrent(checkNative: Boolean) {
            if (cancelled.get() || !current(this)) throw IllegalStateException("LOCAL-AI-STALE")
            if (checkNative && !nativeReleased.get()) stamp.withBinding { native.check(id, it) }
            lease?.check()
            if (cancelled.get() || !current(this)) throw IllegalStateException("LOCAL-AI-STALE")
        }

        fun run(run: (Long, ByteArray) -> String): Review {
            // The model runs for a long time, so run is barred from the main thread, and started
            // makes a second call fail.
            check(Looper.myLooper() != Looper.getMainLooper()) { "LOCAL-AI-THREAD" }
            check(started.compareAndSet(false, true)) { "LOCAL-AI-REPLAY" }
            return try {
                checkCurrent(true)
                val output = stamp.withBinding { run(id, it) }
                checkCurrent(true)
                // Reject blank, oversized or control-character output (newlines and tabs allowed)
                require(output.isNotBlank() && output.length <= 12000 &&
                    output.none { it.code < 0x20 && it != '\n' && it != '\r' && it != '\t' }) {
                    "LOCAL-AI-OUTPUT"
                }
                // REPORT makes an unpaired surrogate throw instead of being silently replaced, so
                // the hashed bytes match the returned text.
                val encoded = Charsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT).encode(CharBuffer.wrap(output))
                try {
                    // This byte limit is separate from the character limit: 7000 two-byte
                    // characters pass the character check but encode to 14000 bytes and fail here.
                    require(encoded.remaining() <= 12000) { "LOCAL-AI-OUTPUT" }
                    // Domain-separated hash of task and output, verified by the native job
                    val digest = MessageDigest.getInstance("SHA-256").run {
                        // The task byte is ordinal + 1, so the first task hashes as 1. The digest
                        // and the encoded bytes are zeroed once the native check returns or
                        // throws.
                        update("strips-android-ai-result-v1\u0000".toByteArray(Charsets.US_ASCII)); update((stamp.task.ordinal + 1).toByte()); update(encoded)
                        this.digest()
                    }
                    try { stamp.withBinding { native.checkResult(id, it, digest) } } finally { digest.fill(0) }
                } finally { if (encoded.hasArray()) encoded.array().fill(0) }
                Review(this, output).also { result = it }
            } catch (t: Throwable) {
                // On failure the job is released and retired at once, so prepare can start again.
                // The repeats in the finally block do nothing, because of compareAndSet.
                settled.set(true); releaseNative(); cleanup(); throw t
            } finally {
                settled.set(true); releaseNative()
                // A successful Work stays active and keeps its lease until present or cancel. Only
                // a cancel that raced the run cleans it up here.
                if (cancelled.get()) cleanup()
            }
        }

        fun cancel() {
            if (cancelled.compareAndSet(false, true)) runCatching { native.cancel(id) }
            lease?.close()
            // While run is in flight, cleanup is left to run's finally block, which reads
            // cancelled after setting settled.
            if (!started.get() || settled.get()) cleanup()
        }
        private fun releaseNative() {
            if (nativeReleased.compareAndSet(false, true)) runCatching { native.release(id) }
        }
        private fun cleanup() {
            if (cleaned.compareAndSet(false, true)) { lease?.close(); releaseNative(); retired(this) }
        }
        internal fun present(review: Review): LocalAiDeviceMeasurement {
            check(Looper.myLooper() == Looper.getMainLooper()) { "LOCAL-AI-THREAD" }
            return try {
                // present only accepts the Review that this run returned, only once, and only
                // while canReview still holds.
                check(review === result && settled.get() && !review.presented.get() &&
                    canReview()) { "LOCAL-AI-REVIEW" }
                checkCurrent(false)
                // The lease measurement is taken before the final stale check. The cleanup in the
                // finally block retires the Work whether or not the checks pass.
                val value = checkNotNull(lease).complete()
                synchronized(lock) {
                    check(!cancelled.get() && current(this)) { "LOCAL-AI-STALE" }
                    check(review.presented.compareAndSet(false, true)) { "LOCAL-AI-REPLAY" }
                }
                value
            } finally {
                cleanup()
            }
        }
        internal fun validForReview(review: Review): Boolean =
            review === result && !cancelled.get() && current(this)
        override fun close() = cancel()
    }

    inner class Review internal constructor(internal val work: Work, private val text: String) {
        internal val presented = AtomicBoolean(false)
        private val consumed = AtomicBoolean(false)
        private fun eligible() {
            check(Looper.myLooper() == Looper.getMainLooper()) { "LOCAL-AI-THREAD" }
            // Text is readable only on the main thread, only after present succeeded, and only
            // until takeDraftText consumes it.
            check(presented.get() && !consumed.get() && canReview() && work.validForReview(this)) { "LOCAL-AI-STALE" }
        }
        fun textForReview(): String = synchronized(lock) {
            eligible()
            text
        }
        fun present(): LocalAiDeviceMeasurement = work.present(this)

        fun takeDraftText(): String = synchronized(lock) {
            eligible()
            // Handing text over as a draft needs a draft target and one of the three drafting or
            // translating tasks. It works once per Review.
            check(work.stamp.hasDraftTarget && work.stamp.task in setOf(
                LocalAiTask.REPLY_DRAFT, LocalAiTask.TRANSLATE_ENGLISH, LocalAiTask.TRANSLATE_POLISH
            )) { "LOCAL-AI-TASK" }
            check(consumed.compareAndSet(false, true)) { "LOCAL-AI-REPLAY" }
            text
        }
    }

    fun setSource(value: LocalAiSourceStamp?) {
        val old = synchronized(lock) {
            check(!closed || value == null) { "LOCAL-AI-CLOSED" }; if (closed) return
            // Setting the same source again, or null over null, leaves the epoch unchanged, so
            // in-flight work stays current.
            if ((value != null && source?.same(value) == true) || (source == null && value == null)) return
            epoch = Math.addExact(epoch, 1); source = value; active
        }
        // The old Work is cancelled after the lock is released, which keeps native and lease calls
        // outside it.
        old?.cancel()
    }

    fun prepare(budget: LocalAiDeviceBudget): Work {
        check(Looper.myLooper() == Looper.getMainLooper()) { "LOCAL-AI-THREAD" }
        val value = synchronized(lock) {
            check(!closed && active == null) { "LOCAL-AI-BUSY" }
            val stamp = checkNotNull(source) { "LOCAL-AI-SOURCE" }
            check(native.runtimeCompiled) { "LOCAL-AI-UNAVAILABLE" }; check(canReview()) { "LOCAL-AI-COVERED" }
            epoch = Math.addExact(epoch, 1)
            val id = stamp.withBinding { native.begin(it) }
            check(id > 0L) { "LOCAL-AI-JOB" }
            Work(id, stamp, epoch).also { active = it }
        }
        // The lease callback cancels this Work. If opening the lease or the first check fails,
        // cancel runs before started is set, so it retires the Work immediately.
        try { value.lease = device.open(budget) { value.cancel() }; value.checkCurrent(true) } catch (e: Exception) {
            value.cancel(); throw e
        }
        return value
    }
    private fun current(value: Work): Boolean = synchronized(lock) {
        !closed && epoch == value.epoch && source?.same(value.stamp) == true
    }
    private fun retired(value: Work) { synchronized(lock) { if (active === value) active = null } }
    override fun close() {
        val old = synchronized(lock) {
            // close bumps the epoch and clears source, so the active Work and its Review are
            // already stale when it is cancelled.
            if (closed) return; closed = true; epoch = Math.addExact(epoch, 1); source = null; active
        }
        old?.cancel()
    }
}
