/*
 * Exercises a Gmail account that is already saved in the AccountVault: checking mail now, loading
 * a body, swiping a row to archive it, paging through a label, and acting from a new-mail
 * notification. device() saves one LocalAccount with a Gmail connection. saved() writes the
 * server's current messages straight into the CoreStore opened with MailDatabaseKey's secret, so a
 * test can start as if an earlier check had run, optionally with its unread messages marked as
 * arrivals. Tests then change the server through MailServers.mailbox and read the outcome from the
 * activity's current state and from inboxFolder().
 */
package app.garrania.android

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import app.garrania.host.Arrival
import app.garrania.host.CoreStore
import app.garrania.host.GoogleSignInStandIn
import app.garrania.host.MailNetwork
import app.garrania.host.MailServers
import app.garrania.host.ServerFolder
import app.garrania.host.ShadowGoogleApiAvailability
import app.garrania.host.ShadowIdentity
import app.garrania.host.StoredAccount
import app.garrania.transfer.Account
import app.garrania.transfer.Connection
import app.garrania.transfer.FolderMapping
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.MailNotificationSettings
import app.garrania.transfer.SignatureDefaults
import app.garrania.transfer.Workspace
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** A Gmail mailbox: checking it now, swiping its rows, browsing its labels and a notification's Archive. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class, ShadowIdentity::class])
class GmailLabelsTest {
    @get:Rule val servers = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private val gia = "gia@gmail.test"
    /**
     * One account per test, with a random id and no folder mappings or signatures.
     */
    private val account = LocalAccount(
        UUID.randomUUID().toString(),
        Account(gia, gia, Connection.Gmail(), emptyList(), FolderMapping(), emptyList(), SignatureDefaults()),
    )

    @Before
    fun device() {
        freshDevice()
        MailServers.folder = servers.root
        GoogleSignInStandIn.install()
        GoogleSignInStandIn.grant(gia, GoogleAccessPurpose.MAIL.scopes)
        // Saves the account before the app starts, so the app finds it on launch.
        onWorker { AccountVault(app).save(Workspace(accounts = listOf(account))) }
    }

    @After
    fun noServers() {
        MailServers.folder = null
    }

    /** Bob's message [subject] in Gia's Gmail [label], [minutes] old. */
    private fun deliver(subject: String, label: String = "INBOX", seen: Boolean = false, minutes: Long = 0) = MailServers.mailbox(gia) { box ->
        if (box.folder(label) == null) box.folders += ServerFolder(label, 7)
        box.append(
            label, "From: Bob <bob@example.test>\r\nTo: $gia\r\nSubject: $subject\r\n\r\nHello Gia, about $subject.\r\n",
            if (seen) listOf("\\Seen") else emptyList(), System.currentTimeMillis() - minutes * 60_000,
        )
    }

    /** Saves the server's messages in the store as an earlier check did; with [arrivals], the unread ones are new mail. */
    private fun saved(arrivals: Boolean = false) = onWorker {
        val keys = MailDatabaseKey(app)
        val secret = keys.loadOrCreate()
        // Creates the key's directory before the store is opened in it.
        keys.directory.mkdirs()
        val store = CoreStore.open(keys.directory, secret)
        // Marked as synced, with the same id as the vault account, so the app treats this as the
        // account's stored state.
        val stored = StoredAccount(account.id, "gmail", gia, JSONObject().put("id", account.id).put("email", gia).toString(), state = "synced")
        store.state.accounts += stored
        MailServers.mailbox(gia) { box ->
            box.folders.forEach { folder ->
                folder.messages.forEach { server ->
                    val message = MailNetwork.summary(stored, folder, server).also { it.labels = mutableListOf(folder.name) }
                    store.state.messages += message
                    // Only unread messages become arrivals, and only when [arrivals] is set; the
                    // notification tests read the first one.
                    if (arrivals && message.unread) store.state.arrivals += Arrival(account.id, message.keyText)
                }
            }
        }
        // Nothing reaches the app until the store is saved.
        store.save()
    }

    private fun ready() = startApp().get().apply { awaitUntil("ready") { current?.ready == true } }

