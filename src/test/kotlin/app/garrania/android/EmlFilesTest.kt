/*
 * Drives the app under Robolectric the way another app or the document picker hands it a message
 * file, then checks what the user sees. Each test writes an .eml into a temporary folder and
 * exposes it as a content URI through HostDocumentsProvider. It then starts MainActivity with a
 * VIEW intent or a picker result. The activity finishes its work later, so the helpers keep idling
 * the main looper and polling for a matching dialog, label or started activity, and fail once a
 * deadline passes. The attachment tests follow the decoded bytes out through a content URI and
 * compare them with the PDF bytes that were base64-encoded into the message.
 */
package app.garrania.android

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import app.garrania.host.HostDocumentsProvider
import app.garrania.host.MailServers
import java.io.File
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import androidx.core.content.FileProvider

@RunWith(RobolectricTestRunner::class)
class EmlFilesTest {
    /**
     * Gives each test a new folder that is deleted afterwards; every message file, server folder
     * and picked file in this class lives here.
     */
    @get:Rule
    val files = TemporaryFolder()

    @Before
    fun device() {
        freshDevice()
        // Registers the provider so that the URIs from HostDocumentsProvider.uri(file), used by
        // view() and by the picker result, resolve through the content resolver.
        Robolectric.setupContentProvider(HostDocumentsProvider::class.java, HostDocumentsProvider.AUTHORITY)
        // FileProvider keeps each authority's roots in a static cache; each test has its own cache folder.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /**
     * A tiny PDF. The same array is base64-encoded into report() and later compared with what
     * comes back through the attachment URI, so any decoding or copying error shows up as a byte
     * mismatch.
     */
    private val pdf = "%PDF-1.4\n% quarter\n%%EOF\n".toByteArray()

    /**
     * Message lines must end in CRLF, and the literals here use LF only, so every LF is widened:
     * "Subject: News\n\n" is written as "Subject: News\r\n\r\n".
     */
    private fun eml(name: String, body: String): File = files.newFile(name).apply { writeText(body.replace("\n", "\r\n")) }

    /**
     * A multipart/mixed message holding a plain-text part and one base64 PDF attachment named
     * report.pdf. trimIndent moves the headers to column 0, and the blank line after them
     * separates the headers from the body. The basic Base64 encoder adds no line breaks, so the
     * attachment is one body line.
     */
    private fun report() = eml(
        "report.eml",
        """
        From: Carol <carol@example.test>
        To: Ann <ann@example.test>
        Subject: Quarter report
        Date: Mon, 14 Dec 2026 10:00:00 +0000
        MIME-Version: 1.0
        Content-Type: multipart/mixed; boundary="mix"

        --mix
        Content-Type: text/plain; charset=UTF-8

        The report is attached.
        --mix
        Content-Type: application/pdf; name="report.pdf"
        Content-Disposition: attachment; filename="report.pdf"
        Content-Transfer-Encoding: base64

        ${java.util.Base64.getEncoder().encodeToString(pdf)}
        --mix--
        """.trimIndent(),
    )

    /** Another app opens [file] with this app, as Android's VIEW intent does. */
    private fun view(file: File): MainActivity {
        // The data and type match a message file opened from another app, and the read-grant flag
        // lets the activity open the host provider URI.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(HostDocumentsProvider.uri(file), "message/rfc822")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // setup() runs create, start and resume. The message is shown afterwards, so callers must
        // wait for the dialog.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Each turn runs the work posted to the main looper and then checks the most recent dialog.
     * Only that dialog is examined, so a dialog covered by a later one is never matched. Between
     * tries it sleeps 20 ms so other threads can progress, and after 10 s the assertion fails with
     * the message in [what].
     */
    private fun awaitDialog(what: String, done: (AlertDialog) -> Boolean): AlertDialog {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && done(it) }?.let { return it }
            assertTrue(what, System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /**
     * Walks the dialog's view tree depth-first for the first Button whose text equals [text]
     * exactly. A missing button throws on the !!, and a button without a click listener fails the
     * assertion.
     */
    private fun AlertDialog.tap(text: String) {
        fun find(view: android.view.View): Button? = when (view) {
            is Button -> view.takeIf { it.text.toString() == text }
            is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        assertTrue(text, find(window!!.decorView)!!.performClick())
        // Runs whatever the click posted, so the caller sees the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The dialog's message text, or null when it has none; the problem tests compare it with
     * EmlOpenProblem messages.
     */
    private fun message(dialog: AlertDialog) = shadowOf(dialog).message?.toString()

    @Test
    fun viewedEmlOpensInTheReader() {
        view(report())
        // The dialog title is the message's Subject header.
        val reader = awaitDialog("the reader did not open") { shadowOf(it).title == "Quarter report" }
        // The visible texts are joined with newlines, so the From and To lines must be one text
        // with a line break or two texts in that order.
        val shown = texts(reader.window!!.decorView).joinToString("\n")
        assertTrue(shown, "From: Carol <carol@example.test>\nTo: Ann <ann@example.test>" in shown)
        assertTrue(shown, "The report is attached." in shown)
    }

    @Test
    fun emlAttachmentOpensThroughTheChooser() {
        view(report())
        // The button label counts the attachments; one PDF gives "Attachments (1)".
        awaitDialog("the reader did not open") { shadowOf(it).title == "Quarter report" }.tap("Attachments (1)")
        val list = awaitDialog("no attachment list") { shadowOf(it).title == "Attachments" }.listView
        // Position 0 is the only attachment, report.pdf.
        list.performItemClick(list, 0, 0)
        val app = RuntimeEnvironment.getApplication()
        val deadline = System.currentTimeMillis() + 10_000
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so each started activity is read only
        // once.
        while (started == null) {
            assertTrue("no chooser", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(app).nextStartedActivity
        }
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        val target = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", target.type)
        // The target URI belongs to the app's attachments authority, not the host provider, so the
        // PDF was copied out of the message before it was offered.
        assertEquals("app.garrania.android.attachments", target.data!!.authority)
        assertArrayEquals(pdf, app.contentResolver.openInputStream(target.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun formattedEmlSwitchesToPlainText() {
        // An HTML-only message, so the reader starts formatted and offers a plain-text view.
        view(eml(
            "news.eml",
            "From: Carol <carol@example.test>\nSubject: News\nContent-Type: text/html; charset=UTF-8\n\n<p>Big <b>news</b></p>\n",
        ))
        val reader = awaitDialog("the reader did not open") { shadowOf(it).title == "News" }
        reader.tap("Read as text")
        val shown = texts(reader.window!!.decorView)
        // After the switch, the toggle reads "Show formatting", and tags are dropped so "Big
        // <b>news</b>" reads "Big news". endsWith allows text in front of it.
        assertTrue(shown.toString(), "Show formatting" in shown && shown.any { it.endsWith("Big news") })
    }

    @Test
    fun damagedOrEmptyFilesGetTheirProblem() {
        // A non-empty file that is not text must report UNREADABLE.
        view(files.newFile("damaged.eml").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 0, 1)) })
        awaitDialog("no problem shown") { message(it) == EmlOpenProblem.UNREADABLE.message }
        // A zero-length file must report EMPTY instead. This second activity's dialog becomes the
        // latest one, so awaitDialog does not match the first problem again.
        view(files.newFile("empty.eml"))
        awaitDialog("no problem shown") { message(it) == EmlOpenProblem.EMPTY.message }
    }

    @Test
    fun receivedImapAttachmentDownloadsWhenOpenedThenOpensFromTheStore() {
        MailServers.folder = files.newFolder("servers")
        val app = RuntimeEnvironment.getApplication()
        // The replace adds a Message-ID header right after the To header. The recipient address is
        // replaced with itself, a closing bracket, CRLF and the start of the new header, and the
        // To line's own closing bracket then ends the Message-ID.
        onWorker { MailServers.deliver(report().readText().replace("ann@example.test", "ann@example.test>\r\nMessage-ID: <r@example.test"), listOf("ann@example.test")) }
        seedInbox(app, "Hello")
        val activity = startApp().get()
        // Polls for up to 20 s. It checks before it idles, so a condition that is already true
        // returns at once.
        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 20_000
            while (!done()) {
                assertTrue(what, System.currentTimeMillis() < deadline)
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        until("no mail") { activity.current?.mailRows?.any { it.subject == "Quarter report" } == true }
        // Opens the message through the model by its row key instead of tapping the row.
        activity.model.openMessage(activity.current!!.mailRows.first { it.subject == "Quarter report" }.key)
        until("no reader") { activity.current?.reader != null }
        until("no attachments") { "Attachments (1)" in texts(activity.window.decorView) }
        activity.tapText("Load body")
        // Waits for the reader to report the body as available offline before the attachment is
        // opened.
        until("no body") { activity.current?.reader?.offline == true }
        // With the Wi-Fi-only policy on, opening the attachment must not download it and must show
        // the WAITING notice.
        AttachmentNetworkPolicy(app).configure(true)
        // The label carries the attachment's size in bytes, taken from pdf.size.
        activity.tapText("Open report.pdf · ${pdf.size} B")
        until("no Wi-Fi notice") { AttachmentNetworkPolicy.WAITING in texts(activity.window.decorView) }
        // With the policy off, the next tap downloads the attachment and opens it.
        AttachmentNetworkPolicy(app).configure(false)
        // Taps [label], waits for the started activity, checks that it is a VIEW of a PDF, and
        // returns the bytes read from its URI.
        fun opened(label: String): ByteArray {
            activity.tapText(label)
            var started: Intent? = null
            until("nothing opened") { shadowOf(app).nextStartedActivity?.also { started = it } != null }
            assertEquals(Intent.ACTION_VIEW, started!!.action)
            assertEquals("application/pdf", started!!.type)
            return app.contentResolver.openInputStream(started!!.data!!)!!.use { it.readBytes() }
        }
        assertArrayEquals(pdf, opened("Open report.pdf · ${pdf.size} B"))
        // After the download, the label gains "· Saved".
        until("not saved") { "Open report.pdf · ${pdf.size} B · Saved" in texts(activity.window.decorView) }
        // The server's INBOX is emptied, so the next open can only succeed from the attachment
        // already saved in the store.
        MailServers.mailbox("ann@example.test") { it.folder("INBOX")!!.messages.clear() }
        assertArrayEquals(pdf, opened("Open report.pdf · ${pdf.size} B · Saved"))
        MailServers.folder = null
    }

    @Test
    fun pickerOpensOnlyEmailFiles() {
        val activity = startApp().get()
        activity.tapText("More mail options")
        ShadowAlertDialog.getLatestAlertDialog().let { dialog ->
            dialog.listView.performItemClick(dialog.listView, 3, 3)
        }
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // The text looks like a header and a body, so this case checks that the file is refused as
        // the wrong type and not parsed as a message.
        val notes = files.newFile("notes.txt").apply { writeText("From: Carol\n\nHello\n") }
        // Delivers the picker's result as if the user chose notes.txt.
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(HostDocumentsProvider.uri(notes)))
        awaitDialog("no problem shown") { message(it) == EmlOpenProblem.WRONG_TYPE.message }
    }
}
