/*
 * Checks a JSON release feed for a newer build of this app, records the result in a private
 * preferences file, and then offers, verifies and hands a downloaded APK to the system installer.
 * Checks run one at a time on a single-thread executor. The queued and checking flags stop
 * overlapping checks, and an epoch counter lets an automatic check stop once the automatic setting
 * has changed. Offer state is kept in preferences and changed inside
 * UpdateDownloads.withOfferState blocks; this includes the checked release, the dismissed and
 * notified markers keyed by release JSON, and the ready hash. A persisted periodic job, kept in
 * step with the setting by reconcile, drives background checks.
 */
package app.garrania.android

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import com.android.apksig.ApkVerifier
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLException
import org.json.JSONObject

object AppUpdates {
    const val FEED = "https://updates.example/releases/android-latest.json"
    /**
     * The same id is used to schedule, cancel and look up the job. Because the job is persisted,
     * changing this value would leave a job under the old id pending beside the new one.
     */
    const val JOB = 1398031874
    const val OPEN = "app.garrania.android.OPEN_UPDATES"
    const val CHECK_FINISHED = "app.garrania.android.UPDATE_CHECK_FINISHED"
    /**
     * Also used as the preferences file name in prefs, so renaming it loses every stored offer,
     * status and failure count.
     */
    const val NOTIFICATION_CHANNEL = "app-updates-v1"
    private const val OFFER_TAG = "app-update"
    private const val OFFER_NOTIFICATION = 1
    /**
     * 86,400,000 ms is the period of the background job; reconcile pairs it with a 6-hour flex
     * window.
     */
    private const val DAY = 24 * 60 * 60 * 1_000L
    const val CHECK_FAILURES = "check_failures"
    const val FOREGROUND_INTERVAL = 30 * 60 * 1_000L
    /**
     * A failed check asks for a quick retry only while the recorded failure count stays below this
     * value.
     */
    private const val MAX_BACKGROUND_FAILURES = 3
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * checking is true only while checkNow runs; queued is true from a successful enqueue until
     * that task's finally block.
     */
    private val checking = AtomicBoolean(false)
    private val queued = AtomicBoolean(false)
    /**
     * Incremented each time the automatic setting actually flips, so an automatic check that
     * captured the old value sees a mismatch and stops.
     */
    private val automaticCheckEpoch = AtomicLong()
    /**
     * Kept separate from executor, so reminder notifications do not wait behind a feed request.
     */
    private val reminderExecutor = Executors.newSingleThreadExecutor()

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(NOTIFICATION_CHANNEL, Context.MODE_PRIVATE)

