/*
 * Drives the inbox, search, reader and move screens of a running MainActivity against the played
 * mail server, whose storage lives in a per-test temporary folder. Each test seeds synced mail,
 * taps controls by their text, and waits for the app's workers with awaitUntil before checking the
 * screen, the view model's state or the server folders. Top-level helpers here poll for a
 * condition, match on-screen text, and open a reader for a subject. The server folder is set
 * before each test and cleared after it, so no test sees another's mail.
 */
package app.garrania.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.garrania.host.MailServers
import app.garrania.host.ServerFolder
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

/**
 * Polls done every 20 ms and idles the main looper between checks, so results that workers post
 * back are delivered. The test fails with what as its message once ten seconds pass without done
 * becoming true.
 */
fun MainActivity.awaitUntil(what: String, done: MainActivity.() -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue(what, System.currentTimeMillis() < deadline)
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Matches substrings, so "Mark read" is also found inside "Waiting for the server: Mark read".
 */
fun MainActivity.shows(text: String) = texts(window.decorView).any { text in it }

/** Opens the inbox row of [subject] and waits for the reader with its saved flag or Gmail action state. */
fun MainActivity.openRow(subject: String) {
    // Clicks the foreground view of the first inbox row whose texts contain subject. first throws
    // when no row matches.
    assertTrue(inboxRows().map { it.foreground }.first { subject in texts(it) }.performClick())
    // Waits both for the reader to show this subject and for one of its two action states to load,
    // since the reader's buttons depend on that state.
    awaitUntil("reader") { current?.reader?.let { it.subject == subject && (it.flagDisplay != null || it.gmailActions != null) } == true }
}

/** Search, server search, moves with review and undo, flags and their histories. */
@RunWith(RobolectricTestRunner::class)
class SearchMovesTest {
    /**
     * Holds the played server's mailboxes for this test only.
     */
    @get:Rule val servers = TemporaryFolder()

    @Before
    fun device() {
        freshDevice()
        // Set after freshDevice so that every server call in the test stores its data under this
        // test's folder.
        MailServers.folder = servers.root
    }

    @After
    fun noServers() {
        // Cleared so that later test classes do not write into a folder that has been deleted.
        MailServers.folder = null
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Ann's inbox holds "Budget plan" from Cy (with a file, Dec 1) and [subject] from Bob (Dec 15), both synced. */
    private fun inbox(subject: String = "Lunch on Friday", archive: Boolean = false): MainActivity {
        // Delivered before seedInbox so that its single header sync saves both messages.
        deliver("Cy <cy@example.test>", "Budget plan", "Tue, 01 Dec 2026 09:00:00 +0000", attachment = true)
        // With archive set, the account's archive role points at the server's Archive folder,
        // which the Archive button uses.
        seedInbox(app, subject).also { if (archive) chooseFolder(app, it, "archive", "Archive") }
        // Waits until both synced messages are listed, so every test starts from two rows.
        return startApp().get().apply { awaitUntil("saved mail") { current?.mailRows?.size == 2 } }
    }

    private fun deliver(from: String, subject: String, date: String, attachment: Boolean = false) {
        // Without an attachment the body starts with a bare CRLF, which ends the header block. The
        // attachment form adds MIME headers and a multipart body with boundary b, holding a text
        // part and a PDF part marked as an attachment.
        val body = if (!attachment) "\r\nThe plan.\r\n" else "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n" +
            "--b\r\nContent-Type: text/plain\r\n\r\nThe plan.\r\n--b\r\nContent-Type: application/pdf\r\n" +
            "Content-Disposition: attachment; filename=plan.pdf\r\n\r\nPDF\r\n--b--\r\n"
        MailServers.deliver("From: $from\r\nTo: ann@example.test\r\nSubject: $subject\r\nDate: $date\r\n$body", listOf("ann@example.test"))
    }

    private fun MainActivity.type(hint: String, value: String) {
        // Depth-first search that returns the first EditText whose hint equals hint exactly. The
        // !! on the result fails the test when no field has that hint.
        fun find(view: View): EditText? = when (view) {
            is EditText -> view.takeIf { it.hint == hint }
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(window.decorView)!!.setText(value)
    }

    /**
     * Reads each message's subject from its raw text, between "Subject: " and the next CRLF, and
     * pairs it with its server flags. The !! on folder fails the test when the folder does not
     * exist.
     */
    private fun serverFolder(name: String) = MailServers.mailbox("ann@example.test") { box ->
        box.folder(name)!!.messages.map { it.raw.substringAfter("Subject: ").substringBefore("\r\n") to it.flags.toList() }
    }

    @Test
    fun searchFindsSavedMailByTextAndFilters() {
        val activity = inbox()
        activity.tapText("Search mail")
        activity.type("Search text", "plan")
        activity.tapText("Has attachment: Off")
        activity.tapText("Search")
        // The typed text and the attachment switch are expected to come back joined into a single
        // query string.
        activity.awaitUntil("results") { current!!.query == "plan has:attachment" && current!!.mailRows.size == 1 }
        assertTrue(activity.shows("Budget plan"))
        // The sender filter is added to the earlier filters, and the one match comes from a
        // different sender, so the list empties.
        activity.type("Sender", "bob")
        activity.tapText("Search")
        activity.awaitUntil("no results") { current!!.mailRows.isEmpty() && shows("No saved messages match.") }
        // Both bounds are set to the same day, which the form rejects because Before must be
        // strictly later.
        activity.type("On or after (YYYY-MM-DD)", "2026-12-10")
        activity.type("Before (YYYY-MM-DD)", "2026-12-10")
        activity.tapText("Search")
        assertTrue(activity.shows("Before must be later than On or after."))
    }

    @Test
    fun openingSearchIndexesSavedMailWithANoticeUntilItSettles() {
        val activity = inbox()
        val notices = mutableListOf<String?>()
        // Records every emitted notice, nulls included, so the test can see that the notice was
        // set and then cleared.
        activity.model.state.observeForever { notices += it.searchNotice }
        activity.tapText("Search mail")
        // Requiring more than one entry keeps the initial null from passing as already settled.
        activity.awaitUntil("index settled") { notices.size > 1 && notices.last() == null }
        assertTrue(notices.contains("Indexing saved mail for search…"))
    }

    @Test
    fun serverSearchFindsMailNotYetSavedAndSavesItsHeaders() {
        val activity = inbox()
        // Delivered after the sync, so the message exists only on the server.
        deliver("Dee <dee@other.test>", "Holiday photos", "Wed, 16 Dec 2026 09:00:00 +0000")
        activity.tapText("Search mail")
        activity.type("Search text", "photos")
        activity.tapText("Search on server")
        activity.awaitUntil("server results") { current!!.providerResults?.rows?.size == 1 }
        assertTrue(activity.shows("Holiday photos"))
        activity.tapText("Read")
        // The new message is unread, so the Read filter leaves no server rows.
        activity.awaitUntil("read filter") { current!!.providerResults?.read == "read" && current!!.providerResults!!.rows.isEmpty() }
        activity.tapText("Search")
        // A local search now finds the message, which shows that the server search saved its
        // headers.
        activity.awaitUntil("saved headers found") { current!!.mailRows.size == 1 }
    }

    @Test
    fun moveIsReviewedCarriedOutAndUndone() {
        val activity = inbox(archive = true)
        activity.openRow("Budget plan")
        activity.tapText("Archive")
        activity.awaitUntil("review") { shows("Move “Budget plan” from INBOX to Archive?") }
        activity.tapText("Move")
        activity.awaitUntil("moved") { shows("Moved from INBOX to Archive.") }
        assertEquals(listOf("Budget plan"), serverFolder("Archive").map { it.first })
        activity.tapText("Undo")
        activity.awaitUntil("undone") { shows("Moved to INBOX.") }
        assertTrue(serverFolder("Archive").isEmpty())
        // After the undo the inbox holds both messages again.
        assertEquals(2, serverFolder("INBOX").size)
        activity.tapText("Back to inbox")
        activity.tapText("More mail options")
        // Picks the first entry of the options dialog, which leads to the screen that lists each
        // account's move history.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idle()
        activity.tapText("Move history: ann@example.test")
        // Expects two rows, one for the move and one for its undo.
        activity.awaitUntil("history") { current!!.moveHistory?.rows?.size == 2 }
        assertTrue(activity.shows("Budget plan · Archive → INBOX · done"))
    }

    @Test
    fun folderMoveChecksTheFolderListItWasChosenFrom() {
        val activity = inbox()
        activity.openRow("Budget plan")
        activity.tapText("Move to folder")
        activity.awaitUntil("folders") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The server's folder list changes after the list has been shown, so it no longer matches
        // the list the choice was made from.
        MailServers.mailbox("ann@example.test") { it.folders += ServerFolder("Projects", 9) }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        activity.awaitUntil("review") { shows("from INBOX to Archive?") }
        activity.tapText("Move")
        // The move is refused with a conflict code, and the check that follows confirms that
        // Archive stayed empty.
        activity.awaitUntil("refused") { shows("The move did not finish (ANDROID-CORE-CONFLICT).") }
        assertTrue(serverFolder("Archive").isEmpty())
    }

    @Test
    fun readAndFlagChangesReachTheServerWithTheirHistory() {
        val activity = inbox()
        activity.openRow("Budget plan")
        activity.tapText("Mark read")
        activity.awaitUntil("read") { shows("Mark unread") }
        activity.tapText("Flag")
        activity.awaitUntil("flagged") { shows("Read · Flagged") }
        // The server flags are expected in the order they were applied, read first and then
        // flagged.
        assertEquals(listOf("\\Seen", "\\Flagged"), serverFolder("INBOX").first { it.first == "Budget plan" }.second)
        val account = activity.current!!.workspace.accounts.single().id
        // pendingOnly is false, so the history includes changes that have already finished.
        activity.model.loadHistory(account, flags = true, pendingOnly = false)
        activity.awaitUntil("history") { current!!.flagHistory?.rows?.map { it.getString("state") } == listOf("done", "done") }
    }

    @Test
    fun aChangeTheServerCannotTakeStaysPendingUntilCancelled() {
        val activity = inbox()
        activity.openRow("Budget plan")
        // Deleting the message on the server leaves the next flag change with nothing to apply to.
        MailServers.mailbox("ann@example.test") { box -> box.folder("INBOX")!!.messages.removeAll { "Budget plan" in it.raw } }
        activity.tapText("Mark read")
        activity.awaitUntil("pending") { shows("Waiting for the server: Mark read") && shows("The server did not take the change; it is pending.") }
        activity.tapText("Cancel change")
        activity.awaitUntil("cancelled") { shows("Mark read") && !shows("Waiting for the server") }
        // After the cancel the message is still unread in the reader.
        assertTrue(activity.current!!.reader!!.flagDisplay!!.getBoolean("unread"))
    }

    @Test
    fun selectedMessagesAreFlaggedInOneBatchWithAResultEach() {
        val activity = inbox()
        // Selection is toggled through the model directly, and the idle below lets the selection
        // bar render.
        activity.current!!.mailRows.forEach { activity.model.toggleSelection(it.key) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shows("2 selected"))
        activity.tapText("Flag")
        // Expects one result per selected message from a single Flag tap.
        activity.awaitUntil("results") { current!!.bulkFlagResults.size == 2 }
        assertTrue(activity.shows("Flag: Budget plan · Done"))
        assertTrue(serverFolder("INBOX").all { "\\Flagged" in it.second })
    }
}