    /**
     * The ids of the server's INBOX messages; an empty list means the message was archived.
     */
    private fun inboxFolder() = MailServers.mailbox(gia) { box -> box.folder("INBOX")!!.messages.map { it.id } }

    private fun MainActivity.subjects() = current!!.mailRows.map { it.subject }

    @Test
    fun checkingMailNowSavesTheGmailInboxWithItsBodies() {
        deliver("Plans")
        deliver("Report", label = "Work")
        val activity = ready()
        activity.tapText("Check mail now")
        // Only the Gmail INBOX is saved, so Report in Work is not listed.
        activity.awaitUntil("checked") { shows("Checked 1 of 1 mailboxes.") }
        assertEquals(listOf("Plans"), activity.subjects())
        activity.openRow("Plans")
        // The check saved the body too, so the reader shows it without loading it.
        assertTrue(activity.current!!.reader!!.plain!!.contains("Hello Gia, about Plans."))
    }

    @Test
    fun aCheckTakesOverWhatChangedInGmailSinceTheLastOne() {
        deliver("Plans")
        deliver("Tickets")
        saved()
        MailServers.mailbox(gia) { box ->
            val inbox = box.folder("INBOX")!!
            // After saved(), Plans becomes read on the server, Tickets moves to TRASH, and Lunch
            // arrives, so the next check must take over all three changes.
            inbox.messages.first { "Plans" in it.raw }.flags += "\\Seen"
            box.folder("TRASH")!!.messages += inbox.messages.first { "Tickets" in it.raw }.also { inbox.messages -= it }
        }
        deliver("Lunch")
        val activity = ready()
        activity.tapText("Check mail now")
        activity.awaitUntil("checked") { shows("Checked 1 of 1 mailboxes.") && subjects().toSet() == setOf("Lunch", "Plans") }
        // Plans is still listed but now read.
        assertEquals(listOf(false), activity.current!!.mailRows.filter { it.subject == "Plans" }.map { it.unread })
    }

    @Test
    fun loadBodyReadsAGmailMessageFromGmail() {
        deliver("Plans")
        saved()
        val activity = ready()
        activity.openRow("Plans")
        activity.tapText("Load body")
        activity.awaitUntil("body loaded") { current?.reader?.plain?.contains("Hello Gia, about Plans.") == true }
    }

