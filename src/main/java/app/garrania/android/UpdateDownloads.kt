/*
 * Runs at most one update-package download at a time and publishes its outcome through the app's
 * update preferences. start persists a request with a fresh UUID and launches the foreground
 * service. attach turns that persisted id into a Control, and run streams the package into a
 * per-attempt .part file, verifies it, renames it to a hash-named APK and records the "ready"
 * keys. The guard lock covers the starting and active flags together with the preference edits.
 * Every step of run rechecks current() under that lock, so a paused, cancelled or replaced attempt
 * can never publish progress or a ready package.
 */
package app.garrania.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Serializes checked-release state and one background package download per
 * exact release. The download continues in AppUpdateDownloadService outside
 * Activity lifecycle callbacks; the durable request/staging slots remain
 * subordinate to their generation to avoid publishing stale results.
 */
object UpdateDownloads {
    /** Immutable reviewed package expected by one size-capped fetch. */
    class Request(val id: String, val release: AndroidRelease)

    /**
     * Handle for one download attempt. run reads its flag through current(), and cancel() can be
     * called from another thread while run is blocked in I/O.
     */
    class Control(val request: Request) {
        /**
         * Volatile so a cancel() on another thread sees the connection that run published and can
         * disconnect it.
         */
        @Volatile var connection: HttpURLConnection? = null
        /**
         * Fresh for every Control, so two attempts on the same request never write the same .part
         * file.
         */
        val partId: String = UUID.randomUUID().toString()
        val cancelled = AtomicBoolean(false)

        /** Prevent post-cancel publication and stop blocked I/O promptly. */
        fun cancel() {
            // The flag is set before disconnecting. When the interrupted read then throws,
            // current() is already false, so run's failure path leaves the preferences untouched.
            cancelled.set(true)
            connection?.disconnect()
        }
    }

    const val CANCEL = "app.garrania.android.CANCEL_UPDATE_DOWNLOAD"
    /**
     * Used with the tag "app-update-ready" both when posting the ready notification and when
     * cancelling it.
     */
    const val NOTIFICATION = 1398031875
    const val CHANGED = "app.garrania.android.UPDATE_DOWNLOAD_CHANGED"
    /**
     * Ten minutes in milliseconds (10 × 60 × 1,000 = 600,000). It serves as run's whole-transfer
     * deadline, measured on elapsedRealtime.
     */
    const val TIMEOUT = 10L * 60L * 1_000L

    /** Serializes checked-release state and terminal generation cleanup. */
    private val guard = Any()
    /**
     * True from the moment start launches the service until attach installs a Control, so busy()
     * and start refuse a second launch during that window.
     */
    private var starting = false
    /**
     * The single Control allowed to write state. attach replaces it, and detach clears it only
     * when it is the same Control.
     */
    private var active: Control? = null

    /**
     * Lets callers change offer state under the same lock that orders the download's state
     * changes.
     */
    fun withOfferState(action: () -> Unit) = synchronized(guard) { action() }

    /**
     * Returns null when the key is absent, the JSON is malformed, the id is not canonical, or the
     * release fails to parse. runCatching turns any such exception into null.
     */
    fun request(context: Context): Request? =
        runCatching {
            val value = AppUpdates.prefs(context).getString("download_request", null)
                ?: return null
            val json = JSONObject(value)
            val id = json.getString("id")
            // The id must survive a parse/format round trip unchanged. An uppercase UUID parses,
            // but it prints back in lowercase, so it is rejected.
            require(UUID.fromString(id).toString() == id)
            Request(id, AndroidRelease.parse(json.getJSONObject("release").put("format", 1)))
        }.getOrNull()

    /**
     * Reports true while a service launch is pending or a download is attached.
     */
    fun busy(): Boolean = synchronized(guard) { starting || active != null }

