/*
 * Tests account management in Settings under Robolectric, with mail servers kept in a temporary
 * folder and Google sign-in and Play services replaced by shadows installed in @Before. Helpers
 * open a Settings section and pick entries from the latest AlertDialog's list. Another helper
 * connects a Gmail account by driving the consent screen and handing its answer back as an
 * activity result. Every wait polls a model condition every 20 ms, idling the main looper so
 * posted work runs, and fails after 10 s. Results are checked on screen and in what AccountVault
 * and NotificationReplyStore load on a worker.
 */
package app.garrania.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import app.garrania.host.GoogleSignInStandIn
import app.garrania.host.MailServers
import app.garrania.host.ShadowGoogleApiAvailability
import app.garrania.host.ShadowIdentity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class, ShadowIdentity::class])
class AccountsTest {
    @get:Rule val servers = TemporaryFolder()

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
     * Generic form of the polling loop: done is evaluated on the activity, so callers read current
     * directly, and current!! fails the test while the model has no state.
     */
    private fun MainActivity.waitFor(done: MainActivity.() -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun section(key: String): MainActivity = startApp().get().apply {
        // Clicks into Settings only after the model reports ready.
        waitFor { current!!.ready }
        click("accounts-settings")
        click("settings-$key")
    }

    private fun MainActivity.pick(row: String, item: Int) {
        tapText(row)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, item, item.toLong()) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Asks to connect gia@gmail.test and answers Google's consent screen with [allow]. */
    private fun connectGmail(allow: Boolean): MainActivity = section("accounts").apply {
        // Delivers one message to the Gmail address before connecting, so a successful connection
        // has exactly one inbox row to show.
        MailServers.deliver(
            "From: Bob <bob@example.test>\r\nTo: gia@gmail.test\r\nSubject: Lunch\r\nMessage-ID: <lunch@example.test>\r\n\r\nNoon?\r\n",
            listOf("gia@gmail.test"),
        )
        window.decorView.let(::editTexts).first { it.hint == "Gmail address" }.setText("gia@gmail.test")
        tapText("Connect Gmail")
        waitFor { current!!.googleSignIn?.phase == GoogleMailAuthorizationStatus.CONSENT }
        // Robolectric records started activities instead of running them, so the recorded consent
        // intent is answered directly.
        val consent = shadowOf(application).nextStartedActivity
        val answer = GoogleSignInStandIn.answerConsent(consent, allow)
        // Feeds the answer back under the request code of the last IntentSender launch, with
        // RESULT_OK for consent and RESULT_CANCELED for refusal.
        shadowOf(this).internalCallDispatchActivityResult(
            null, shadowOf(this).lastIntentSenderRequest.requestCode, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, answer,
        )
        // The flow is over once the sign-in state is cleared and nothing is busy, whichever way
        // consent went.
        waitFor { current!!.googleSignIn == null && !current!!.busy }
    }

    private fun editTexts(view: android.view.View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun gmailAccountIsConnectedAfterConsentAndItsInboxRead() {
        val activity = connectGmail(allow = true)
        assertEquals("Connected gia@gmail.test. Its inbox is on this device.", activity.current!!.notice)
        assertTrue(texts(activity.window.decorView).contains("Verified on this device"))
        activity.waitFor { current!!.mailRows.isNotEmpty() }
        val row = activity.current!!.mailRows.single()
        assertEquals("Lunch", row.subject)
        // The row key is a JSON object with exactly these three keys, and the notification target
        // parser accepts it.
        assertEquals(setOf("account", "provider", "message_id"), JSONObject(row.key).keys().asSequence().toSet())
        assertNotNull(MailNotificationTarget.parse(row.key))
    }

    @Test
    fun refusedConsentKeepsTheAccountAndSaysSo() {
        val activity = connectGmail(allow = false)
        assertTrue(activity.current!!.notice, activity.current!!.notice.startsWith("Google sign-in for gia@gmail.test was cancelled."))
        assertTrue(texts(activity.window.decorView).contains("Sign in with Google"))
        assertTrue(activity.current!!.mailRows.isEmpty())
    }

    @Test
    fun sentAndArchiveFoldersAreChosenAmongTheServersFolders() {
        val ann = mailFromOutside(RuntimeEnvironment.getApplication(), "Hello")
        val activity = section("accounts")
        activity.tapText("Folders of ann@example.test")
        activity.waitFor { current!!.folderChoice != null && !current!!.busy }
        assertTrue(texts(activity.window.decorView).contains("Sent copies go to Sent (verified)."))
        // Picker positions follow this list: None first, then the server's folders in
        // MailServers.imapFolders order, so indexOf gives the item to click. For example, with
        // Archive third among the server folders, its position would be 3.
        val names = listOf("None") + MailServers.imapFolders
        activity.pick("Archive folder: None", names.indexOf("Archive"))
        activity.waitFor { !current!!.busy }
        // Choosing None for Sent clears it, and the vault then stores a null sent folder.
        activity.pick("Sent folder: Sent", names.indexOf("None"))
        activity.waitFor { !current!!.busy }
        shadowOf(Looper.getMainLooper()).idle()
        // After the dialog closes, focus is expected back on the Sent row.
        assertTrue(activity.tagged("sent-route")!!.isFocused)
        val folders = onWorker { AccountVault(activity).load() }.accounts.single { it.id == ann.id }.config.folders
        assertEquals("Archive", folders.archive)
        assertNull(folders.sent)
        assertTrue(texts(activity.window.decorView).contains("No verified Sent folder (none)."))
    }

    @Test
    fun removedAccountTakesItsMailAndReplyTicketsAlong() {
        val context = RuntimeEnvironment.getApplication()
        val ann = seedInbox(context, "Hello")
        val keys = MailDatabaseKey(context)
        // Reads the first inbox header's key straight from the native core, then issues a reply
        // ticket for it, so the removal has both mail and a ticket to take away.
        val key = onWorker { NativeMailCore.open(keys.directory, keys.loadOrCreate()).use { it.inbox(null, "all", "all", null) } }
            .getJSONArray("headers").getJSONObject(0).getJSONObject("key").toString()
        val ticket = onWorker { NotificationReplyStore(context).issueForNotification(ann, key) }
        val activity = section("accounts")
        activity.tapText("Remove ann@example.test")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.waitFor { current!!.notice.startsWith("Removed") }
        val workspace = onWorker { AccountVault(context).load() }
        // Nothing may be left queued in pendingRemovals once the notice says Removed.
        assertTrue(workspace.accounts.isEmpty() && workspace.pendingRemovals.isEmpty())
        assertNull(onWorker { NotificationReplyStore(context).get(ticket.id) })
        activity.waitFor { current!!.mailRows.isEmpty() && current!!.mailReady }
    }

    @Test
    fun cacheQuotaIsChosenAndGmailCacheStatusShown() {
        val activity = connectGmail(allow = true)
        activity.click("settings-back")
        activity.click("settings-privacy")
        activity.waitFor { current!!.cacheSettings != null }
        assertTrue(texts(activity.window.decorView).contains("Gmail cache of gia@gmail.test: up to date"))
        activity.pick("Offline cache quota: 256 MiB", 3)
        // 1L shl 30 is 1,073,741,824 bytes, which the screen must show as 1 GiB.
        activity.waitFor { current!!.cacheSettings!!.quota == 1L shl 30 }
        assertTrue(texts(activity.window.decorView).contains("Offline cache quota: 1 GiB"))
    }
}
