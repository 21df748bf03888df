/*
 * Tests that Gmail mail read in the app reaches the mail server: an open message gains the \Seen
 * flag once the reading delay passes, and swipe changes wait about five seconds before they are
 * applied and can be undone inside that window. Each test points MailServers at a temporary
 * folder, grants Gmail mail access through GoogleSignInStandIn, saves one unread INBOX message and
 * starts the app. Time moves forward by idling the main looper with a duration. The server's flags
 * and folders are then read back to check what was actually applied.
 */
package app.garrania.android

import android.os.Looper
import app.garrania.host.GoogleSignInStandIn
import app.garrania.host.MailServers
import app.garrania.host.ShadowGoogleApiAvailability
import app.garrania.host.ShadowIdentity
import java.time.Duration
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
import org.robolectric.annotation.Config

/** A Gmail message turning read after the reading delay, and a swipe on a Gmail row with its undo. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class, ShadowIdentity::class])
class GmailReadingTest {
    @get:Rule val servers = TemporaryFolder()

    /**
     * A getter, so the application is looked up again on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val gia = "gia@gmail.test"

    @Before
    fun device() {
        freshDevice()
        MailServers.folder = servers.root
        GoogleSignInStandIn.install()
        GoogleSignInStandIn.grant(gia, GoogleAccessPurpose.MAIL.scopes)
    }

    @After
    fun noServers() {
        MailServers.folder = null
    }

    /** Gia's Gmail account with one unread message "Plans" saved in its INBOX label. */
    private fun gmail(): MainActivity {
        // Raw message text with CRLF line ends, delivered to the test account's mailbox on the
        // played server.
        MailServers.deliver("From: Bob <bob@example.test>\r\nTo: $gia\r\nSubject: Plans\r\nDate: Mon, 14 Dec 2026 09:00:00 +0000\r\n\r\nHello Gia.\r\n", listOf(gia))
        val inbox = MailServers.mailbox(gia) { box -> box.folder("INBOX")!! }
        // Saves every INBOX message on this device with the single label INBOX, so the app starts
        // with mail already saved.
        saveGmail(app, gia, inbox, inbox.messages.map { it to listOf("INBOX") })
        return startApp().get().apply { awaitUntil("saved mail") { current?.mailRows?.size == 1 } }
    }

    /**
     * Advances the main looper's clock by the given number of seconds and runs whatever became
     * due, such as the reading delay or a swipe's five-second wait.
     */
    private fun MainActivity.advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Flags of the only message in the mailbox, across all folders. single() fails the test if
     * there is not exactly one message.
     */
    private fun flags() = MailServers.mailbox(gia) { box -> box.folders.flatMap { it.messages }.single().flags.toList() }

    private fun MainActivity.swipe(left: Boolean) {
        val row = inboxRows().first()
        // Runs the row's swipe through its accessibility action. left = false runs the right
        // action, which queues a mark-read, and left = true runs the left action, which queues an
        // archive.
        assertTrue(row.foreground.performAccessibilityAction(if (left) InboxSwipeView.LEFT_ACTION else InboxSwipeView.RIGHT_ACTION, null))
    }

    @Test
    fun anOpenGmailMessageTurnsReadInGmailAfterTheDelay() {
        // A reading delay of one second. Advancing two seconds later is therefore past it.
        ReaderAutoReadPrefs(app).save(1)
        val activity = gmail()
        activity.openRow("Plans")
        assertTrue(activity.current!!.mailRows.single().unread)
        activity.advance(2)
        // Passes only once both the server holds \Seen and the row no longer shows unread.
        activity.awaitUntil("marked read") { "\\Seen" in flags() && current!!.mailRows.single().unread.not() }
        assertTrue(activity.shows("Gmail confirmed the change."))
    }

    @Test
    fun swipingAGmailRowArchivesItInGmailAndUndoKeepsIt() {
        val activity = gmail()
        activity.swipe(left = false)
        activity.awaitUntil("read queued") { current!!.swipeChanges.size == 1 }
        assertTrue((activity.tagged("inbox-swipe-undo") as android.widget.Button).performClick())
        activity.awaitUntil("undone") { current!!.swipeChanges.isEmpty() }
        // Six seconds is past the five-second wait, so an undo that failed would have been applied
        // by now.
        activity.advance(6)
        assertTrue("\\Seen" !in flags())
        activity.swipe(left = true)
        activity.awaitUntil("queued") { current!!.swipeChanges.size == 1 }
        assertTrue(activity.shows("Archive: Plans. Saved on this device. Applying after five seconds while Inbox is open."))
        activity.advance(6)
        activity.awaitUntil("archived in Gmail") { current!!.swipeChanges.isEmpty() }
        // After the archive, the INBOX on the server holds no message ids.
        assertEquals(listOf<String>(), MailServers.mailbox(gia) { box -> box.folder("INBOX")!!.messages.map { it.id } })
    }
}
