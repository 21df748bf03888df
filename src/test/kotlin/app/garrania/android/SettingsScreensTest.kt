/*
 * Opens each settings section through the accounts settings and checks that a choice there is
 * saved in its preferences and takes effect on the device. Tests start from a fresh device and
 * navigate by control tags. They then pick list entries from the newest alert dialog and inspect
 * saved preferences, the activity configuration, scheduled jobs and started intents.
 */
package app.garrania.android

import android.app.job.JobScheduler
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @Before
    fun device() = freshDevice()

    /**
     * Sections open only from the accounts settings screen, so that control is clicked first. Each
     * section's tag is "settings-" followed by key.
     */
    private fun section(key: String): MainActivity = startApp().get().apply {
        click("accounts-settings")
        click("settings-$key")
    }

    /**
     * Tapping row opens a list dialog. The newest shown dialog's list then receives an item click
     * at index item, as a finger tap would.
     */
    private fun MainActivity.pick(row: String, item: Int) {
        tapText(row)
        ShadowAlertDialog.getShownDialogs().last().let { (it as android.app.AlertDialog).listView }
            .let { it.performItemClick(it, item, item.toLong()) }
    }

    /**
     * Lists the ids of all jobs that are still pending with the device's scheduler.
     */
    private fun MainActivity.jobs() = getSystemService(JobScheduler::class.java)!!.allPendingJobs.map { it.id }

    @Test
    fun darkThemeRestylesTheApp() {
        val controller = startApp()
        controller.get().apply { click("accounts-settings"); click("settings-appearance") }
        // List entry 2 of the theme dialog is expected to store "dark".
        controller.get().pick("Theme: Follow system", 2)
        assertEquals("dark", DesktopAppearance.preference(controller.get()))
        // recreate rebuilds the activity so that the new theme reaches its configuration, whose
        // night bits are then checked.
        val restyled = controller.recreate().get()
        assertEquals(Configuration.UI_MODE_NIGHT_YES, restyled.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun swipeActionsAreChosenPerSide() {
        val activity = section("appearance")
        // The entry index is the enum ordinal, so the dialog's order is expected to follow
        // InboxSwipeAction.
        activity.pick("Swipe left: Archive", InboxSwipeAction.STAR.ordinal)
        // The side that was changed is expected to read STAR, while the other side keeps READ.
        assertEquals(InboxSwipeAction.STAR, InboxSwipePrefs(activity).action(true))
        assertEquals(InboxSwipeAction.READ, InboxSwipePrefs(activity).action(false))
    }

    @Test
    fun backgroundMailChecksScheduleAndCancelTheJob() {
        val activity = section("notifications")
        // Reads the current setting first, so the test works whichever default is in place.
        val on = BackgroundSyncPrefs(activity).enabled
        activity.tapText("Check mail in the background: ${if (on) "On" else "Off"}")
        assertEquals(!on, BackgroundSyncPrefs(activity).enabled)
        // Turning checks on must schedule the job, and turning them off must cancel it.
        assertEquals(!on, BackgroundInboxSync.JOB_ID in activity.jobs())
    }

    @Test
    fun androidAppSettingsOpenForThisApp() {
        val activity = section("notifications")
        activity.tapText("Android notification settings")
        val started = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // The settings intent must point at this app's own package.
        assertEquals("package:${activity.packageName}", started.dataString)
    }

    @Test
    fun wifiOnlyAttachmentsIsKept() {
        val activity = section("privacy")
        activity.tapText("Download attachments only on Wi-Fi: Off")
        assertTrue(AttachmentNetworkPolicy(activity).wifiOnly)
        // The row's label must update to On after the tap.
        assertNotNull(texts(activity.window.decorView).firstOrNull { it == "Download attachments only on Wi-Fi: On" })
    }

    @Test
    fun automaticUpdateChecksCanBeTurnedOff() {
        val activity = section("about")
        activity.tapText("Check for updates automatically: On")
        assertFalse(AppUpdates.automatic(activity))
        assertFalse(AppUpdates.JOB in activity.jobs())
    }

    @Test
    fun licenceNoticesOpenFromAbout() {
        val activity = section("about")
        // No dialog has been shown before the tap, so the dialog found next can only come from the
        // licence row.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        activity.tapText("Apache License 2.0")
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(org.robolectric.Shadows.shadowOf(shown).message.toString().contains("https://www.apache.org/licenses/LICENSE-2.0"))
        // Expects exactly 14 notice entries to have non-blank text.
        assertEquals(14, OpenSourceNotices.entries.count { OpenSourceNotices.read(activity, it).isNotBlank() })
    }
}