    @Test
    fun withoutAGoogleGrantTheCheckAsksForSignIn() {
        GoogleSignInStandIn.revoke(gia)
        deliver("Plans")
        val activity = ready()
        activity.tapText("Check mail now")
        // With the grant revoked, the one mailbox is counted as needing sign-in and nothing is
        // saved.
        activity.awaitUntil("checked") { shows("Checked 0 of 1 mailboxes. 1 need sign-in or account setup in Settings.") }
        assertTrue(activity.subjects().isEmpty())
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun aFingerDrawnLeftAcrossAGmailRowArchivesIt() {
        deliver("Plans")
        saved()
        val activity = ready().apply { awaitUntil("saved mail") { subjects() == listOf("Plans") } }
        val row = activity.inboxRows().first()
        // Brings the row fully on screen before touching it.
        row.requestRectangleOnScreen(android.graphics.Rect(0, 0, row.width, row.height), true)
        // Window coordinates match the coordinates that the decor view dispatches touches in.
        val at = IntArray(2).also(row::getLocationInWindow)
        val y = at[1] + row.height / 2f
        val start = SystemClock.uptimeMillis()
        (0..11).forEach { step ->
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; 11 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // The finger moves from 90% to 10% of the row's width over steps 0 to 10, 16 ms apart.
            // Step 5 is at 50%, and step 11, the lift, stays at 10%.
            val x = at[0] + row.width * (0.9f - 0.8f * minOf(step, 10) / 10)
            MotionEvent.obtain(start, start + step * 16L, action, x, y, 0).also { activity.window.decorView.dispatchTouchEvent(it) }.recycle()
        }
        // The swipe is queued on the device first.
        activity.awaitUntil("queued") { shows("Archive: Plans. Saved on this device.") }
        // Advances the main looper's clock by 6 s so that work delayed by the swipe runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // The queued swipe has been sent, and the server's INBOX is empty.
        activity.awaitUntil("archived in Gmail") { current!!.swipeChanges.isEmpty() }
        assertEquals(listOf<String>(), inboxFolder())
    }

    /** Picks [item] in the list dialog that the control [control] opens. */
    private fun MainActivity.pick(control: String, item: String) {
        // Finds the item by its adapter text; first() throws when no item matches.
        tapText(control)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem((0 until dialog.listView.adapter.count).first { dialog.listView.adapter.getItem(it).toString() == item })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aLabelBrowsesOfflineByReadStateWithOlderPages() {
        (1..52).forEach { deliver("Report $it", label = "Work", seen = it % 2 == 0, minutes = it.toLong()) }
        deliver("Plans")
        saved()
        val activity = ready()
        activity.pick("More mail options", "Mail tools")
        activity.tapText("Browse labels of $gia")
        activity.awaitUntil("labels") { current?.gmailLabelBrowser != null }
        activity.tapText("Refresh labels")
        activity.awaitUntil("refreshed") { current!!.gmailLabelBrowser!!.choices.any { it.name == "Work" } }
        activity.pick("Label of $gia: All saved mail", "Work")
        activity.awaitUntil("work") { current!!.gmailLabelBrowser!!.selected.name == "Work" }
        // The first page holds 50 of the 52 Work messages.
        assertEquals(50, activity.current!!.gmailLabelBrowser!!.rows.size)
        activity.tapText("Older messages with this label")
        activity.awaitUntil("older") { current!!.gmailLabelBrowser!!.rows.size == 52 }
        // The older window adds the other two, and the INBOX message Plans stays out of the label.
        assertTrue(!activity.shows("Plans") && activity.current!!.gmailLabelBrowser!!.olderWindow)
        activity.tapText("Unread")
        activity.awaitUntil("unread") { current!!.gmailLabelBrowser!!.read == "unread" }
        val browser = activity.current!!.gmailLabelBrowser!!
        // The unread filter keeps the odd reports 1 to 51, newest first, all on one page, which is
        // why next is null.
        assertEquals((1..52 step 2).map { "Report $it" }, browser.rows.map { it.subject })
        assertTrue(browser.next == null && !browser.olderWindow && activity.shows("Report 51") && !activity.shows("Report 52"))
    }

    /** The Archive or Mark read action of the alert that Gia's pending new mail gets. */
    private fun alertAction(title: String): android.content.Intent {
        // Reads the first pending arrival for the account from the store.
        val arrival = onWorker {
            val keys = MailDatabaseKey(app)
            val secret = keys.loadOrCreate()
            NativeMailCore.open(keys.directory, secret).use { it.pendingArrivals(account.id).getJSONArray("arrivals").getJSONObject(0) }
        }
        // Builds the alert for one new message with notifications on and not limited to focused
        // mail.
        val note = MailNotifications.build(app, account.id, MailNotificationSettings(enabled = true, focusedOnly = false), arrival, 1)
        // Returns the intent wrapped by the action titled [title], so a test can start the
        // activity with it as a tap would.
        return shadowOf(note.actions.first { it.title == title }.actionIntent).savedIntent
    }

    @Test
    fun archiveFromAGmailAlertArchivesItInGmail() {
        deliver("Plans")
        saved(arrivals = true)
        // Starting the app with the action's intent performs the archive.
        val activity = Robolectric.buildActivity(MainActivity::class.java, alertAction("Archive")).setup().get()
        activity.awaitUntil("archived") { current?.notice == "Archived from the notification." }
        assertEquals(listOf<String>(), inboxFolder())
    }

    @Test
    fun markReadOfAGmailMessageGoneFromGmailSaysWhy() {
        deliver("Plans")
        saved(arrivals = true)
        // The intent is taken while the message is still on the server. Emptying INBOX afterwards
        // makes Gmail reject the change, and the notice must say so.
        val intent = alertAction("Mark read")
        MailServers.mailbox(gia) { box -> box.folder("INBOX")!!.messages.clear() }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        activity.awaitUntil("refused") { current?.notice?.startsWith("The notification action did not finish (Gmail rejected the change.") == true }
    }
}
