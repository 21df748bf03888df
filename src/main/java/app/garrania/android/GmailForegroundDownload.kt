/*
 * Drives repeated foreground download batches by calling next until the result reports no
 * continuation or a time or batch budget pauses it. Each batch runs the caller's guard before and
 * after fetching. Its metadata count is checked and added to a running total. The totals are
 * written back into the result before progress is reported.
 */
package app.garrania.android

import android.os.SystemClock
import org.json.JSONObject

object GmailForegroundDownload {
    fun run(
        next: () -> JSONObject,
        checkCurrent: () -> Unit,
        progress: (JSONObject, Int, Long) -> Unit,
        betweenBatches: () -> Unit = {},
        now: () -> Long = { SystemClock.elapsedRealtime() },
    ): JSONObject {
        val started = now()
        var batches = 0
        var metadata = 0L
        var result: JSONObject

        do {
            checkCurrent()
            result = next()
            checkCurrent()
            batches++

            val batch = result.optJSONObject("batch")
            // A missing batch counts as 0 metadata, but a batch without a metadata count gives -1
            // and is rejected.
            val metadataInBatch = batch?.optInt("metadata", -1) ?: 0
            if (metadataInBatch !in 0..40) {
                throw IllegalStateException("ANDROID-CORE-INPUT")
            }
            metadata += metadataInBatch
            val continuationReady = batch?.optBoolean("continuation_ready", false) ?: false
            result.put("foreground_batches", batches)
                .put("foreground_metadata", metadata)
            progress(result, batches, metadata)
            betweenBatches()

            // Pause when more work remains but the time or batch budget is used up.
            val elapsed = now() - started
            val paused = continuationReady &&
                (elapsed !in 0 until 120_000 || batches >= 64)
            result.put("foreground_paused", paused)
        } while (continuationReady && !paused)

        return result
    }
}