    /** Status supplied to the Activity even during process recreation. */
    fun status(context: Context): String? = when {
        // While busy, returns the latest progress text written by run, or the preparing text
        // before the first progress report.
        busy() -> AppUpdates.prefs(context).getString(
            "download_status",
            "Preparing background download…"
        )
        // When nothing is attached but a persisted request for a still-permitted release remains,
        // the earlier attempt stopped without resolving its request.
        request(context)?.let { AppUpdates.permitsStagedRelease(context, it.release) } == true ->
            "Download interrupted. Tap Resume download to continue."
        else -> null
    }

    private fun changed(context: Context) {
        // Limited to this app's own package, so only in-app receivers learn about state changes.
        context.sendBroadcast(
            Intent(CHANGED).setPackage(context.packageName)
        )
    }

    /**
     * generation is the request id that staged the file. discardInvalidReady compares it to detect
     * whether a newer download has replaced the package.
     */
    data class ReadyPackage(val file: File, val hash: String, val generation: String?)

    /** Snapshot the staged package for the release while it is still authorized. */
    fun captureReady(
        context: Context,
        release: AndroidRelease
    ): ReadyPackage? = synchronized(guard) {
        val state = AppUpdates.prefs(context)
        /**
         * Returns nothing unless the recorded ready hash is this release's hash and the release is
         * still permitted.
         */
        if (state.getString("ready", null) != release.sha256 ||
            !AppUpdates.permitsStagedRelease(context, release)
        ) return null
        ReadyPackage(
            AppUpdates.updateFile(context, release),
            release.sha256,
            state.getString("ready_generation", null)
        )
    }

    /**
     * Atomically retract authorization that no longer names verified bytes.
     * The private package is deleted before success is reported.
     */
    fun discardInvalidReady(
        context: Context,
        captured: ReadyPackage
    ): Boolean {
        synchronized(guard) {
            val state = AppUpdates.prefs(context)
            // Compare-and-clear: if another download has since re-staged the package or changed
            // its generation, this stale capture must not remove it.
            if (state.getString("ready", null) != captured.hash ||
                state.getString("ready_generation", null) != captured.generation
            ) return false
            // The authorization keys are committed away before the file is deleted. If the commit
            // fails, both the file and the keys stay as they were.
            if (!state.edit()
                    .remove("ready")
                    .remove("ready_release")
                    .remove("ready_generation")
                    .putString(
                        "status",
                        "The downloaded update could not be verified. Download the update again."
                    )
                    .commit()
            ) return false
            captured.file.delete()
            context.getSystemService(NotificationManager::class.java)!!
                .cancel("app-update-ready", NOTIFICATION)
        }
        // Broadcast after leaving the lock, and only when something was actually retracted.
        changed(context)
        return true
    }

    /** Create the durable request before starting the foreground download service. */
    fun start(context: Context, release: AndroidRelease) {
        // Uses the application context because the preferences and the service launch must not
        // depend on the caller's lifetime.
        val app = context.applicationContext
        synchronized(guard) {
            // A second call while a launch is pending or a download is attached is ignored, with
            // no status update or broadcast.
            if (starting || active != null) return
            try {
                // Round-trip the release through the parser to validate it.
                AndroidRelease.parse(release.json().put("format", 1))
                // A failed require throws into the catch below, which records a failure status.
                require(AppUpdates.newerThanInstalled(app, release))
                // Returning here exits the whole method, so no broadcast is sent for a release
                // that is not permitted or already staged.
                if (!AppUpdates.permitsStagedRelease(app, release) ||
                    AppUpdates.ready(app, release)
                ) return
                val id = UUID.randomUUID().toString()
                val request = JSONObject()
                    .put("id", id)
                    .put("release", release.json())
                // commit writes synchronously. A false result goes through check(false), which
                // throws into the failure path before the service starts.
                if (!AppUpdates.prefs(app).edit()
                        .putString("download_request", request.toString())
                        .putString("download_status", "Preparing background download…")
                        .commit()
                ) check(false)
                // The offer notification is removed only when the release being downloaded is the
                // one currently offered.
                if (AppUpdates.checkedOffer(app) == release) {
                    AppUpdates.cancelOfferNotification(app)
                }
                // Set just before the launch. If startForegroundService throws, the catch resets
                // it.
                starting = true
                app.startForegroundService(
                    Intent(app, AppUpdateDownloadService::class.java)
                        .putExtra("request", id)
                )
            } catch (e: Exception) {
                starting = false
                AppUpdates.prefs(app).edit()
                    .putString(
                        "status",
                        "Could not start the background download. Open About & updates and retry."
                    ).commit()
            }
        }
        // Reached after both a successful launch and a caught failure, so the UI refreshes in
        // either case.
        changed(app)
    }