    private fun installed(context: Context) =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)

    /**
     * Gives a label such as "1.4.2 (1402)", built from versionName and longVersionCode.
     */
    fun installedVersion(context: Context) = installed(context).run { "$versionName ($longVersionCode)" }

    /**
     * Automatic checks count as on until the user has chosen otherwise.
     */
    fun automatic(context: Context) = prefs(context).getBoolean("automatic", true)

    fun busy() = queued.get() || checking.get() || UpdateDownloads.busy()

    /**
     * The write uses commit inside check, so a failed write throws before the epoch moves. The
     * epoch moves only on a real change, so saving the same value does not strand an in-flight
     * check. Scheduler errors from reconcile are swallowed so that the saved setting stands.
     * Turning checks on starts one only if it is already due.
     */
    fun configure(context: Context, value: Boolean) {
        UpdateDownloads.withOfferState {
            val changed = automatic(context) != value
            check(prefs(context).edit().putBoolean("automatic", value).commit()) { "Check failed." }
            if (changed) {
                automaticCheckEpoch.incrementAndGet()
            }
            if (!value) {
                cancelOfferNotification(context)
            }
        }
        try {
            reconcile(context)
        } catch (_: RuntimeException) {
        }
        if (value) {
            checkAutomatically(context)
        }
    }

    /**
     * Null when no newer release is recorded, automatic checks are off, or this exact release was
     * dismissed.
     */
    fun foregroundOffer(context: Context) = available(context)?.takeIf {
        automatic(context) && !alreadyHandled(context, it, "dismissed_offer")
    }

    fun dismissOffer(context: Context, release: AndroidRelease) {
        UpdateDownloads.withOfferState {
            // A dismissal for anything other than the currently recorded offer is ignored.
            if (checkedOffer(context) != release) return@withOfferState
            prefs(context).edit()
                .putString("dismissed_offer_identity", release.json().toString())
                .remove("dismissed_offer")
                .apply()
            cancelOfferNotification(context)
        }
    }

    fun cancelOfferNotification(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.cancel(OFFER_TAG, OFFER_NOTIFICATION)
    }

    /**
     * When a JSON identity is stored under key_identity, exact string equality decides. Otherwise
     * the numeric code under key counts only if the release is also the checked offer. For
     * example, a stored code of 42 with a different checked offer gives false.
     */
    private fun alreadyHandled(context: Context, release: AndroidRelease, key: String): Boolean =
        prefs(context).let { stored ->
            stored.getString("${key}_identity", null)?.let { it == release.json().toString() }
                ?: (
                    stored.getLong(key, 0) == release.code &&
                        checkedOffer(context) == release
                    )
        }

    /**
     * Only queues removals on the caller's editor, so the caller must still apply or commit it.
     */
    fun clearOfferHistory(editor: SharedPreferences.Editor) {
        editor.remove("dismissed_offer_identity").remove("notified_identity")
            .remove("dismissed_offer").remove("notified")
    }

    /**
     * UpdateCheckTiming derives the wait from the last check time, the failure count and the
     * current time; a result of 0 means a check is due.
     */
    fun foregroundCheckDelay(context: Context): Long = prefs(context).run {
        UpdateCheckTiming.delay(
            getLong("checked", 0),
            getInt(CHECK_FAILURES, 0),
            System.currentTimeMillis(),
        )
    }

    private fun checkDue(context: Context): Boolean =
        automatic(context) && foregroundCheckDelay(context) == 0L

    /**
     * Null when automatic checks are off. Callers keep the epoch value and later pass it to
     * automaticCheckCurrent.
     */
    fun automaticCheckOwner(context: Context): Long? =
        automaticCheckEpoch.get().takeIf { automatic(context) }

    fun automaticCheckCurrent(context: Context, owner: Long) =
        automaticCheckEpoch.get() == owner && automatic(context)

    fun checkAutomatically(context: Context) {
        val owner = automaticCheckOwner(context) ?: return
        if (checkDue(context)) enqueueCheck(context, owner)
    }

    /**
     * The stored JSON has "format" forced to 1 before parsing. A missing value or any parse error
     * yields null.
     */
    fun checkedOffer(context: Context): AndroidRelease? = runCatching {
        val value = prefs(context).getString("release", null) ?: return@runCatching null
        AndroidRelease.parse(JSONObject(value).put("format", 1))
    }.getOrNull()

    /**
     * runCatching also turns a failing package lookup into null.
     */
    fun available(context: Context): AndroidRelease? = runCatching {
        checkedOffer(context)?.takeIf { newerThanInstalled(context, it) }
    }.getOrNull()

    /**
     * With no recorded offer, any staged release may proceed.
     */
    fun permitsStagedRelease(context: Context, staged: AndroidRelease): Boolean {
        val offer = checkedOffer(context) ?: return true
        return permitsStagedRelease(offer, staged)
    }

    // A staged release may proceed while the offer is newer than it or is the same release.
    private fun permitsStagedRelease(offer: AndroidRelease, staged: AndroidRelease): Boolean =
        offer.code > staged.code || offer == staged

    /**
     * superseded means a staged release exists that this release no longer permits. For example,
     * with release code 10 and staged code 12, 10 > 12 is false and the two differ, so the
     * downloaded update is reported as no longer offered.
     */
    fun checkedOfferStatus(context: Context, release: AndroidRelease, newer: Boolean): String {
        val superseded = stagedRelease(context)?.let {
            !permitsStagedRelease(release, it)
        } ?: false
        return when {
            superseded && newer ->
                "The downloaded update is no longer offered. Version ${release.name} is available."
            superseded -> "The downloaded update is no longer offered. You can keep using this version."
            newer -> "Version ${release.name} is available."
            else -> "You have the latest version."
        }
    }

    /**
     * Download status takes priority, then an in-progress check, then the stored status text.
     */
    fun status(context: Context): String =
        UpdateDownloads.status(context) ?: if (checking.get() || queued.get()) {
            "Checking for updates…"
        } else {
            prefs(context).getString(
                "status",
                "Updates are checked while the app is open and periodically in the background. Downloads start only when you choose.",
            ) ?: ""
        }

    fun reconcile(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        // Turning automatic checks off removes the background job entirely.
        if (!automatic(context)) {
            scheduler.cancel(JOB)
            return
        }
        // Schedule only when no job is pending yet.
        if (scheduler.getPendingJob(JOB) != null) return
        // Daily with a 6-hour flex, persisted, needing any network and no low battery. Any result
        // other than RESULT_SUCCESS throws IllegalStateException.
        check(
            scheduler.schedule(
                JobInfo.Builder(JOB, ComponentName(context, AppUpdateJobService::class.java))
                    .setPeriodic(DAY, 6 * 60 * 60 * 1_000L).setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setRequiresBatteryNotLow(true).build(),
            ) == JobScheduler.RESULT_SUCCESS,
        ) { "Check failed." }
    }

    /**
     * A manual check passes no owner, so it is neither tied to the automatic setting nor gated by
     * the due time.
     */
    fun checkAsync(context: Context, finished: () -> Unit = {}) {
        enqueueCheck(context, null, finished)
    }

    private fun enqueueCheck(context: Context, owner: Long?, finished: () -> Unit = {}) {
        // While a check is queued, further calls return at once, and their finished callbacks are
        // never run.
        if (!queued.compareAndSet(false, true)) return
        val application = context.applicationContext
        executor.execute {
            // For automatic checks, this stays true only while the epoch is unchanged and
            // automatic checks are on. Manual checks always count as current.
            val current = { owner?.let { automaticCheckCurrent(application, it) } ?: true }
            try {
                when {
                    // Due-ness is checked again on the executor, because an earlier task may have
                    // just recorded a check.
                    owner != null -> if (checkDue(application)) checkNow(application, current)
                    else -> checkNow(application, current)
                }
            } finally {
                queued.set(false)
                // queued is already cleared here, so if the setting flipped mid-check, the new
                // epoch can enqueue its own check.
                if (!current()) checkAutomatically(application)
                announceCheckFinished(application)
                // finished is posted to the main thread whether the check succeeded, failed or was
                // skipped.
                Handler(Looper.getMainLooper()).post { finished() }
            }
        }
    }

    fun announceCheckFinished(context: Context) {
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(
            Intent(CHECK_FINISHED).setPackage(context.packageName),
        )
    }

    // Returns true when a failed check should be retried soon.
    fun checkNow(context: Context, current: () -> Boolean = { true }): Boolean {
        // Returns false without touching any state when the caller is stale or another check is
        // already running.
        if (!current() || !checking.compareAndSet(false, true)) return false
        var retry = false
        return try {
            // Gives a 30-second overall budget. Each recordFeedIdle call hands UpdateCheckTiming
            // the deadline, the elapsed time and whether the check is still current.
            val deadline = SystemClock.elapsedRealtime() + 30_000
            fun recordFeedIdle() {
                UpdateCheckTiming.checkFeedRead(
                    deadline,
                    SystemClock.elapsedRealtime(),
                    current(),
                )
            }
            val release = connection(FEED).run {
                try {
                    recordFeedIdle()
                    val status = responseCode
                    recordFeedIdle()
                    // 408 and 5xx responses become IOException, which can earn a retry. Any other
                    // non-200 fails require with IllegalArgumentException, which is recorded but
                    // never retried. Redirects are not followed, so 3xx responses land here too.
                    if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT || status in 500..599) {
                        throw IOException("Temporary update server response")
                    }
                    require(status == HttpURLConnection.HTTP_OK)
                    val body = inputStream.use { stream ->
                        UpdateCheckTiming.readFeedBody(stream) { recordFeedIdle() }
                    }
                    AndroidRelease.parse(JSONObject(String(body, Charsets.UTF_8)))
                } finally {
                    disconnect()
                }
            }
            // The setting may have changed during the network wait, so a stale result is dropped
            // before anything is recorded.
            if (!current()) return false
            val newer = release.code > installed(context).longVersionCode
            UpdateDownloads.withOfferState {
                if (!current()) return@withOfferState
                UpdateDownloads.recordCheckedOffer(context, release, newer)
                if (newer && automatic(context)) {
                    // Notification errors are swallowed so that the recorded offer stands.
                    runCatching { notifyAvailable(context, release) }
                }
            }
            // On success this is still false, since only the catch block sets retry.
            retry
        } catch (error: Exception) {
            // Every exception, parse errors included, is recorded. The checked time is updated so
            // that foregroundCheckDelay backs off.
            UpdateDownloads.withOfferState {
                if (!current()) return@withOfferState
                val priorPreferences = prefs(context)
                val priorFailures = priorPreferences.getInt(CHECK_FAILURES, 0)
                val failures = UpdateCheckTiming.nextFailureCount(priorFailures)
                val recorded = priorPreferences.edit()
                    .putLong("checked", System.currentTimeMillis())
                    .putInt(CHECK_FAILURES, failures)
                    .putString("status", "Could not check for updates. Check your connection and try again.")
                    .commit()
                // A retry needs a committed write, a rising count still under 3, and a non-TLS
                // IOException. For example, if nextFailureCount turns 1 into 2 after a timeout,
                // retry is true; a count reaching 3 gives false.
                retry = recorded && failures > priorFailures && failures < MAX_BACKGROUND_FAILURES &&
                    error is IOException && error !is SSLException
            }
            retry
        } finally {
            // Cleared even on the early stale return, so later checks are not blocked.
            checking.set(false)
        }
    }

    fun remindAboutCheckedOffer(context: Context) {
        val application = context.applicationContext
        reminderExecutor.execute {
            // Goes through every gate in notifyAvailable, so reminders never repeat a dismissed or
            // already notified offer.
            available(application)?.let { runCatching { notifyAvailable(application, it) } }
        }
    }

    enum class NotificationBlock { APP, CHANNEL }

    /**
     * APP when MailNotifications.allowed refuses. CHANNEL only when the channel exists with
     * IMPORTANCE_NONE. A channel not yet created gives null.
     */
    fun notificationBlock(context: Context): NotificationBlock? {
        if (!MailNotifications.allowed(context)) return NotificationBlock.APP
        val channel = context.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(NOTIFICATION_CHANNEL)
        return NotificationBlock.CHANNEL.takeIf { channel?.importance == NotificationManager.IMPORTANCE_NONE }
    }

    // Clears the notified marker of the current offer so it can be notified again.
    fun allowReminderAfterNotificationSettings(context: Context) {
        UpdateDownloads.withOfferState {
            val offer = foregroundOffer(context)
            // Nothing changes unless the current offer was actually marked as notified.
            if (offer == null || !alreadyHandled(context, offer, "notified")) return@withOfferState
            prefs(context).edit()
                .remove("notified_identity")
                .remove("notified")
                .apply()
        }
    }

    fun notifyAvailable(context: Context, release: AndroidRelease) {
        UpdateDownloads.withOfferState {
            // Skips when the release is not the recorded offer, is already requested, downloaded,
            // dismissed or notified, or when notifications are blocked.
            if (!automatic(context) || checkedOffer(context) != release ||
                notificationBlock(context) != null ||
                UpdateDownloads.request(context)?.release == release ||
                readyRelease(context) == release || alreadyHandled(context, release, "dismissed_offer") ||
                alreadyHandled(context, release, "notified")
            ) return@withOfferState
            val manager = context.getSystemService(NotificationManager::class.java)!!
            // Creating an existing channel leaves any importance the user has set unchanged.
            manager.createNotificationChannel(NotificationChannel(NOTIFICATION_CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT))
            // FLAG_UPDATE_CURRENT with a fixed request code of 2 reuses one PendingIntent for
            // every offer.
            val open = PendingIntent.getActivity(
                context, 2,
                Intent(context, MainActivity::class.java).setAction(OPEN).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            manager.notify(
                OFFER_TAG,
                OFFER_NOTIFICATION,
                Notification.Builder(context, NOTIFICATION_CHANNEL).setSmallIcon(R.drawable.ic_mail_notification).setContentTitle("STRIPS/flow update available").setContentText("Version ${release.name} is ready to download.").setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true).build(),
            )
            // The identity marker is written only after the notification is posted; the code-only
            // key is cleared so alreadyHandled compares the full JSON.
            prefs(context).edit()
                .putString("notified_identity", release.json().toString())
                .remove("notified")
                .commit()
        }
    }

    fun connection(url: String) =
        (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            // The connect timeout is 15 s and each read may block up to 20 s; checkNow's 30-second
            // deadline caps the whole exchange.
            connectTimeout = 15_000
            readTimeout = 20_000
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("User-Agent", "STRIPS-flow Android updater")
            // Asks for unencoded bytes, so the body read and the APK size comparisons see raw
            // content.
            setRequestProperty("Accept-Encoding", "identity")
        }

    fun updateFile(context: Context, release: AndroidRelease): File {
        // Names the file after the expected hash, so files for different releases never collide.
        val retained = File(context.cacheDir, "updates/release-${release.sha256}.apk")
        val alternate = File(context.cacheDir, "updates/release.apk")
        // Fall back to the unversioned file when it holds the ready release.
        if (retained.exists() || prefs(context).getString("ready", null) != release.sha256 ||
            !alternate.isFile
        ) {
            return retained
        }
        return alternate
    }

    /**
     * Prefers the stored ready_release and otherwise uses the available offer. The result is kept
     * only when it is newer than the installed build and its file is ready.
     */
    private fun stagedRelease(context: Context): AndroidRelease? = runCatching {
        val staged = prefs(context).getString("ready_release", null)
            ?.let { AndroidRelease.parse(JSONObject(it).put("format", 1)) }
            ?: available(context)
            ?: return@runCatching null
        staged.takeIf { newerThanInstalled(context, it) && ready(context, it) }
    }.getOrNull()

    fun readyRelease(context: Context): AndroidRelease? =
        stagedRelease(context)?.takeIf { release -> UpdateDownloads.captureReady(context, release)?.file?.isFile == true }

    fun newerThanInstalled(context: Context, release: AndroidRelease) =
        release.code > installed(context).longVersionCode

    private fun hash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads the file in 64 KiB chunks, so large APKs are never held in memory at once.
        file.inputStream().use { input -> val buffer = ByteArray(64 * 1024); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        // Produces lowercase hex, which must match the format of release.sha256 for the comparison
        // in verify.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun verify(context: Context, file: File, release: AndroidRelease) {
        // Checking the size first avoids hashing a file that is plainly incomplete.
        require(file.length() == release.bytes && hash(file) == release.sha256)
        // Verifies the APK signature schemes against the running SDK level.
        val signature = ApkVerifier.Builder(file).setMinCheckedPlatformVersion(Build.VERSION.SDK_INT).build().verify()
        require(signature.isVerified)
        val archive = checkNotNull(context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)) { "Invalid package" }
        val current = installed(context)
        // The archive must be this app, carry exactly the announced code and name, and be newer
        // than the installed build.
        require(
            archive.packageName == context.packageName &&
                archive.longVersionCode == release.code &&
                archive.versionName == release.name &&
                archive.longVersionCode > current.longVersionCode,
        )
        val installedSigners = current.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet().orEmpty()
        // An empty installed signer set always fails. Otherwise the APK's certificate set must
        // equal the installed app's set exactly.
        require(installedSigners.isNotEmpty() && signature.signerCertificates.map { Signature(it.encoded).toCharsString() }.toSet() == installedSigners)
    }

    fun ready(context: Context, release: AndroidRelease) =
        prefs(context).getString("ready", null) == release.sha256 && updateFile(context, release).isFile

    fun download(context: Context, release: AndroidRelease, finished: () -> Unit) {
        UpdateDownloads.start(context, release)
        // finished runs as soon as the download starts, not when it completes.
        Handler(Looper.getMainLooper()).post { finished() }
    }

    fun install(activity: Activity, release: AndroidRelease, current: () -> Boolean) {
        val application = activity.applicationContext
        // Returns at once when no ready file is captured for this release.
        val captured = UpdateDownloads.captureReady(application, release) ?: return
        // Shares the check executor, so verification waits behind a feed request that is already
        // running.
        executor.execute {
            // Verify the package before handing it to the installer.
            val verified = runCatching { verify(application, captured.file, release) }.isSuccess
            // When discarding the invalid file succeeds, the install ends silently; otherwise the
            // failure surfaces as a toast on the main thread.
            if (!verified && UpdateDownloads.discardInvalidReady(application, captured)) return@execute
            Handler(Looper.getMainLooper()).post {
            // Stops if the activity is gone, the caller no longer wants the install, or the ready
            // file changed during verification.
            if (activity.isFinishing || activity.isDestroyed || !current() ||
                UpdateDownloads.captureReady(application, release) != captured
            ) return@post
            try {
                // A failed verification throws here and ends in the toast below.
                check(verified)
                if (!activity.packageManager.canRequestPackageInstalls()) {
                    // After granting the install permission, the user must start install again.
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                    return@post
                }
                // getUriForFile throws unless a FileProvider with this authority is declared and
                // covers the updates directory.
                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", captured.file)
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true),
                )
            } catch (_: Exception) {
                ToastMessage.show(activity, "The update could not open in Android’s installer. Check About & updates and retry.")
            }
            }
        }
    }
}
