/*
 * Drives MainActivity under Robolectric against mail served from a temporary folder. It covers the
 * mail store's lifetime, dates that follow the time zone, manual mail checks, read filters, the
 * message reader, the wide split layout, settings navigation, app lock, secure dialogs and scroll
 * positions kept across rebuilds. Before each test the device is reset with freshDevice and
 * MailServers.folder points at the rule's folder; afterwards the folder and the default time zone
 * are cleared, so changes do not leak into other tests. UI work finishes asynchronously, so tests
 * poll with awaitMail or await and idle the main looper between checks.
 */
package app.garrania.android

import android.view.View
import android.widget.TextView
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import android.view.WindowManager
import android.widget.ScrollView
import org.robolectric.shadows.ShadowAlertDialog
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.Assert.assertThrows
import app.garrania.host.MailServers
import android.content.Intent
import java.io.File
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.RuntimeEnvironment
import android.hardware.biometrics.BiometricManager as PlatformBiometricManager
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun device() = freshDevice()

    /**
     * View tag of the control that opens the mail options dialog, used by the secure dialog test.
     */
    private val MAIL_OPTIONS = "more-mail-options"

    @Before
    fun servers() {
        // JUnit creates the TemporaryFolder rule before any @Before method runs, so servers.root
        // already exists here even though the field is declared further down.
        MailServers.folder = servers.root
    }

    @After
    fun noServers() {
        MailServers.folder = null
        // Passing null to TimeZone.setDefault makes the JVM go back to its own default zone, which
        // undoes datesFollowTheDeviceTimeZone.
        TimeZone.setDefault(null)
    }

    @Test
    fun mailStoreOpensForTheSessionAndClosesWithIt() {
        // startApp returns the ActivityController, so the test can drive the activity's lifecycle
        // itself later on.
        val controller = startApp()
        controller.get().awaitMail()
        assertTrue(controller.get().current!!.ready)
        val keys = MailDatabaseKey(RuntimeEnvironment.getApplication())
        assertTrue(File(keys.directory, "mail.db").isFile)
        // While the activity's session holds the store, a second open on the worker is refused
        // with ANDROID-CORE-BUSY, so only one session can own mail.db at a time.
        val busy = assertThrows(IllegalStateException::class.java) { onWorker { reopen(keys) } }
        assertEquals("ANDROID-CORE-BUSY", busy.message)
        // Destroying the activity must shut down the model's worker; the store is released only
        // when that worker ends, and that is what lets the reopen below succeed.
        controller.pause().stop().destroy()
        assertTrue(controller.get().model.worker.awaitTermination(5, TimeUnit.SECONDS))
        onWorker { reopen(keys) }
    }

    /**
     * Loads or creates the database secret and opens the store, then closes it at once, so the
     * test's own session never keeps the store busy.
     */
    private fun reopen(keys: MailDatabaseKey) {
        val secret = keys.loadOrCreate()
        NativeMailCore.open(keys.directory, secret).close()
    }

    @Test
    fun datesFollowTheDeviceTimeZone() {
        // The zone goes from UTC to Pacific/Kiritimati (UTC+14). A 14-hour shift never lands on
        // the same time of day, so the shown text must change whatever the seeded message's time
        // is.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        seedInbox(RuntimeEnvironment.getApplication(), "Zoned")
        val activity = startApp().get()
        activity.awaitMail()
        val date = row(activity, "Zoned").findViewWithTag<TextView>("message-date-time")
        val before = date.text.toString()
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"))
        // The activity has to react to the system broadcast; idling the main looper lets the
        // receiver and the rerender run before the text is read.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(before != date.text.toString())
    }

    @Test
    fun checkMailNowBringsNewMailIntoTheInbox() {
        // The message is only on the server, so the inbox starts empty, as the next assertion
        // checks; only the manual check can bring it in.
        mailFromOutside(RuntimeEnvironment.getApplication(), "Fresh news")
        val activity = startApp().get()
        activity.awaitMail()
        assertTrue(activity.current!!.mailRows.isEmpty())
        activity.tapText("Check mail now")
        // The test waits both for the rows and for foregroundInboxChecking to go false, so the
        // status line it reads next is the final one.
        activity.await("check finished") { current!!.mailRows.isNotEmpty() && current?.foregroundInboxChecking == false }
        // One account with one mailbox gives the count "1 of 1".
        assertTrue(texts(activity.window.decorView).contains("Checked 1 of 1 mailboxes."))
        assertNotNull(row(activity, "Fresh news"))
    }

    @Test
    fun readFilterIsAppliedAndRemembered() {
        seedInbox(RuntimeEnvironment.getApplication(), "Unread one")
        val activity = startApp().get()
        activity.awaitMail()
        activity.tapText("Read")
        // The seeded message is unread, so the "read" filter leaves no rows to show.
        activity.await("read filter applied") { current!!.mailReadFilter == "read" && current!!.mailRows.isEmpty() }
        // A new InboxFilterPrefs reads the stored choice back, which proves the filter was saved
        // and not only applied.
        assertEquals("read", InboxFilterPrefs(activity).load().read)
        activity.tapText("Unread")
        activity.await("unread filter applied") { current!!.mailRows.size == 1 }
        assertNotNull(row(activity, "Unread one"))
    }

    @Test
    fun openingAMessageReadsItAndLoadsItsBody() {
        seedInbox(RuntimeEnvironment.getApplication(), "Lunch?")
        val activity = startApp().get()
        activity.awaitMail()
        // performClick returns true only when the row has a click listener.
        assertTrue(row(activity, "Lunch?").performClick())
        activity.await("reader opened") { current?.reader != null }
        assertTrue(texts(activity.window.decorView).contains("From: Bob <bob@example.test>"))
        activity.tapText("Load body")
        // reader.offline turns true once the body has been fetched and cached.
        activity.await("body loaded") { current?.reader?.offline == true }
        assertTrue(texts(activity.window.decorView).any { "Hello Ann." in it })
        activity.onBackPressedDispatcher.onBackPressed()
        // This is checked without idling the looper, so back has to clear the reader right away.
        assertNull(activity.current!!.reader)
    }

    @get:Rule val servers = TemporaryFolder()

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each time so results posted from
     * the worker get applied; once the deadline passes, the assertion fails with its message.
     */
    private fun MainActivity.awaitMail() {
        val deadline = System.currentTimeMillis() + 10_000
        while (current?.mailReady != true) {
            assertTrue("saved mail did not load", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Each inbox row's foreground view holds the row content; the first row whose texts contain
     * the subject is returned. If no row matches, first throws NoSuchElementException.
     */
    private fun row(activity: MainActivity, subject: String): ViewGroup =
        activity.inboxRows().map { it.foreground as ViewGroup }.first { subject in texts(it) }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun launchShowsTheMailWorkspaceWithReaderBesideTheInbox() {
        seedInbox(RuntimeEnvironment.getApplication(), "Quarterly plan")
        val activity = startApp().get()
        activity.awaitMail()
        val row = row(activity, "Quarterly plan")
        assertTrue(texts(row).contains("●"))
        assertNotNull(row.findViewWithTag<TextView>("message-date-time"))
        // Some direct child of the row must carry a tag under R.id.mailbox_colour_identity.
        assertNotNull((0 until row.childCount).map(row::getChildAt).firstOrNull { it.getTag(R.id.mailbox_colour_identity) != null })
        assertTrue(texts(activity.window.decorView).contains("///"))
        assertNotNull(activity.tagged("destination-mail"))
        assertNotNull(activity.tagged("destination-calendar"))
        assertNotNull(activity.tagged("accounts-settings"))
        assertNotNull(activity.tagged("mail-split"))
        assertNotNull(activity.tagged("mail-reader-pane"))
    }

    @Test
    fun settingsOpensEverySectionAndBackReturnsToTheOrigin() {
        val controller = startApp()
        var activity = controller.get()
        // The test starts from the calendar destination, so the end of the test can check that
        // back returns to that origin.
        activity.click("destination-calendar")
        activity.click("accounts-settings")
        // For each section, the test opens it, checks that its title is shown, then goes back to
        // the settings list before opening the next one.
        SettingsSection.entries.forEach { section ->
            activity.click("settings-${section.key}")
            assertTrue(texts(activity.window.decorView).contains(section.title))
            activity.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // After recreation the settings screen is still shown, and back still goes to the calendar
        // agenda, so the origin must survive the activity being rebuilt.
        controller.recreate()
        activity = controller.get()
        assertNotNull(activity.tagged("settings-screen"))
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.tagged("calendar-agenda"))
    }

    @Test
    fun lockedAppAsksToUnlockOnReturn() {
        // The biometric manager must report that it can authenticate, or the privacy section would
        // not offer app lock.
        Shadow.extract<ShadowBiometricManager>(
            RuntimeEnvironment.getApplication().getSystemService(PlatformBiometricManager::class.java),
        ).setCanAuthenticate(true)
        val controller = startApp()
        val activity = controller.get()
        activity.click("accounts-settings")
        activity.click("settings-privacy")
        assertTrue(texts(activity.window.decorView).contains("Turn on app lock"))
        activity.tapText("Turn on app lock")
        // Turning on the lock needs its own biometric confirmation before the "Lock now" action
        // can work.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        activity.tapText("Lock now")
        assertNotNull(activity.tagged("app-lock-cover"))
        // Leaving the app and coming back must raise a new biometric prompt; the cover goes away
        // only after that prompt succeeds.
        controller.pause().stop()
        controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.tagged("app-lock-cover"))
    }

    @Test
    fun privateDialogsStayOutOfScreenshotsAndCloseWithTheActivity() {
        val controller = startApp()
        controller.get().click(MAIL_OPTIONS)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Kotlin's infix `and` binds tighter than `!=`, so this tests the FLAG_SECURE bit of the
        // dialog window's flags.
        assertTrue(dialog.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        controller.pause().stop().destroy()
        // Destroying the activity must also dismiss the dialog it opened.
        assertFalse(dialog.isShowing)
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    fun scrollPositionSurvivesARerender() {
        val activity = startApp().get()
        activity.click("accounts-settings")
        val scroll = activity.tagged("workspace-scroll") as ScrollView
        scroll.scrollTo(0, 120)
        // Forces a rebuild; the new ScrollView is a different object, yet it must come back at the
        // old offset.
        activity.refreshCurrentAppUpdates()
        shadowOf(Looper.getMainLooper()).idle()
        val rebuilt = activity.tagged("workspace-scroll") as ScrollView
        assertTrue(rebuilt !== scroll)
        assertEquals(120, rebuilt.scrollY)
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun splitPanesKeepTheirScrollAndANewMessageShowsFromItsTop() {
        val app = RuntimeEnvironment.getApplication()
        (1..11).forEach { mailFromOutside(app, "Note $it") }
        seedInbox(app, "Note 12")
        val activity = startApp().get()
        activity.awaitMail()
        fun pane(tag: String) = activity.tagged(tag) as ScrollView
        pane("mail-inbox-pane").scrollTo(0, 300)
        row(activity, "Note 5").performClick()
        activity.await("reader opened") { current?.reader?.subject == "Note 5" }
        pane("mail-reader-pane").scrollTo(0, 40)
        // A rebuild must keep both panes' offsets: 300 in the inbox and 40 in the reader.
        activity.refreshCurrentAppUpdates()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(300, pane("mail-inbox-pane").scrollY)
        assertEquals(40, pane("mail-reader-pane").scrollY)
        // Opening a different message keeps the inbox at 300 but resets the reader pane to 0, so
        // the new message shows from its top.
        row(activity, "Note 6").performClick()
        activity.await("next message opened") { current?.reader?.subject == "Note 6" }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(300, pane("mail-inbox-pane").scrollY)
        assertEquals(0, pane("mail-reader-pane").scrollY)
    }


}