    fun attach(context: Context, expected: String): Control? =
        synchronized(guard) {
            // Returns null for a stale id, for example a service intent whose request has since
            // been cancelled or replaced.
            val request = request(context)?.takeIf { it.id == expected } ?: return null
            // Returns null for a duplicate attach of an already running request, so the same
            // download is never run twice.
            if (active?.request?.id == expected) return null
            // Any different attached attempt is cancelled first, so only the new Control can pass
            // current().
            active?.cancel()
            Control(request).also {
                active = it
                starting = false
            }
        }

    /**
     * True only when the control is still installed, has not been cancelled, and the persisted
     * request still has its id. It reads active, so every caller shown here holds guard.
     */
    private fun current(context: Context, control: Control): Boolean =
        active == control && !control.cancelled.get() &&
            request(context)?.id == control.request.id

    /**
     * A Control that was replaced earlier and finishes late leaves the newer attachment in place.
     */
    fun detach(control: Control) = synchronized(guard) {
        if (active == control) {
            active = null
            starting = false
        }
    }

    /**
     * Cancels the transfer but keeps download_request, so status() reports the interruption and
     * the download can be resumed.
     */
    fun pause(context: Context, control: Control) {
        synchronized(guard) {
            if (active == control) {
                control.cancel()
                // The interruption status is written only when the persisted request still belongs
                // to this control.
                if (request(context)?.id == control.request.id) {
                    AppUpdates.prefs(context).edit().putString(
                        "status",
                        "Download interrupted. Tap Resume download to continue."
                    ).commit()
                }
            }
        }
        changed(context)
    }

    fun cancel(context: Context, id: String) {
        synchronized(guard) {
            // Acts only on the current request. Removing download_request also makes current()
            // false for any running attempt.
            if (request(context)?.id != id) return
            active?.takeIf { it.request.id == id }?.cancel()
            if (!AppUpdates.prefs(context).edit()
                    .remove("download_request")
                    .putString(
                        "status",
                        "Update download cancelled. Your installed app and mail are unchanged."
                    ).commit()
            ) check(false)
        }
        changed(context)
    }

