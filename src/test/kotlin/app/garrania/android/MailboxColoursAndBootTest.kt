/*
 * Tests two things. Picking a mailbox colour in settings tags that mailbox's inbox rows with a
 * coloured stripe. A boot broadcast schedules the background inbox job and the update job again.
 * Before each test the device is reset and the mail servers are pointed at a temporary folder, and
 * after each test they are unset.
 */
package app.garrania.android

import android.app.AlertDialog
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.garrania.host.MailServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MailboxColoursAndBootTest {
    @get:Rule val servers = TemporaryFolder()

    @Before
    fun device() {
        freshDevice()
        MailServers.folder = servers.root
    }

    @After
    fun noServers() {
        MailServers.folder = null
    }

    /**
     * Walks the whole view tree and collects every view tagged with a mailbox colour identity,
     * itself included.
     */
    private fun stripes(view: View): List<View> = listOfNotNull(view.takeIf { it.getTag(R.id.mailbox_colour_identity) != null }) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { stripes(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun chosenColourMarksTheMailboxsRows() {
        val ann = seedInbox(RuntimeEnvironment.getApplication(), "Hello")
        val activity = startApp().get()
        // Polls for up to 10 seconds for inbox rows, sleeping 20 ms and draining the main looper
        // between checks.
        val deadline = System.currentTimeMillis() + 10_000
        while (activity.current!!.mailRows.isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        activity.click("accounts-settings")
        activity.click("settings-accounts")
        activity.tapText("Colour for ann@example.test")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 2, 2) }
        shadowOf(Looper.getMainLooper()).idle()
        activity.click("settings-back")
        activity.click("settings-back")
        // Two back presses return to the inbox, and the only stripe found must belong to Ann's
        // seeded mailbox.
        val stripe = stripes(activity.window.decorView).single()
        assertEquals(ann.id, stripe.getTag(R.id.mailbox_colour_identity))
        assertEquals(MailboxColours.palette[2], (stripe.background as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun bootRearmsBackgroundChecksAndUpdateChecks() {
        val context = RuntimeEnvironment.getApplication()
        BackgroundSyncPrefs(context).configure(true)
        AppUpdates.configure(context, true)
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        // Jobs are cancelled first, so any job found afterwards was scheduled by the boot
        // broadcast.
        scheduler.cancelAll()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val jobs = scheduler.allPendingJobs.map { it.id }
        // The list of job ids becomes the assertion message, so a failure shows which jobs were
        // pending.
        assertTrue(jobs.toString(), BackgroundInboxSync.JOB_ID in jobs && AppUpdates.JOB in jobs)
    }
}
