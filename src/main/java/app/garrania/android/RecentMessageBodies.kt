/*
 * Downloads message bodies for up to the first 50 inbox headers that have no cached body, within
 * at most 20 fetch attempts and a 45-second window. The public entry points first read the
 * account's cache settings and stop early when bodies may not be stored. They then pass the
 * headers to runWithFetch. It builds a lazy candidate iterator and runs the fetch loop inside the
 * caller's withFetch wrapper. checkCurrent is called before almost every step, so it can abort the
 * whole run by throwing.
 */
package app.garrania.android

import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

object RecentMessageBodies {
    /**
     * limited means some bodies were left unfetched on purpose; for example, saved = 1 with
     * limited = true gives the singular "body" text plus the extra sentence.
     */
    data class Result(
        val saved: Int = 0,
        val failed: Int = 0,
        val limited: Boolean = false,
    ) {
        val notice: String
            get() = "Saved $saved message ${if (saved == 1) "body" else "bodies"} for immediate reading." +
                if (failed > 0 || limited) " Some messages still need to load when opened." else ""
    }

    fun download(
        session: NativeMailCore.Session,
        account: String,
        provider: String,
        checkCurrent: () -> Unit,
        skip: (JSONObject) -> Boolean = { false },
        fetch: (JSONObject) -> Boolean,
    ): Result = downloadWithFetch(session, account, provider, checkCurrent, skip) { run -> run(fetch) }

    /**
     * withFetch receives the loop and must invoke it with a fetch function, returning that Result,
     * so the caller can wrap setup and teardown around every fetch.
     */
    fun downloadWithFetch(
        session: NativeMailCore.Session,
        account: String,
        provider: String,
        checkCurrent: () -> Unit,
        skip: (JSONObject) -> Boolean = { false },
        withFetch: (run: ((JSONObject) -> Boolean) -> Result) -> Result,
    ): Result {
        checkCurrent()
        val settings = session.cacheSettings(account)
        // Headers-only mode or an over-quota cache returns limited at once, before the inbox is
        // read.
        if (settings.getJSONObject("policy").getString("mode") == "HeadersOnly" ||
            settings.getJSONObject("usage").getBoolean("over_quota")
        ) {
            return Result(limited = true)
        }
        val headers = session.inbox(account = account).getJSONArray("headers")
        return runWithFetch(
            headers, account, provider, session::cachedBodyAvailable, checkCurrent,
            SystemClock::elapsedRealtime, skip, withFetch,
        )
    }

    internal fun run(
        headers: JSONArray,
        account: String,
        provider: String,
        hasBody: (JSONObject) -> Boolean,
        checkCurrent: () -> Unit,
        fetch: (JSONObject) -> Boolean,
        now: () -> Long = { SystemClock.elapsedRealtime() },
        skip: (JSONObject) -> Boolean = { false },
    ): Result = runWithFetch(headers, account, provider, hasBody, checkCurrent, now, skip) { action -> action(fetch) }

    private fun runWithFetch(
        headers: JSONArray,
        account: String,
        provider: String,
        hasBody: (JSONObject) -> Boolean,
        checkCurrent: () -> Unit,
        now: () -> Long,
        skip: (JSONObject) -> Boolean,
        withFetch: (run: ((JSONObject) -> Boolean) -> Result) -> Result,
    ): Result {
        val startedAt = now()
        var skipped = false
        // Lazily yields the keys of the first 50 headers that still lack a cached body.
        val candidates = sequence {
            for (index in 0 until minOf(headers.length(), 50)) {
                checkCurrent()
                val key = headers.getJSONObject(index).getJSONObject("key")
                // A header from another account or provider throws, aborting the run instead of
                // fetching into the wrong mailbox.
                if (key.getString("account") != account || key.getString("provider") != provider) {
                    error("ANDROID-CORE-CONFLICT")
                }
                if (!hasBody(key)) {
                    // Skipped headers are not fetched but still mark the result limited.
                    if (skip(key)) {
                        skipped = true
                    } else {
                        yield(key)
                    }
                }
            }
        }.iterator()
        // Because the sequence is lazy, this scans only up to the first candidate. With no
        // candidates, the result is limited only if something was skipped.
        if (!candidates.hasNext()) return Result(limited = skipped)
        // An elapsed time outside 0 to 44,999 ms, including a negative one from an injected clock,
        // stops before any fetch.
        if (now() - startedAt !in 0L until 45_000L) return Result(limited = true)

        checkCurrent()
        return withFetch { fetch ->
            var saved = 0
            var failed = 0
            var attempts = 0
            while (candidates.hasNext()) {
                checkCurrent()
                // attempts counts failed fetches too, so with 30 candidates the 21st iteration
                // stops and reports limited.
                if (attempts >= 20 || now() - startedAt !in 0L until 45_000L) return@withFetch Result(saved, failed, true)
                val key = candidates.next()
                attempts += 1
                try {
                    // A fetch returning false ends the loop at once.
                    if (fetch(key)) saved += 1 else return@withFetch Result(saved, failed, true)
                } catch (exception: Exception) {
                    checkCurrent()
                    // Cancellation and stopped-work errors propagate uncounted; checkCurrent runs
                    // first so a stale run throws its own error.
                    if (exception.message in setOf("ANDROID-CORE-CANCELLED", "GOOGLE-GRANT-STALE", "BACKGROUND-STOPPED")) throw exception
                    failed += 1
                    // Authentication, certificate and identity errors count as failed and stop,
                    // since later fetches would fail the same way. Other exceptions are counted
                    // and the loop continues.
                    if (exception.message in setOf(
                            "ANDROID-CORE-AUTHENTICATION",
                            "ANDROID-CORE-CERTIFICATE",
                            "GOOGLE-IDENTITY-MISMATCH",
                        )
                    ) {
                        return@withFetch Result(saved, failed, true)
                    }
                }
            }
            Result(saved, failed, skipped)
        }
    }
}
