/*
 * Exercises the app-update flow under Robolectric. A local update host in a temporary folder
 * publishes releases, and a background job or the About screen checks for them. A download service
 * fetches and verifies them, and then the installer or the unknown-sources settings page opens.
 * Robolectric only records started services and activities, so each test takes the recorded intent
 * and runs the service itself, then polls for up to 20 s while idling the main looper. Outcomes
 * are read from the About status text, the posted notifications and AppUpdates' stored state.
 */
package app.garrania.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import app.garrania.host.UpdateHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import androidx.core.content.FileProvider

@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    @get:Rule
    val host = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        freshDevice()
        UpdateHost.start(host.root)
        // Notification permission is granted up front, so update notifications can be posted and
        // counted.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // FileProvider keeps a static per-authority cache of its path roots; it is cleared so each
        // test resolves paths against its own app directories.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            // Reports what was awaited if the 20 s deadline passes.
            assertTrue(what, System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun about(): MainActivity = startApp().get().apply {
        click("accounts-settings")
        click("settings-about")
    }

    private fun MainActivity.status() = (tagged("app-update-status") as TextView).text.toString()

    private fun MainActivity.shows(text: String) = text in texts(window.decorView)

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun title(note: Notification) = note.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /** Checks now from About, then starts the download service that the Download button asks Android for. */
    private fun downloaded(activity: MainActivity) {
        activity.tapText("Check for updates now")
        await("no offer") { activity.shows("Download version 1.0.1") }
        activity.tapText("Download version 1.0.1")
        // The Download button only asks Android to start the service. The test checks that the
        // recorded intent names AppUpdateDownloadService, then creates the service and runs one
        // start command with flags 0 and start id 1.
        val start = shadowOf(app).nextStartedService
        assertEquals(AppUpdateDownloadService::class.java.name, start.component!!.className)
        Robolectric.buildService(AppUpdateDownloadService::class.java, start).create().startCommand(0, 1)
        // The download is over once UpdateDownloads is no longer busy, whether it verified or
        // failed.
        await("the download did not end") { !UpdateDownloads.busy() }
    }

    @Test
    fun backgroundCheckNotifiesAnOffer() {
        UpdateHost.publish(2, "1.0.1")
        AppUpdates.reconcile(app)
        val service = Robolectric.buildService(AppUpdateJobService::class.java).create().get()
        val job = JobParameters(null, null, AppUpdates.JOB, null, null, null, 0, false, false, false, null, null, null)
        // The job is run by hand with parameters whose job id is AppUpdates.JOB. onStartJob must
        // return true, which under the JobService contract means work goes on after it returns.
        assertTrue(service.onStartJob(job))
        await("no notification") { notifications().any { title(it) == "STRIPS/flow update available" } }
        val open = notifications().first { title(it) == "STRIPS/flow update available" }.contentIntent
        // Tapping the notification would send an intent with the AppUpdates.OPEN action.
        assertEquals(AppUpdates.OPEN, shadowOf(open).savedIntent.action)
    }

    @Test
    fun checkNowShowsTheOfferInAbout() {
        UpdateHost.publish(2, "1.0.1")
        val activity = about()
        activity.tapText("Check for updates now")
        await("no status") { activity.status() == "Version 1.0.1 is available." }
    }

    @Test
    fun downloadedUpdateOpensTheInstaller() {
        UpdateHost.publish(2, "1.0.1")
        val activity = about()
        downloaded(activity)
        assertEquals("Download verified. Ready to install.", activity.status())
        assertTrue(notifications().any { title(it) == "STRIPS/flow update downloaded" })
        // Allowing package installs makes the Install button start the installer; the next test
        // leaves this off and expects the unknown-sources settings page instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.tapText("Install version 1.0.1")
        var installer: Intent? = null
        await("no installer") { shadowOf(app).nextStartedActivity?.also { installer = it } != null }
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // The APK is handed over as a content URI from the app's FileProvider authority, with the
        // package-archive MIME type.
        assertEquals("app.garrania.android.updates", installer!!.data!!.authority)
    }

    @Test
    fun installWithoutPermissionOpensUnknownSources() {
        UpdateHost.publish(2, "1.0.1")
        val activity = about()
        downloaded(activity)
        activity.tapText("Install version 1.0.1")
        var page: Intent? = null
        await("no settings page") { shadowOf(app).nextStartedActivity?.also { page = it } != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, page!!.action)
    }

    @Test
    fun updatesSignedWithAnotherKeyOrWithAWrongHashAreRefused() {
        val refused = "Update download could not finish or failed verification. Your installed app and mail are unchanged. Retry the download."
        // In the first case the release is signed with another key; the second case below
        // publishes a newer release whose hash is wrong. Both must end with the same refusal and
        // no ready release.
        UpdateHost.publish(2, "1.0.1", otherKey = true)
        val activity = about()
        downloaded(activity)
        assertEquals(refused, activity.status())
        assertNull(AppUpdates.readyRelease(app))
        UpdateHost.publish(3, "1.0.2", wrongHash = true)
        activity.tapText("Check for updates now")
        await("no offer") { activity.shows("Download version 1.0.2") }
        activity.tapText("Download version 1.0.2")
        // The download service is run the same way as in downloaded, from the service start that
        // the button recorded.
        Robolectric.buildService(AppUpdateDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        await("the download did not end") { !UpdateDownloads.busy() }
        assertEquals(refused, activity.status())
    }

    @Test
    fun downloadShowsProgressAndCancels() {
        // A slowly served download keeps the service busy long enough for its progress
        // notification to appear and be cancelled.
        UpdateHost.publish(2, "1.0.1", slowly = true)
        val activity = about()
        activity.tapText("Check for updates now")
        await("no offer") { activity.shows("Download version 1.0.1") }
        activity.tapText("Download version 1.0.1")
        Robolectric.buildService(AppUpdateDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        await("no progress") { notifications().any { title(it) == "Downloading STRIPS/flow 1.0.1" } }
        // The Cancel action's PendingIntent starts the service again, and that second start is run
        // with start id 2.
        notifications().first { title(it) == "Downloading STRIPS/flow 1.0.1" }.actions.single { it.title == "Cancel" }.actionIntent.send()
        Robolectric.buildService(AppUpdateDownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 2)
        await("not cancelled") { !UpdateDownloads.busy() }
        assertEquals("Update download cancelled. Your installed app and mail are unchanged.", activity.status())
        assertNull(AppUpdates.readyRelease(app))
    }

    @Test
    fun blockedChannelGetsAHintAndDismissedOffersStayQuiet() {
        UpdateHost.publish(2, "1.0.1")
        // The update channel exists with IMPORTANCE_NONE before the app runs, so its notifications
        // are blocked.
        app.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(AppUpdates.NOTIFICATION_CHANNEL, "App updates", NotificationManager.IMPORTANCE_NONE))
        val activity = about()
        activity.tapText("Check for updates now")
        await("no offer") { activity.shows("Not now") }
        assertTrue(activity.shows("Update notifications are turned off, so update offers appear only here."))
        activity.tapText("Update notification settings")
        // The hint's button opens the system page for this channel's notification settings.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        activity.tapText("Not now")
        // Not now hides the offer on screen and clears AppUpdates' foreground offer.
        assertTrue(!activity.shows("Not now"))
        assertNull(AppUpdates.foregroundOffer(app))
    }
}