    fun notification(
        context: Context,
        request: Request,
        downloaded: Long = 0L
    ): Notification {
        // Registering a channel whose id already exists leaves the user's settings for it
        // unchanged, so this call can repeat on every progress update.
        context.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(
                NotificationChannel(
                "app-updates-v1",
                "App updates",
                NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        // Uses request code 2, the same as notifyReady's open intent, and FLAG_UPDATE_CURRENT
        // refreshes any existing intent with that code.
        val open = PendingIntent.getActivity(
            context,
            2,
            Intent(context, MainActivity::class.java)
                .setAction("app.garrania.android.OPEN_UPDATES")
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The data URI carries the request id. Extras do not make PendingIntents distinct, so the
        // URI keeps cancel actions for different requests apart.
        val cancel = PendingIntent.getService(
            context,
            0,
            Intent(context, AppUpdateDownloadService::class.java)
                .setAction(CANCEL)
                .setData(Uri.parse("garrania-update://download/${request.id}"))
                .putExtra("request", request.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The multiplication happens before the division in Long. For example, 12,345,678 of
        // 50,000,000 bytes gives 1,234,567,800 / 50,000,000 = 24 percent, and the result is
        // clamped to 0–100.
        val percent = (100 * downloaded / request.release.bytes).coerceIn(0L, 100L).toInt()
        return Notification.Builder(context, "app-updates-v1")
            .setSmallIcon(R.drawable.ic_mail_notification)
            .setContentTitle("Downloading STRIPS/flow ${request.release.name}")
            .setContentText("$percent% · Continues while the app is closed")
            .setContentIntent(open)
            .setProgress(100, percent, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(Notification.Action.Builder(null, "Cancel", cancel).build())
            .build()
    }

    /** Atomically reset/persist a checked release and its optional notification. */
    fun recordCheckedOffer(
        context: Context,
        release: AndroidRelease,
        newer: Boolean
    ) = synchronized(guard) {
        val previous = AppUpdates.checkedOffer(context)
        val status = AppUpdates.checkedOfferStatus(context, release, newer)
        // Offer history is kept only when the newly checked release equals the previously stored
        // one.
        val sameRelease = previous == release
        val update = AppUpdates.prefs(context).edit()
            .putString("release", release.json().toString())
            .putLong("checked", System.currentTimeMillis())
            .putString("status", status)
            .remove("check_failures")
        if (!sameRelease) AppUpdates.clearOfferHistory(update)
        if (!update.commit()) check(false)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // The offer notification survives only for a newer release that is unchanged from the
        // previous check.
        if (!newer || !sameRelease) AppUpdates.cancelOfferNotification(context)
        // Removes a leftover ready notification once no staged release is recorded.
        if (AppUpdates.readyRelease(context) == null) {
            manager.cancel("app-update-ready", NOTIFICATION)
        }
    }

    fun notifyReady(context: Context, release: AndroidRelease) {
        synchronized(guard) {
            // Posts nothing unless mail notifications are allowed and this exact release is the
            // staged one.
            if (!MailNotifications.allowed(context) ||
                AppUpdates.readyRelease(context) != release
            ) return
            val manager = context.getSystemService(NotificationManager::class.java)!!
            // Skips posting when the user has turned the channel off. A channel that does not
            // exist yet does not block the post.
            if (manager.getNotificationChannel("app-updates-v1")?.importance ==
                NotificationManager.IMPORTANCE_NONE
            ) return
            val open = PendingIntent.getActivity(
                context,
                2,
                Intent(context, MainActivity::class.java)
                    .setAction("app.garrania.android.OPEN_UPDATES")
                    .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            if (AppUpdates.checkedOffer(context) == release) {
                AppUpdates.cancelOfferNotification(context)
            }
            manager.notify(
                "app-update-ready",
                NOTIFICATION,
                Notification.Builder(context, "app-updates-v1")
                    .setSmallIcon(R.drawable.ic_mail_notification)
                    .setContentTitle("STRIPS/flow update downloaded")
                    .setContentText("Version ${release.name} verified. Open to install.")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build()
            )
        }
    }

    /** Durably stage the exact reviewed package or resolve the failed request. */
    fun run(
        context: Context,
        control: Control,
        progress: (Long) -> Unit
    ): Boolean {
        val release = control.request.release
        val dir = File(context.cacheDir, "updates").apply {
            // mkdirs returns false when the directory already exists, so the attempt fails only
            // when the path is not a directory.
            if (!mkdirs() && !isDirectory) check(false)
        }
        val part = File(dir, "download-${control.partId}.part")
        return try {
            synchronized(guard) {
                // The preconditions are checked under the lock. A failed require lands in the
                // catch, which records a failure only while this control is still current.
                check(current(context, control))
                require(
                    AppUpdates.newerThanInstalled(context, release) &&
                        AppUpdates.permitsStagedRelease(context, release)
                )
            }
            synchronized(guard) {
                check(current(context, control))
                // Deletes leftover .part files from earlier attempts but keeps this attempt's own
                // file. The 36-character pattern matches the UUID length of partId.
                dir.listFiles()?.filter {
                    Regex("""download-[a-f0-9-]{36}\.part""").matches(it.name) &&
                        it != part
                }?.forEach(File::delete)
            }
            val connection = AppUpdates.connection(release.url).also {
                // Published so cancel() can disconnect a read that is blocked on the network.
                control.connection = it
            }
            try {
                // Rechecked once the connection is published, because a cancel that ran before the
                // assignment had no connection to disconnect.
                synchronized(guard) { check(current(context, control)) }
                require(connection.responseCode == HttpURLConnection.HTTP_OK)
                val declared = connection.contentLengthLong
                // A length of −1 means the server sent none. Any declared length must equal the
                // expected size exactly.
                require(declared < 0L || declared == release.bytes)
                var transferred = 0L
                connection.inputStream.use { input ->
                    FileOutputStream(part).use { output ->
                        val buffer = ByteArray(65_536)
                        val deadline = SystemClock.elapsedRealtime() + TIMEOUT
                        var reported = 0L
                        while (true) {
                            synchronized(guard) { check(current(context, control)) }
                            // The deadline is checked only between reads, so a single stalled read
                            // is not cut short by it.
                            if (SystemClock.elapsedRealtime() >= deadline) check(false)
                            val read = input.read(buffer)
                            if (read < 0) break
                            transferred += read
                            // Rejects an oversized body before the extra bytes reach the file.
                            require(transferred <= release.bytes)
                            output.write(buffer, 0, read)
                            val now = SystemClock.elapsedRealtime()
                            // Progress is reported at most once per second, and the final chunk is
                            // always reported. reported starts at 0, so the first chunk is
                            // reported too.
                            if (now - reported < 1_000L && transferred != release.bytes) continue
                            synchronized(guard) {
                                check(current(context, control))
                                if (!AppUpdates.prefs(context).edit().putString(
                                        "download_status",
                                        "Downloading update · " +
                                            "${100 * transferred / release.bytes}% · You can close the app."
                                    ).commit()
                                ) check(false)
                                progress(transferred)
                                changed(context)
                            }
                            reported = now
                        }
                        // Flushes the bytes to disk before they are verified and renamed.
                        output.fd.sync()
                    }
                }
            } finally {
                // Cleared before disconnecting, so a concurrent cancel() does not touch a
                // connection that is being closed.
                control.connection = null
                connection.disconnect()
            }
            synchronized(guard) { check(current(context, control)) }
            // Runs outside the lock because hashing the file can take time. Any exception it
            // throws lands in the catch.
            AppUpdates.verify(context, part, release)
            synchronized(guard) {
                check(current(context, control))
                val prefs = AppUpdates.prefs(context)
                // Rechecked because authorization may have been withdrawn during the transfer.
                if (AppUpdates.permitsStagedRelease(context, release)) {
                    val target = File(dir, "release-${release.sha256}.apk")
                    require(part.renameTo(target))
                    // Stores the request id as ready_generation, so discardInvalidReady can later
                    // tell whether this exact package is still the one recorded.
                    check(
                        prefs.edit()
                            .putString("ready", release.sha256)
                            .putString("ready_release", release.json().toString())
                            .putString("ready_generation", control.request.id)
                            .remove("download_request")
                            .putString("status", "Download verified. Ready to install.")
                            .commit()
                    )
                    true
                } else {
                    // When the release is no longer permitted, the request is dropped without a
                    // status message.
                    check(prefs.edit().remove("download_request").commit())
                    false
                }
            }
        } catch (e: Exception) {
            synchronized(guard) {
                // Only the still-current attempt records a failure. A paused, cancelled or
                // replaced attempt keeps the state its interrupter wrote.
                if (current(context, control)) {
                    val update = AppUpdates.prefs(context).edit()
                        .remove("download_request")
                    // No retry advice is written for a release that is no longer permitted.
                    if (AppUpdates.permitsStagedRelease(context, release)) {
                        update.putString(
                            "status",
                            "Update download could not finish or failed verification. " +
                                "Your installed app and mail are unchanged. Retry the download."
                        )
                    }
                    if (!update.commit()) check(false)
                }
            }
            false
        } finally {
            // Runs on every exit. After a successful rename no part file remains, so the delete
            // does nothing.
            part.delete()
            // Guarantees that no connection stays attached to the control, whichever path ended
            // the method.
            control.connection?.disconnect()
            control.connection = null
        }
    }

    /**
     * Lets callers outside this object send the same package-local change broadcast.
     */
    fun changedAfterFinish(context: Context) = changed(context)
}
