/*
 * Exercises the composer's rich content under Robolectric: inline images, links, and a reply to a
 * message the local store has dropped. Each test opens the composer through composing() and drives
 * the real views by tag or visible text. It then polls MainActivity.until until current and its
 * draft reach the expected values. Images arrive through the compose-actions dialog and a faked
 * activity result carrying a file URI. Links go through the Format menu and its address dialog.
 * setUp points MailServers.folder at a per-test temporary folder and tearDown clears it, so server
 * mailboxes start empty in each test.
 */
package app.garrania.android

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import app.garrania.host.MailServers
import app.garrania.host.Mime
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ComposePartsTest {
    /**
     * Gives each test its own directory tree, deleted afterwards; both the server folder and the
     * picked image files are created under it.
     */
    @get:Rule val folder = TemporaryFolder()
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Thirty-two bytes: eight fixed leading bytes followed by 24 zeros. The tests expect the
     * composer to accept this content as an image and the delivered part to be typed image/png,
     * while a plain-text file is refused.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + ByteArray(24)

    @Before
    fun setUp() {
        freshDevice()
        MailServers.folder = folder.newFolder("servers")
        // Keeps the send undo window at one second, so a queued message becomes due well inside
        // the 15-second deadline of until; tearDown clears it so no later test inherits it.
        System.setProperty("garrania.host.undo_ms", "1000")
    }

    @After
    fun tearDown() {
        MailServers.folder = null
        System.clearProperty("garrania.host.undo_ms")
    }

    private fun MainActivity.field(tag: String): EditText = window.decorView.findViewWithTag(tag)

    private fun MainActivity.type(tag: String, value: String) {
        // Focus and caret are set along with the text so that a later image or link without an
        // explicit selection lands at the end of the typed value; idling the main looper lets work
        // posted by the change run before the test goes on.
        field(tag).apply { requestFocus(); setText(value); setSelection(value.length) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun composing(): ActivityController<MainActivity> {
        mailFromOutside(context, "Hello")
        return startApp().also { controller ->
            controller.get().until("the store opens") { current?.ready == true }
            controller.get().tapText("Compose new message")
            controller.get().until("the composer opens") { current?.draft != null }
        }
    }

    private fun MainActivity.insertImage(file: File) {
        tapText("More compose actions")
        // clickOnItem picks by position, so index 3 relies on the order of the compose-actions
        // list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        // No real picker runs: the started intent is taken from the shadow and answered with
        // RESULT_OK and a file URI, which the activity receives as if a person had chosen the
        // file.
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Taps Format, selects [selection] in the body, taps Link and answers the dialog with [address]. */
    private fun MainActivity.link(address: String, selection: IntRange? = null) {
        tapText("Format")
        // setSelection takes the range ends as start and end offsets, so 4..14 on "See the agenda"
        // selects offsets 4 to 13, the text "the agenda".
        selection?.let { field("composer-body").setSelection(it.first, it.last) }
        tapText("Link")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Walks the dialog's view tree depth first and returns the first EditText it meets; the !!
        // below fails the test if the dialog has none.
        fun find(view: android.view.View): EditText? = when (view) {
            is EditText -> view
            is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(dialog.window!!.decorView)!!.setText(address)
        // Confirms through the positive button, then idles the looper so the link reaches the
        // draft before the caller reads it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun inlineImageGoesIntoTheBodyAndArrivesAsACidPart() {
        val controller = composing()
        val activity = controller.get()
        activity.type("composer-to", "bob@example.test")
        activity.type("composer-subject", "Map")
        activity.type("composer-body", "Here: ")
        activity.insertImage(folder.newFile("map.png").apply { writeBytes(png) })
        // The image is added asynchronously, so the test waits for an inline attachment before
        // reading its id.
        activity.until("the image is in the body") { current?.draft?.attachments?.any { it.inline } == true }
        // single() also checks that inserting the image produced exactly one attachment.
        val id = activity.current!!.draft!!.attachments.single().id
        assertTrue(activity.current!!.draft!!.html!!.contains("<img src=\"cid:$id\""))
        assertTrue(activity.field("composer-body").text.toString().contains('\uFFFC'))
        activity.tapText("Send")
        activity.until("the message is queued") { current?.sendNotice != null }
        // runOutboxJob stops the activity and runs the scheduled job, so delivery here goes
        // through the background path.
        runOutboxJob(controller)
        val arrived = MailServers.mailbox("bob@example.test") { box -> Mime.parse(box.folder("INBOX")!!.messages.single().raw) }
        assertTrue(arrived.html()!!.contains("cid:$id"))
        // The HTML refers to cid:id, and the matching part is found by its Content-ID header,
        // which wraps the same id in angle brackets.
        val part = arrived.leaves().single { it.header("Content-ID") == "<$id>" }
        assertEquals("image/png", part.type)
        assertTrue(part.inline)
    }

    @Test
    fun plainTextOfABodyWithAnInlineImageHasNoPlaceholder() {
        val activity = composing().get()
        activity.type("composer-body", "See plan")
        // Caret after "See" (offset 3), so the image goes into the middle of "See plan".
        activity.field("composer-body").setSelection(3)
        activity.insertImage(folder.newFile("plan.png").apply { writeBytes(png) })
        activity.until("the image is in the body") { current?.draft?.attachments?.any { it.inline } == true }
        // The stored plain body must equal the typed text, with no object replacement character
        // left where the image sits.
        val saved = onWorker { activity.model.reminderSession()!!.loadDraft(activity.current!!.draft!!.account)!! }
        assertEquals("See plan", saved.getJSONObject("draft").getString("body"))
        // Appending after the image checks the live draft body as well: "See", the image, " plan"
        // and "!" must read back as "See plan!".
        activity.field("composer-body").text.append("!")
        assertEquals("See plan!", activity.current!!.draft!!.body)
    }

    @Test
    fun linkAddedInTheBodyIsSavedAsAnAnchor() {
        val activity = composing().get()
        activity.type("composer-body", "See the agenda")
        activity.link("https://example.test/agenda", 4..14)
        // The anchor text is the selected range, and the rel attribute "noreferrer noopener" is
        // expected on the added link.
        val anchor = "<a href=\"https://example.test/agenda\" rel=\"noreferrer noopener\">the agenda</a>"
        assertTrue(activity.current!!.draft!!.html!!.contains(anchor))
        // Waiting for dirty to clear as well as the status text makes sure the stored draft
        // already holds the link before it is read back.
        activity.until("the draft is saved") { current?.draft?.dirty == false && current?.draft?.saveStatus == "Saved on this device." }
        val saved = onWorker { activity.model.reminderSession()!!.loadDraft(activity.current!!.draft!!.account)!! }
        assertTrue(saved.getJSONObject("draft").getString("html").contains(anchor))
    }

    @Test
    fun replyToAMessageTheStoreNoLongerHoldsRestoresItFromTheServer() {
        val ann = seedInbox(context, "Question")
        val activity = startApp().get()
        activity.until("the inbox shows the message") { current?.mailRows?.isNotEmpty() == true }
        activity.model.openMessage(activity.current!!.mailRows.single().key)
        activity.until("the message opens") { current?.reader != null }
        onWorker {
            // Registering other servers for the account drops its saved mail; the reader stays open.
            val session = activity.model.reminderSession()!!
            session.register(imapAccount(ann.id, "zed@example.test"))
            session.register(ann)
        }
        // Reply is tapped only after the worker block has returned, so the recipient and "Re:
        // Question" must be rebuilt from the server copy of the seeded message.
        activity.tapText("Reply")
        activity.until("the reply opens") { current?.draft != null }
        assertEquals("Bob <bob@example.test>", activity.current!!.draft!!.to)
        assertEquals("Re: Question", activity.current!!.draft!!.subject)
    }

    @Test
    fun aFileThatIsNoImageIsNotTakenInline() {
        val activity = composing().get()
        activity.insertImage(folder.newFile("notes.txt").apply { writeText("Agenda") })
        // A text file fed through the image path must be refused with the ANDROID-CORE-INPUT code
        // and leave no attachment behind.
        activity.until("the refusal is told") { current?.draft?.saveStatus == "The image was not added (ANDROID-CORE-INPUT)." }
        assertTrue(activity.current!!.draft!!.attachments.isEmpty())
    }

    @Test
    fun onlyWebAndMailtoAddressesAreLinked() {
        val activity = composing().get()
        activity.type("composer-body", "Run this")
        // No selection is passed, so the link is tried at the caret; the scheme is outside http,
        // https and mailto, so html must stay null and the body unchanged.
        activity.link("javascript:alert(1)")
        assertEquals("The link was not added: only http, https and mailto addresses can be linked.", activity.current!!.draft!!.saveStatus)
        assertEquals(null, activity.current!!.draft!!.html)
        assertEquals("Run this", activity.field("composer-body").text.toString())
    }
}
