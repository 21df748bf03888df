/*
 * Checks what happens to a Gmail message's attachments when the app has saved only its headers,
 * and that an opened .eml can be printed. device() points MailServers at a new folder, grants the
 * mail scopes and registers HostDocumentsProvider. It also empties FileProvider's static root
 * cache and the static list of print jobs, so nothing carries over from an earlier test. gmail()
 * delivers a message with a PDF and a calendar invitation, saves it and opens its attachment list.
 * The tests then act on the first attachment, catch the activities it starts with started(), and
 * read the bytes back through the content resolver.
 */
package app.garrania.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import app.garrania.host.GoogleSignInStandIn
import app.garrania.host.HostDocumentsProvider
import app.garrania.host.MailServers
import app.garrania.host.ShadowGoogleApiAvailability
import app.garrania.host.ShadowIdentity
import app.garrania.host.ShadowPrintSpooler
import app.garrania.host.ShadowRenderingWebView
import androidx.core.content.FileProvider
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.util.ReflectionHelpers

/** Gmail attachments opened, saved and shown as an invitation, and an .eml printed. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class, ShadowIdentity::class, ShadowRenderingWebView::class, ShadowPrintSpooler::class])
class GmailFilesTest {
    @get:Rule val files = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private val gia = "gia@gmail.test"
    /**
     * A tiny PDF that is base64-encoded into the message and later compared byte for byte with
     * what the app hands out.
     */
    private val pdf = "%PDF-1.4\n% plans\n%%EOF\n".toByteArray()
    /**
     * One calendar request holding one event. Its SUMMARY, "Design review", is the text the
     * invitation test waits for, and every line ends in CRLF.
     */
    private val invite = "BEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:review-1\r\nSUMMARY:Design review\r\n" +
        "DTSTART:20261218T090000Z\r\nDTEND:20261218T100000Z\r\nORGANIZER:mailto:bob@example.test\r\nATTENDEE:mailto:$gia\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"

    @Before
    fun device() {
        freshDevice()
        MailServers.folder = files.newFolder("servers")
        GoogleSignInStandIn.install()
        GoogleSignInStandIn.grant(gia, GoogleAccessPurpose.MAIL.scopes)
        Robolectric.setupContentProvider(HostDocumentsProvider::class.java, HostDocumentsProvider.AUTHORITY)
        // FileProvider caches each authority's roots statically; clearing the cache makes them
        // resolve against this test's folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // The print test checks the whole job list, so it must hold only that test's job.
        ShadowPrintSpooler.jobs.clear()
    }

    @After
    fun noServers() {
        MailServers.folder = null
    }

    /** Gia's Gmail account with "Plans" saved (headers only): a PDF and an invitation attached on the server. */
    private fun gmail(): MainActivity {
        // The multipart body has a text part, a base64 PDF and a calendar part with no transfer
        // encoding. The invitation ends in CRLF, so the closing boundary starts on its own line.
        MailServers.deliver(
            "From: Bob <bob@example.test>\r\nTo: $gia\r\nSubject: Plans\r\nDate: Mon, 14 Dec 2026 09:00:00 +0000\r\nMIME-Version: 1.0\r\n" +
                "Content-Type: multipart/mixed; boundary=\"mix\"\r\n\r\n--mix\r\nContent-Type: text/plain\r\n\r\nSee attached.\r\n" +
                "--mix\r\nContent-Type: application/pdf; name=\"plans.pdf\"\r\nContent-Disposition: attachment; filename=\"plans.pdf\"\r\n" +
                "Content-Transfer-Encoding: base64\r\n\r\n${Base64.getEncoder().encodeToString(pdf)}\r\n" +
                "--mix\r\nContent-Type: text/calendar; method=REQUEST\r\nContent-Disposition: attachment; filename=\"invite.ics\"\r\n\r\n$invite--mix--\r\n",
            listOf(gia),
        )
        val inbox = MailServers.mailbox(gia) { box -> box.folder("INBOX")!! }
        // The message is saved with the INBOX label only, so the app has its headers but no
        // attachment bytes yet.
        saveGmail(app, gia, inbox, inbox.messages.map { it to listOf("INBOX") })
        return startApp().get().apply {
            awaitUntil("saved mail") { current?.mailRows?.size == 1 }
            openRow("Plans")
            tapText("Show attachments")
            // The label counts both the PDF and the invitation.
            awaitUntil("attachments listed") { shows("Attachments (2)") }
        }
    }

    /**
     * The reader's Gmail attachment list; the !! throws when the reader or its list is missing.
     */
    private fun MainActivity.files() = current!!.reader!!.gmailInventory!!.files

    /**
     * Idles the main looper before each check and polls every 20 ms. It returns the first started
     * activity, consuming it, or fails after 10 s.
     */
    private fun started(what: String): Intent {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            assertTrue(what, System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun gmailAttachmentOpensInAnotherAppAndShowsItsInvitation() {
        val activity = gmail()
        // The attachments keep the order of their parts, and none is saved before it is opened.
        assertEquals(listOf("plans.pdf", "invite.ics"), activity.files().map { it.name })
        assertFalse(activity.files().any { it.cached })
        // The first "Open in another app" control belongs to the PDF, as the type check below
        // confirms.
        activity.tapText("Open in another app")
        val opened = started("nothing opened")
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/pdf", opened.type)
        assertArrayEquals(pdf, app.contentResolver.openInputStream(opened.data!!)!!.use { it.readBytes() })
        // Opening also saves the file, so the label gains "· Saved" with the size from pdf.size.
        activity.awaitUntil("saved after opening") { files().first().cached && shows("plans.pdf · ${pdf.size} B · Saved") }
        activity.tapText("View invitation")
        activity.awaitUntil("invitation shown") { shows("Design review") }
    }

    @Test
    fun saveAsWritesTheAttachmentToTheChosenDocument() {
        val activity = gmail()
        activity.tapText("Save as")
        val create = started("no save picker")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        // The picker suggests the attachment's own file name.
        assertEquals("plans.pdf", create.getStringExtra(Intent.EXTRA_TITLE))
        val target = files.newFile("chosen.pdf")
        // Answers the save picker with a URI for a file this test can read back.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(HostDocumentsProvider.uri(target)))
        activity.awaitUntil("saved") { shows("Saved plans.pdf.") }
        assertArrayEquals(pdf, target.readBytes())
    }

    @Test
    fun wifiOnlyKeepsAGmailDownloadWaitingOffWifi() {
        AttachmentNetworkPolicy(app).configure(true)
        val activity = gmail()
        activity.tapText("Open in another app")
        // With Wi-Fi only on, the download waits. Nothing is saved and no activity is started.
        activity.awaitUntil("waiting") { shows(AttachmentNetworkPolicy.WAITING) }
        assertFalse(activity.files().first().cached)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun anEmlPrintsThroughAndroidsPrintManager() {
        val eml = files.newFile("news.eml").apply {
            writeText("From: Carol <carol@example.test>\r\nSubject: News: Q3\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n<p>Big <b>news</b></p>\r\n")
        }
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(HostDocumentsProvider.uri(eml), "message/rfc822")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Opens the message file the way another app would, with read access granted.
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val deadline = System.currentTimeMillis() + 10_000
        // Matches only an enabled Print button, so the loop below waits until printing is ready,
        // not just shown.
        fun find(view: android.view.View): Button? = when (view) {
            is Button -> view.takeIf { it.text.toString() == "Print" && it.isEnabled }
            is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // Looks only in the most recent dialog, and only while it is showing.
        fun print(): Button? = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.window?.decorView?.let(::find)
        while (print() == null) {
            assertTrue("Print stays disabled", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(print()!!.performClick())
        // The print dialog starts, and exactly one job is recorded.
        assertEquals(ShadowPrintSpooler.PRINT_DIALOG, started("no print dialog").action)
        // The job name comes from the subject with the colon replaced: "News: Q3" becomes "News_
        // Q3".
        assertEquals(listOf("News_ Q3"), ShadowPrintSpooler.jobs.map { it.name })
        assertFalse("Could not open the print dialog." in texts(ShadowAlertDialog.getLatestDialog().window!!.decorView))
        val output = files.newFile("news.pdf")
        assertEquals(1, ShadowPrintSpooler.printTo(output))
        // Tj is PDF's text-showing operator, so the HTML tags were dropped before "Big news" was
        // written.
        assertTrue(String(output.readBytes(), Charsets.US_ASCII).let { it.startsWith("%PDF") && "(Big news) Tj" in it })
        // After the job, the Print button is enabled again.
        assertTrue("Print is offered again", print() != null)
    }
}
