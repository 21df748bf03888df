/*
 * Tests the inbox and the message reader against played mail servers. It covers remote images and
 * links, auto-read delays, row scrolling, swipe archive and undo, Gmail batch download and labels,
 * folder browsing, sender priority rules, and refusals from the native core. Messages are
 * delivered raw to MailServers or seeded through helpers, then the app is started and awaited
 * until its saved mail is ready. Actions go through taps, accessibility swipes and list-dialog
 * picks. Time moves by idling the main looper for a duration. Results are read from the activity's
 * current state, the shown texts, and the subjects and flags of server folders. The last two tests
 * bypass the UI and call a NativeMailCore session directly to check that conflicts are refused.
 */
package app.garrania.android

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.Button
import app.garrania.host.GoogleSignInStandIn
import app.garrania.host.MailServers
import app.garrania.host.Mime
import app.garrania.host.ShadowGoogleApiAvailability
import app.garrania.host.ShadowIdentity
import app.garrania.transfer.Account
import app.garrania.transfer.Connection
import app.garrania.transfer.FolderMapping
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.SignatureDefaults
import app.garrania.transfer.Workspace
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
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
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class, ShadowIdentity::class])
class InboxReadingTest {
    /**
     * Temporary root for the played servers, attached before each test and cleared after it.
     */
    @get:Rule val servers = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        freshDevice()
        MailServers.folder = servers.root
        GoogleSignInStandIn.install()
    }

    @After
    fun noServers() {
        MailServers.folder = null
    }

    /**
     * Moves the main looper's clock forward, so delayed work such as the auto-read timer or the
     * five-second swipe wait runs.
     */
    private fun MainActivity.advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun MainActivity.shown() = texts(window.decorView)

    /**
     * Waits until the model says saved mail is loaded, so rows exist before any test touches them.
     */
    private fun started(): MainActivity = startApp().get().apply { await("saved mail loaded") { current?.mailReady == true } }

    /**
     * First inbox row whose texts contain the subject. first() throws when no row matches.
     */
    private fun MainActivity.row(subject: String): InboxSwipeView = inboxRows().first { subject in texts(it) }

    private fun MainActivity.open(subject: String) {
        assertTrue(row(subject).foreground.performClick())
        // Opening is asynchronous, so the test waits until the reader shows this subject.
        await("reader opened") { current?.reader?.subject == subject }
    }

    /** Swipes the row as the accessibility action of that side does: left runs the left action. */
    private fun MainActivity.swipe(subject: String, left: Boolean) {
        assertTrue(row(subject).foreground.performAccessibilityAction(if (left) InboxSwipeView.LEFT_ACTION else InboxSwipeView.RIGHT_ACTION, null))
    }

    /** Picks [item] in the list dialog that the control [control] opens. */
    private fun MainActivity.pick(control: String, item: String) {
        tapText(control)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val list = dialog.listView
        // Finds the item by comparing each adapter item's toString with the text, and clicks it by
        // index through the dialog's shadow.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        shadowOf(dialog).clickOnItem(index)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.openTools() = pick("More mail options", "Mail tools")

    /** Subjects and flags of a folder of ann@example.test on the played server. */
    private fun server(folder: String, address: String = "ann@example.test") = MailServers.mailbox(address) { box ->
        box.folder(folder)!!.messages.map { Mime.parse(it.raw).header("Subject") to it.flags.toList() }
    }

    /**
     * A random Message-ID per call keeps repeated subjects distinct. HTML is sent with an HTML
     * content type, and anything else gets a short plain-text body.
     */
    private fun message(subject: String, to: String, html: String? = null) =
        "From: Bob <bob@example.test>\r\nTo: $to\r\nSubject: $subject\r\nMessage-ID: <${UUID.randomUUID()}@example.test>\r\n" +
            (if (html != null) "Content-Type: text/html; charset=UTF-8\r\n\r\n$html\r\n" else "\r\nHello.\r\n")

    /** gia@gmail.test saved in the vault, with Gmail access already granted on this phone. */
    private fun gmailAccount(): LocalAccount = onWorker {
        // Saves a workspace whose only account is this Gmail account, with default folders and
        // signatures.
        val account = LocalAccount(
            UUID.randomUUID().toString(),
            Account("Gia", "gia@gmail.test", Connection.Gmail(), emptyList(), FolderMapping(), emptyList(), SignatureDefaults()),
        )
        AccountVault(app).save(Workspace(accounts = listOf(account)))
        GoogleSignInStandIn.grant("gia@gmail.test", GoogleAccessPurpose.MAIL.scopes)
        account
    }

    private fun <T> session(block: (NativeMailCore.Session) -> T): T = coreSession(app, block)

    private fun MainActivity.openWithBody(subject: String) {
        open(subject)
        tapText("Load body")
        // Waits until the reader reports the body as offline, meaning it is held on this device,
        // before anything is tapped in it.
        await("body loaded") { current?.reader?.offline == true }
    }

    @Test
    fun showImagesLoadsTheRemoteImagesOfAnHtmlMessage() {
        // One image URL uses https in double quotes and the other http in single quotes, so both
        // quoting styles are covered.
        MailServers.deliver(
            message("Photos", "ann@example.test", "<p>Look</p><img src=\"https://img.example.test/a.png\"><img src='http://img.example.test/b.png'>"),
            listOf("ann@example.test"),
        )
        seedInbox(app, "Plain")
        val activity = started()
        activity.openWithBody("Photos")
        activity.tapText("Show images")
        activity.await("images loaded") { current!!.reader!!.remoteImagesHtml != null }
        assertTrue(activity.shown().contains("Images: 2 of 2 loaded"))
        val reader = activity.current!!.reader!!
        assertEquals(2, reader.remoteImageBitmaps.size)
        // After loading, the reader's HTML holds no http text, so neither remote URL is left in
        // it.
        assertFalse("http" in reader.remoteImagesHtml!!)
    }

    @Test
    fun wifiOnlyKeepsRemoteImagesWaitingOffWifi() {
        // Turns on the Wi-Fi-only network policy. The image is not fetched, the waiting notice
        // appears and Show images stays available.
        AttachmentNetworkPolicy(app).configure(true)
        MailServers.deliver(message("Banner", "ann@example.test", "<img src=\"https://img.example.test/banner.png\">"), listOf("ann@example.test"))
        seedInbox(app, "Plain")
        val activity = started()
        activity.openWithBody("Banner")
        activity.tapText("Show images")
        activity.await("images answered") { current!!.reader!!.remoteImagesHtml != null }
        assertTrue(activity.shown().containsAll(listOf("Images: 0 of 1 loaded", AttachmentNetworkPolicy.WAITING, "Show images")))
    }

    @Test
    fun anOpenMessageTurnsReadAfterTheChosenDelay() {
        // Delay of two seconds. After one second the row is still unread, and after three seconds
        // in total it has turned read.
        ReaderAutoReadPrefs(app).save(2)
        seedInbox(app, "Read me")
        val activity = started()
        activity.open("Read me")
        assertTrue(activity.shown().containsAll(listOf("Unread", "Mark read")))
        activity.advance(1)
        assertTrue(activity.current!!.mailRows.single().unread)
        activity.advance(2)
        // Also waits for the automatic update to finish, so the server check below sees its
        // result.
        activity.await("marked read") { !current!!.mailRows.single().unread && !current!!.automaticReadUpdating }
        assertEquals(listOf("Read me" to listOf("\\Seen")), server("INBOX"))
        activity.await("reader shows read") { shown().containsAll(listOf("Read", "Mark unread")) }
    }

    @Test
    fun theReaderListsTheMessagesLinksAndOpensEachInTheBrowser() {
        val html = "<a href=\"https://news.example.test/today\">News</a> <a href=\"https://shop.example.test/cart\">Cart</a>"
        MailServers.deliver(message("Links", "ann@example.test", html), listOf("ann@example.test"))
        seedInbox(app, "Plain")
        val activity = started()
        activity.openWithBody("Links")
        assertTrue(activity.shown().containsAll(listOf("Links (2)", "News · news.example.test")))
        activity.tapText("Cart · shop.example.test")
        // The link opens as an ACTION_VIEW intent carrying the link's exact URL.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://shop.example.test/cart", opened.dataString)
    }

    @Test
    fun aRowBroughtOnScreenShowsInFullClearOfCompose() {
        seedInbox(app, "Room to read")
        onWorker {
            val bob = UUID.randomUUID().toString()
            // Adds a second IMAP account with a password to the vault before the app starts.
            AccountVault(app).run { save(Workspace(accounts = load().accounts + imapAccount(bob, "bob@example.test")).withImapPassword(bob, "bob-secret-1")) }
        }
        val activity = started()
        val row = activity.row("Room to read")
        // Asks for the whole row immediately. After idling, the row's visible rectangle must be
        // its full height and must not overlap the compose control.
        row.requestRectangleOnScreen(Rect(0, 0, row.width, row.height), true)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = Rect().also { row.getGlobalVisibleRect(it) }
        assertEquals(row.height, shown.height())
        assertFalse(Rect.intersects(shown, Rect().also { activity.tagged("inbox-compose")!!.getGlobalVisibleRect(it) }))
    }

    @Test
    fun pagingDownBringsEveryRowIntoViewTheLastClearOfCompose() {
        (1..11).forEach { MailServers.deliver(message("Row $it", "ann@example.test"), listOf("ann@example.test")) }
        seedInbox(app, "Row 12")
        val activity = started()
        val list = (activity.tagged("inbox-list") as DownloadedInboxList).apply { isSmoothScrollingEnabled = false }
        val compose = Rect().also { activity.tagged("inbox-compose")!!.getGlobalVisibleRect(it) }
        fun clear(row: InboxSwipeView) = Rect().let { row.getGlobalVisibleRect(it) && it.height() == row.height && !Rect.intersects(it, compose) }
        val rows = activity.inboxRows()
        // Before each of twelve page-downs, records the rows that are at least partly visible.
        // Every row must show up at some point.
        val shown = (1..12).flatMap { rows.filter { it.getGlobalVisibleRect(Rect()) }.also { list.pageScroll(View.FOCUS_DOWN) } }
        assertEquals(rows.toSet(), shown.toSet())
        // all() stops at the first false. The last row must be fully visible and clear of compose
        // after one page-down and again after a second.
        assertTrue((1..2).all { list.pageScroll(View.FOCUS_DOWN); clear(rows.last()) })
    }

    @Test
    fun neverLeavesAnOpenMessageUnread() {
        // Delay 0 means never. Five seconds later the row is still unread and the server message
        // has no flags.
        ReaderAutoReadPrefs(app).save(0)
        seedInbox(app, "Stay unread")
        val activity = started()
        activity.open("Stay unread")
        activity.advance(5)
        activity.await("inbox read") { current!!.mailRows.isNotEmpty() }
        assertTrue(activity.current!!.mailRows.single().unread)
        assertEquals(listOf("Stay unread" to emptyList<String>()), server("INBOX"))
    }

    @Test
    fun swipingLeftArchivesTheMessageOnTheServerAfterFiveSeconds() {
        // Maps the archive role to the server's Archive folder, so a left swipe has a destination.
        chooseFolder(app, seedInbox(app, "Old news"), "archive", "Archive")
        val activity = started()
        activity.swipe("Old news", left = true)
        activity.await("archive saved here") { current!!.swipeChanges.size == 1 }
        assertTrue(activity.shown().contains("Archive: Old news. Saved on this device. Applying after five seconds while Inbox is open."))
        // Within the five seconds the message is still in the server INBOX.
        assertEquals(1, server("INBOX").size)
        activity.advance(6)
        activity.await("applied on the server") { current!!.swipeChanges.isEmpty() }
        assertTrue(server("INBOX").isEmpty())
        assertEquals(listOf("Old news" to emptyList<String>()), server("Archive"))
    }

    @Test
    fun statusChipCountsMailAndUndoTakesASwipeBack() {
        seedInbox(app, "Keep me")
        val activity = started()
        val chip = activity.tagged("inbox-background-status") as Button
        // The chip's content description opens with the message and unread counts.
        assertTrue(chip.contentDescription.startsWith("1 messages, 1 unread."))
        activity.swipe("Keep me", left = false)
        activity.await("marked read here") { current!!.swipeChanges.size == 1 && !current!!.mailRows.single().unread }
        val undo = activity.tagged("inbox-swipe-undo") as Button
        assertEquals("Undo", undo.text)
        assertEquals("Undo Mark read: Keep me", undo.contentDescription)
        assertTrue(undo.performClick())
        activity.await("undone") { current!!.swipeChanges.isEmpty() && current!!.mailRows.single().unread }
        // Going past the five-second wait shows the undone mark-read never reached the server.
        activity.advance(6)
        assertEquals(listOf("Keep me" to emptyList<String>()), server("INBOX"))
        // The chip also leads to the Notifications settings section.
        assertTrue((activity.tagged("inbox-background-status") as Button).performClick())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shown().contains(SettingsSection.NOTIFICATIONS.title))
    }

    @Test
    fun gmailMailDownloadsInBatchesOfForty() {
        gmailAccount()
        // 45 messages at forty per batch give 40 + 5, that is two batches, as the notice states.
        repeat(45) { MailServers.deliver(message("Note $it", "gia@gmail.test"), listOf("gia@gmail.test")) }
        val activity = started()
        activity.openTools()
        activity.tapText("Download mail of gia@gmail.test")
        activity.await("download finished") { !model.gmailDownloading && "finished" in current!!.notice }
        assertTrue(activity.shown().contains("Gmail download finished: 45 messages in 2 batches."))
        activity.await("inbox read") { current!!.mailRows.size == 45 }
    }

    @Test
    fun anImapFolderBrowsesSavedMailAndChecksTheServer() {
        seedInbox(app, "In the inbox")
        // Puts a read message straight into the server's Archive folder. It is not saved on this
        // device until that folder is checked.
        MailServers.mailbox("ann@example.test") { it.append("Archive", message("Filed away", "ann@example.test"), listOf("\\Seen")) }
        val activity = started()
        activity.openTools()
        activity.tapText("Browse folders of ann@example.test")
        // Only the single saved INBOX message is listed before the server is checked.
        activity.await("inbox browsed") { current!!.folderBrowser?.rows?.size == 1 }
        activity.tapText("Check INBOX on the server")
        // Checking the server adds its other folders to the choices that can be picked.
        activity.await("folders known") { "Archive" in current!!.folderBrowser!!.choices }
        activity.pick("Folder of ann@example.test: INBOX", "Archive")
        activity.await("archive browsed") { current!!.folderBrowser!!.folder == "Archive" }
        assertTrue(activity.shown().contains("No saved messages in Archive."))
        activity.tapText("Check Archive on the server")
        activity.await("archive checked") { current!!.folderBrowser!!.rows.size == 1 }
        assertTrue(activity.shown().contains("Filed away"))
    }

    @Test
    fun anUncheckedMailboxAsksToSignInBeforeItsFoldersAreChecked() {
        mailFromOutside(app, "Waiting")
        val activity = started()
        activity.openTools()
        activity.tapText("Browse folders of ann@example.test")
        activity.await("inbox browsed") { current!!.folderBrowser != null }
        // The browser still opens from saved mail and asks for sign-in before it will check
        // folders.
        assertTrue(activity.shown().contains("Sign in under Settings → Accounts to check the server. Saved messages are available here."))
    }

    @Test
    fun gmailLabelsRefreshAndBrowseSavedMailByLabel() {
        gmailAccount()
        MailServers.deliver(message("Hello Gia", "gia@gmail.test"), listOf("gia@gmail.test"))
        // A message appended to the SENT folder, so browsing by the Sent label should list only
        // it.
        MailServers.mailbox("gia@gmail.test") { it.append("SENT", message("Sent by Gia", "bob@example.test"), listOf("\\Seen")) }
        val activity = started()
        activity.openTools()
        activity.tapText("Download mail of gia@gmail.test")
        activity.await("download finished") { !model.gmailDownloading }
        activity.tapText("Browse labels of gia@gmail.test")
        // Before labels are refreshed, All saved mail lists both downloaded messages.
        activity.await("all mail browsed") { current!!.gmailLabelBrowser?.rows?.size == 2 }
        assertTrue(activity.shown().contains("Labels not refreshed yet"))
        activity.tapText("Refresh labels")
        activity.await("labels refreshed") { current!!.gmailLabelBrowser!!.choices.size == 6 }
        activity.pick("Label of gia@gmail.test: All saved mail", "Sent")
        activity.await("sent browsed") { current!!.gmailLabelBrowser!!.selected.id == "SENT" }
        assertEquals(listOf("Sent by Gia"), activity.current!!.gmailLabelBrowser!!.rows.map { it.subject })
    }

    @Test
    fun aSenderRuleMovesMailToPriorityUntilItIsRemoved() {
        seedInbox(app, "From Bob")
        val activity = started()
        activity.open("From Bob")
        activity.await("priority read") { current!!.reader!!.priorityContext != null }
        assertTrue(activity.shown().contains("Other · no choice yet"))
        activity.tapText("Always Priority from bob@example.test")
        // The priority context is reread from the core, and the saved category must be priority.
        activity.await("rule saved") { current!!.reader!!.priorityContext!!.getString("category") == "priority" }
        assertTrue(activity.shown().contains("Priority · rule for bob@example.test"))
        activity.onBackPressedDispatcher.onBackPressed()
        activity.tapText("Priority")
        activity.await("priority shown") { current!!.mailCategoryFilter == "priority" && current!!.mailRows.size == 1 }
        activity.click("accounts-settings")
        activity.click("settings-accounts")
        activity.tapText("Sender rules of ann@example.test")
        activity.await("rules listed") { current!!.senderRules?.rows?.size == 1 }
        activity.tapText("Remove rule for bob@example.test")
        // After the rule is removed, the Priority filter still selected lists no rows.
        activity.await("rule removed") { current!!.senderRules!!.rows.isEmpty() && current!!.mailRows.isEmpty() }
        assertTrue(activity.shown().contains("No sender rules for this mailbox."))
    }

    @Test
    fun aPriorityChoiceMadeOnAStaleViewIsRefused() {
        seedInbox(app, "Twice")
        val failure = session { open ->
            val key = open.inbox(null, "all", "all", null).getJSONArray("headers").getJSONObject(0).getJSONObject("key")
            // Revision read before any choice is made.
            val seen = open.priorityContext(key).getString("source_revision")
            open.setPriorityChoice(key, seen, "message", "priority")
            // Reusing that revision after the first choice has been saved is refused.
            assertThrows(IllegalStateException::class.java) { open.setPriorityChoice(key, seen, "message", "other") }
        }
        assertEquals("ANDROID-CORE-CONFLICT", failure.message)
    }

    @Test
    fun aMoveAlreadyCarriedOutCannotBeUndone() {
        val ann = seedInbox(app, "Gone")
        chooseFolder(app, ann, "trash", "Trash")
        val failure = session { open ->
            val key = open.inbox(null, "all", "all", null).getJSONArray("headers").getJSONObject(0).getJSONObject("key")
            val request = UUID.randomUUID().toString()
            // The trash role resolves to the Trash folder chosen above.
            assertEquals("Trash", open.prepareMove(request, key, "trash").getString("destination"))
            open.reviewMove(ann.id, request, true)
            // Runs the reviewed move on the server inside a verification that use closes
            // afterwards. The move must report done.
            open.beginVerification().use { assertEquals("done", it.executeMove(app, AccountVault(app), ann, request, false).getString("state")) }
            assertThrows(IllegalStateException::class.java) { open.cancelMove(ann.id, request) }
        }
        assertEquals("ANDROID-CORE-CONFLICT", failure.message)
        // The message stays in Trash on the server, with no flags.
        assertEquals(listOf("Gone" to emptyList<String>()), server("Trash"))
    }
}
