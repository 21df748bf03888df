/*
 * Checks Gmail actions end to end against the mail servers kept in MailServers, with sign-in
 * answered by GoogleSignInStandIn and the shadowed Play services classes. Each test builds the
 * account's server mailbox, saves two of its messages with their labels into the app, and starts
 * the app through gmail(). It then acts through visible controls or the model, and checks the
 * result both on screen and by reading the server back through labels() and flags(). The server
 * folder is set in device() and cleared in noServers(). The grant given in device() decides
 * whether an action reaches the server or stays queued.
 */
package app.garrania.android

import android.os.Looper
import app.garrania.host.GoogleSignInStandIn
import app.garrania.host.MailServers
import app.garrania.host.ServerFolder
import app.garrania.host.ServerMessage
import app.garrania.host.ShadowGoogleApiAvailability
import app.garrania.host.ShadowIdentity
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
import org.robolectric.shadows.ShadowAlertDialog

/** Gmail server search, actions on one or several messages, label moves and the action history. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class, ShadowIdentity::class])
class GmailActionsTest {
    /**
     * The per-test directory that MailServers keeps its mailboxes in.
     */
    @get:Rule val servers = TemporaryFolder()

    /**
     * A getter, so each use fetches the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val gia = "gia@gmail.test"

    @Before
    fun device() {
        freshDevice()
        MailServers.folder = servers.root
        GoogleSignInStandIn.install()
        // Grants the mail scopes; a test that needs no grant revokes it before calling gmail().
        GoogleSignInStandIn.grant(gia, GoogleAccessPurpose.MAIL.scopes)
    }

    @After
    fun noServers() {
        MailServers.folder = null
    }

    /**
     * A minimal CRLF message to the account. The Date header sets each message's place in date
     * order.
     */
    private fun deliver(subject: String, date: String) = MailServers.deliver(
        "From: Bob <bob@example.test>\r\nTo: $gia\r\nSubject: $subject\r\nDate: $date\r\n\r\nHello Gia.\r\n", listOf(gia),
    )

    /** Gia's Gmail account in the vault with "Plans" (INBOX) and "Tickets" (INBOX and Work) saved; the server also has a Work label. */
    private fun gmail(): MainActivity {
        deliver("Plans", "Mon, 14 Dec 2026 09:00:00 +0000")
        deliver("Tickets", "Tue, 15 Dec 2026 09:00:00 +0000")
        // Builds the server mailbox and returns the INBOX folder paired with each of its messages
        // and that message's label list, which is what saveGmail takes.
        val saved = MailServers.mailbox(gia) { box ->
            val inbox = box.folder("INBOX")!!
            val work = ServerFolder("Work", 11).also { box.folders += it }
            val tickets = inbox.messages.first { "Tickets" in it.raw }
            // Tickets also gets a Work copy with the same id and thread but its own empty flag
            // list, so the server shows one message carrying both labels. nextUid++ hands out the
            // current UID and then advances it.
            work.messages += ServerMessage(work.nextUid++, tickets.id, tickets.thread, mutableListOf(), tickets.internalDate, tickets.raw)
            inbox.messages.map { it to if (it === tickets) listOf("INBOX", "Work") else listOf("INBOX") }.let { inbox to it }
        }
        saveGmail(app, gia, saved.first, saved.second)
        // Waits until both saved messages are listed.
        return startApp().get().apply { awaitUntil("saved mail") { current?.mailRows?.size == 2 } }
    }

    /**
     * On this server, labels are folders, so a message's labels are the names of every folder that
     * holds its Subject line.
     */
    private fun labels(subject: String) = MailServers.mailbox(gia) { box ->
        box.folders.filter { folder -> folder.messages.any { "Subject: $subject" in it.raw } }.map { it.name }
    }

    /**
     * Reads the flags of the first copy found in folder order. Copies in other folders keep
     * separate flags.
     */
    private fun flags(subject: String) = MailServers.mailbox(gia) { box ->
        box.folders.flatMap { it.messages }.first { "Subject: $subject" in it.raw }.flags.toList()
    }

    private fun MainActivity.selectAll() {
        // Toggling selects each row only when no row is selected yet; a selected row would be
        // cleared instead.
        current!!.mailRows.forEach { model.toggleSelection(it.key) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun gmailServerSearchFindsMailNotYetSaved() {
        val activity = gmail()
        // Delivered after gmail() saved the mailbox, so only a server search can find this
        // message.
        deliver("Holiday photos", "Wed, 16 Dec 2026 09:00:00 +0000")
        activity.tapText("Search mail")
        // Searches the single account for "photos" with no cached filters and the "all" scope.
        activity.model.searchGmail(activity.current!!.workspace.accounts.single().id, "photos", CachedSearchFilters.Values(), "all")
        activity.awaitUntil("results") { current!!.providerResults?.rows?.map { it.subject } == listOf("Holiday photos") }
        assertEquals("gmail", activity.current!!.providerResults!!.provider)
    }

    @Test
    fun aGmailActionOnOneMessageIsConfirmedByGmail() {
        val activity = gmail()
        activity.openRow("Plans")
        activity.tapText("Star")
        activity.awaitUntil("starred") { shows("Gmail confirmed the change. Downloaded labels are up to date.") && shows("Remove star") }
        // The star reaches the server as the \Flagged flag.
        assertTrue("\\Flagged" in flags("Plans"))
        activity.tapText("Archive")
        // Archiving removes INBOX, leaving the STARRED label and the UNREAD state on screen.
        activity.awaitUntil("archived") { shows("Labels: STARRED, UNREAD") }
        assertTrue(labels("Plans").none { it == "INBOX" })
    }

    @Test
    fun withoutAGrantTheActionStaysQueuedUntilUndone() {
        // Without a grant, the action cannot be sent and stays queued.
        GoogleSignInStandIn.revoke(gia)
        val activity = gmail()
        activity.openRow("Plans")
        activity.tapText("Mark read")
        activity.awaitUntil("queued") { shows("Change remains queued. Apply when connected, or Undo before it is submitted.") }
        activity.tapText("Undo")
        activity.awaitUntil("undone") { shows("Change dismissed locally. This does not reverse a submitted provider change.") }
        // Undo dismissed the queued change, so the server never got \Seen.
        assertTrue("\\Seen" !in flags("Plans"))
    }

    @Test
    fun oneGmailActionAppliesToEverySelectedMessage() {
        val activity = gmail()
        activity.selectAll()
        activity.tapText("Mark read")
        // Expects one result per selected message, two in all.
        activity.awaitUntil("results") { current!!.bulkFlagResults.size == 2 }
        assertTrue(activity.shows("Mark read: Plans · confirmed"))
        assertTrue("\\Seen" in flags("Plans") && "\\Seen" in flags("Tickets"))
    }

    @Test
    fun oneGmailMessageMovesFromItsInboxLabelToAnother() {
        val activity = gmail()
        activity.openRow("Plans")
        activity.tapText("Move labels")
        activity.awaitUntil("choices") { shows("Move from Inbox to Work") }
        activity.tapText("Move from Inbox to Work")
        activity.awaitUntil("moved") { shows("Done: Move from Inbox to Work.") }
        // The move replaces INBOX with Work, so Work is the only label left.
        assertEquals(listOf("Work"), labels("Plans"))
    }

    @Test
    fun selectedGmailMessagesShareDestinationsAndKeepTheirLabels() {
        val activity = gmail()
        activity.selectAll()
        activity.tapText("Move labels")
        activity.awaitUntil("choices") { current!!.selectedGmailMoveChoice != null }
        // Keeping all labels turns each destination into an added label, so Work is offered as
        // "Add label Work".
        activity.tapText("Keep all labels")
        assertTrue(activity.shows("Add label Work"))
        activity.tapText("To Work")
        // The test expects a single result; Tickets already carries Work.
        activity.awaitUntil("moved") { current!!.bulkFlagResults.size == 1 }
        // Plans keeps INBOX and gains Work.
        assertEquals(listOf("INBOX", "Work"), labels("Plans"))
    }

    @Test
    fun gmailActionHistoryShowsAllOrPendingOnly() {
        val activity = gmail()
        activity.openRow("Plans")
        activity.tapText("Star")
        activity.awaitUntil("starred") { shows("Remove star") }
        activity.tapText("Back to inbox")
        activity.tapText("More mail options")
        // Item 0 of the options list leads to the screen that offers the per-account Gmail action
        // history.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idle()
        activity.tapText("Gmail actions: $gia")
        activity.awaitUntil("history") { current!!.gmailActionHistory?.rows?.size == 1 }
        assertTrue(activity.shows("Star · Plans · confirmed"))
        activity.tapText("Pending only: Off")
        activity.awaitUntil("pending only") { current!!.gmailActionHistory?.pendingOnly == true }
        // The only recorded action, the star, is confirmed, so the pending-only filter leaves no
        // rows.
        assertTrue(activity.current!!.gmailActionHistory!!.rows.isEmpty())
    }
}
