/*
 * Covers the composer's main flows under Robolectric: drafts, sending through the outbox, undo and
 * cancel, failures, sent history, attachments, contacts, recipient checks, templates and
 * signatures. Tests start from a vault holding Ann's account or a seeded inbox, drive the views by
 * tag, hint or visible text, and poll with until. Delivery happens in the open app once the undo
 * window ends, or through runOutboxJob, which stops the activity and drives the scheduled
 * JobService by hand. Results are checked in the file-backed mailboxes under MailServers.folder.
 * The internal helpers until and runOutboxJob are also used by ComposePartsTest.
 */
package app.garrania.android

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.provider.ContactsContract
import android.widget.EditText
import app.garrania.host.HostContactsProvider
import app.garrania.host.MailServers
import app.garrania.transfer.Account
import app.garrania.transfer.InlineImage
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.Signature
import app.garrania.transfer.SignatureDefaults
import app.garrania.transfer.Workspace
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowJobService
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    @get:Rule val folder = TemporaryFolder()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        freshDevice()
        MailServers.folder = folder.newFolder("servers")
        // One-second undo window, so queued mail in the open app becomes due well inside the
        // 15-second deadline of until.
        System.setProperty("garrania.host.undo_ms", "1000")
    }

    @After
    fun tearDown() {
        MailServers.folder = null
        System.clearProperty("garrania.host.undo_ms")
        // Only one test sets send_ms, and it clears it itself; clearing it here as well keeps a
        // failure in that test from leaking the value into later tests.
        System.clearProperty("garrania.host.send_ms")
    }

    /**
     * Saves one IMAP account with a new random id and its password through AccountVault on the
     * worker, then loads it back, so the returned account is the one the app will read.
     */
    private fun ann(): LocalAccount = onWorker {
        val vault = AccountVault(context)
        val id = UUID.randomUUID().toString()
        vault.save(Workspace(accounts = listOf(imapAccount(id, "ann@example.test"))).withImapPassword(id, "ann-secret-1"))
        vault.load().accounts.single()
    }

    private fun MainActivity.screen() = texts(window.decorView)

    private fun MainActivity.type(hint: String, value: String) {
        // Maps a visible label to a view tag: "Message" is tagged composer-body, the other labels
        // are lowercased, so "To" becomes composer-to and "Subject" composer-subject. No focus or
        // caret is set here.
        window.decorView.findViewWithTag<EditText>(if (hint == "Message") "composer-body" else "composer-${hint.lowercase()}").setText(value)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the app with Ann's mailbox and opens the composer on it. */
    private fun composing(): ActivityController<MainActivity> {
        // The returned account is unused; the call only fills the vault before startApp.
        ann()
        return startApp().also { controller ->
            controller.get().until("the store opens") { current?.ready == true }
            controller.get().tapText("Compose new message")
            controller.get().until("the composer opens") { current?.draft != null }
        }
    }

    /** Types into the field whose hint is [hint], wherever it is on the screen. */
    private fun MainActivity.fill(hint: String, value: String) {
        // Depth-first search by hint text; the first EditText whose hint equals [hint] wins, and a
        // missing field fails at the !! below.
        fun find(view: View): EditText? = when {
            view is EditText && view.hint?.toString() == hint -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(window.decorView)!!.setText(value)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.write(to: String, subject: String, body: String) {
        type("To", to)
        type("Subject", subject)
        type("Message", body)
    }

    private fun MainActivity.send() {
        tapText("Send")
        // Returns once sendNotice is set, which means the message is queued, not yet delivered.
        until("the message is queued") { current?.sendNotice != null }
    }

    /**
     * Plain substring search in the raw message, so "Subject: Lunch" matches the header line; the
     * !! fails the test if the server has no such folder.
     */
    private fun serverHas(address: String, folder: String, text: String) =
        MailServers.mailbox(address) { box -> box.folder(folder)!!.messages.any { text in it.raw } }

    /**
     * Positions as the tests use them: 0 opens Mail tools with saved drafts and templates, 1 the
     * outbox, 2 the mail sent from this device; clickOnItem picks by position.
     */
    private fun MainActivity.openMailOption(index: Int) {
        tapText("More mail options")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun composerSavesTheDraftAndReopensIt() {
        val activity = composing().get()
        activity.write("Bob <bob@example.test>", "Plans", "See you at noon.")
        // Waiting for dirty to be false as well as for the status text makes sure the typed values
        // themselves are stored before the composer is left.
        activity.until("the draft is saved") { current?.draft?.saveStatus == "Saved on this device." && current?.draft?.dirty == false }
        activity.tapText("Back to inbox")
        activity.until("the composer closes") { current?.draft == null }
        activity.tapText("Compose new message")
        activity.until("the saved draft opens") { current?.draft?.subject == "Plans" }
        assertTrue(activity.screen().containsAll(listOf("Bob <bob@example.test>", "See you at noon.")))
    }

    @Test
    fun sentMessageLeavesInTheBackgroundAndArrivesWithItsSentCopy() {
        val controller = composing()
        controller.get().write("bob@example.test", "Lunch", "Noon works.")
        controller.get().send()
        // Checked before runOutboxJob, while the message is only queued.
        assertTrue(controller.get().screen().contains("Sending… The message leaves after a short wait."))
        runOutboxJob(controller)
        assertTrue(serverHas("bob@example.test", "INBOX", "Subject: Lunch"))
        assertTrue(serverHas("ann@example.test", "Sent", "Subject: Lunch"))
        // In the outbox, the row status and the summary of the last background run show that the
        // job reported one message sent.
        controller.get().openMailOption(1)
        controller.get().until("the outbox lists the row") { current!!.outbox.isNotEmpty() }
        assertTrue(controller.get().screen().contains("Server accepted · Sent copy recorded"))
        assertTrue(controller.get().screen().any { it.startsWith("Last background send") && it.contains("1 sent") })
    }

    @Test
    fun messageSentWhileTheAppStaysOpenLeavesAfterItsUndoWindow() {
        val activity = composing().get()
        activity.write("bob@example.test", "Open", "Still here.")
        activity.send()
        // The undo control is present right after queuing. The app then stays open, so the copy in
        // Sent must come from the app itself once the one-second window ends.
        assertTrue(activity.tagged("inbox-send-undo") != null)
        activity.until("the app sends it and files its copy") { serverHas("ann@example.test", "Sent", "Subject: Open") }
        assertTrue(serverHas("bob@example.test", "INBOX", "Subject: Open"))
    }

    @Test
    fun newMessageKeepsItsUndoWhileAStoppedOneIsDue() {
        System.setProperty("garrania.host.undo_ms", "3000")
        System.setProperty("garrania.host.send_ms", "60000")
        val activity = composing().get()
        activity.write("bob@example.test", "Stopped", "First.")
        activity.send()
        activity.until("the delivery starts") { current?.delivering == true }
        activity.tapText("Stop sending queued mail")
        activity.until("the delivery stops") { current?.delivering == false }
        System.clearProperty("garrania.host.send_ms")
        activity.tapText("Compose new message")
        activity.until("the composer opens") { current?.draft != null }
        activity.write("bob@example.test", "Kept", "Second.")
        activity.send()
        assertTrue(activity.screen().contains("Sending… The message leaves after a short wait."))
        // The first message was stopped mid-delivery. Undoing the second within its 3-second
        // window must bring that draft back. The test still expects the stopped message to reach
        // Sent afterwards, after send_ms has been cleared.
        activity.tapText("Undo")
        activity.until("the draft comes back") { current?.draft?.subject == "Kept" }
        activity.until("the stopped message leaves with its copy") { serverHas("ann@example.test", "Sent", "Subject: Stopped") }
    }

    @Test
    fun undoTakesTheQueuedMessageBackIntoTheComposer() {
        // With a 60-second window the message stays undoable for the whole test, so an empty
        // outbox afterwards can only come from the undo.
        System.setProperty("garrania.host.undo_ms", "60000")
        val activity = composing().get()
        activity.write("bob@example.test", "Second thoughts", "Maybe not.")
        activity.send()
        activity.tapText("Undo")
        activity.until("the draft comes back") { current?.draft?.subject == "Second thoughts" }
        activity.tapText("Back to inbox")
        activity.openMailOption(1)
        activity.until("the outbox is read") { screen().contains("Nothing is waiting to be sent.") }
    }

    @Test
    fun outboxCancelsAndRestoresAQueuedMessage() {
        System.setProperty("garrania.host.undo_ms", "60000")
        val activity = composing().get()
        activity.write("bob@example.test", "Maybe", "Later.")
        activity.send()
        activity.openMailOption(1)
        // The Cancel button shows only for a queued row, so its presence is the wait condition.
        activity.until("the row is queued") { screen().contains("Cancel") }
        activity.tapText("Cancel")
        activity.until("the row is cancelled") { screen().contains("Cancelled · nothing will be sent.") }
        activity.tapText("Restore cancelled")
        // After restoring, the single outbox row must read exactly "queued" again.
        activity.until("the row is queued again") { current!!.outbox.single().status == "queued" }
    }

    @Test
    fun messageToAnUnknownMailboxFailsAndReturnsToADraft() {
        val controller = composing()
        controller.get().write("nobody@example.test", "Lost", "Anyone there?")
        controller.get().send()
        // The recipient has no mailbox on the test servers; the test expects the background job to
        // record a failure that can be turned back into a draft.
        runOutboxJob(controller)
        val activity = controller.get()
        activity.openMailOption(1)
        activity.until("the row failed") { screen().contains("Failed · return it to a draft to try again.") }
        activity.tapText("Return failed message to draft")
        activity.until("the draft comes back") { current?.draft?.subject == "Lost" }
        assertTrue(activity.screen().contains("nobody@example.test"))
    }

    @Test
    fun sentFromThisDeviceListsAndOpensTheMessage() {
        val controller = composing()
        controller.get().write("bob@example.test", "Minutes", "Attached below.")
        controller.get().send()
        runOutboxJob(controller)
        val activity = controller.get()
        activity.openMailOption(2)
        activity.until("the sent list is read") { current?.savedSentHistory?.rows?.isNotEmpty() == true }
        activity.tapText("Mailbox: ann@example.test")
        // Picks the first mailbox in the chooser, then waits for focus to return to the control
        // tagged mail-saved-sent-setup before tapping a row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        activity.until("the chosen mailbox has focus again") { tagged("mail-saved-sent-setup")!!.isFocused }
        activity.tapText("Minutes · bob@example.test")
        // The sent message opens in an alert dialog whose message text holds the To header and the
        // body.
        activity.until("the message opens") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(message, message.contains("To: bob@example.test") && message.contains("Attached below."))
    }

    @Test
    fun recheckFindsTheSentCopyInTheSentFolder() {
        val controller = composing()
        controller.get().write("bob@example.test", "Check", "Filed?")
        controller.get().send()
        runOutboxJob(controller)
        val activity = controller.get()
        activity.openMailOption(1)
        // Recheck appears only once the row is sent, so its appearance is the wait.
        activity.until("the row is sent") { screen().contains("Recheck") }
        activity.tapText("Recheck")
        activity.until("the copy is checked") { screen().contains("Sent copy: found.") }
    }

    @Test
    fun draftKeptAsideIsRestoredFromSavedDrafts() {
        val activity = composing().get()
        activity.write("cy@example.test", "Aside", "For later.")
        activity.tapText("More")
        // Item 1 of the More list sets the draft aside; the composer closes, which is why draft
        // becomes null.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        activity.until("the draft is kept aside") { current?.draft == null }
        activity.openMailOption(0)
        activity.until("the shelf is read") { screen().contains("Aside · cy@example.test") }
        activity.tapText("Aside · cy@example.test")
        activity.until("the draft is restored") { current?.draft?.subject == "Aside" }
        assertTrue(activity.screen().contains("For later."))
    }

    @Test
    fun replyPrefillsTheSenderAndSubject() {
        seedInbox(context, "Question")
        val activity = startApp().get()
        activity.until("the inbox shows the message") { current?.mailRows?.isNotEmpty() == true }
        activity.model.openMessage(activity.current!!.mailRows.single().key)
        activity.until("the message opens") { current?.reader != null }
        activity.tapText("Reply")
        activity.until("the reply opens") { current?.draft != null }
        assertTrue(activity.screen().containsAll(listOf("Bob <bob@example.test>", "Re: Question")))
        // For a reply with no signature set up, the notice is expected to be empty.
        assertEquals("", activity.current!!.draft!!.signatureNotice)
    }

    @Test
    fun pickedFileIsAttachedWithinTheSizeLimit() {
        val activity = composing().get()
        val note = folder.newFile("note.txt").apply { writeText("Agenda") }
        // One byte over 8 MiB (8 × 1024 × 1024 + 1 = 8,388,609 bytes). It must be refused while
        // the six-byte note is accepted and listed as 1 KB.
        val big = folder.newFile("big.bin").apply { writeBytes(ByteArray(8 * 1024 * 1024 + 1)) }
        fun pick(file: File) {
            activity.tapText("Attach files")
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        pick(note)
        activity.until("the file is attached") { current?.draft?.attachments?.size == 1 }
        assertTrue(activity.screen().contains("note.txt · 1 KB"))
        pick(big)
        activity.until("the limit is told") { current?.draft?.saveStatus?.startsWith("No files were added.") == true }
        // The refused file leaves the earlier attachment in place, so the count stays at 1.
        assertEquals(1, activity.current!!.draft!!.attachments.size)
    }

    @Test
    fun contactPickedOnTheDeviceIsAddedToTheRecipients() {
        // Registers the host contacts provider under the Contacts authority, so the URI built by
        // HostContactsProvider.uri resolves when the activity reads the picked contact.
        Robolectric.buildContentProvider(HostContactsProvider::class.java).create(ContactsContract.AUTHORITY)
        val activity = composing().get()
        activity.type("To", "bob@example.test")
        activity.tapText("Add a recipient from contacts")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(HostContactsProvider.uri("cy@example.test")))
        // The picked address is appended to the existing To text after a comma and a space.
        activity.until("the address is added") { current?.draft?.to == "bob@example.test, cy@example.test" }
    }

    @Test
    fun emptyOrInvalidRecipientsAreRefusedAndTheDraftIsKept() {
        val activity = composing().get()
        activity.type("Subject", "Nobody")
        // An empty To and an incomplete address must both be refused with the same message, and
        // the subject typed earlier must survive each refusal.
        for (to in listOf("", "bob@")) {
            activity.type("To", to)
            activity.send()
            assertTrue(activity.screen().contains("The message was not queued (ANDROID-CORE-INPUT). Your draft is kept."))
            assertEquals("Nobody", activity.current!!.draft!!.subject)
        }
    }

    /** Starts the app with Ann's mailbox and saves one template under Mail tools. */
    private fun withTemplate(name: String, subject: String, text: String): MainActivity {
        ann()
        val activity = startApp().get()
        activity.until("the store opens") { current?.ready == true }
        activity.openMailOption(0)
        activity.tapText("Show templates")
        activity.until("the templates are read") { current?.templateRows != null }
        activity.fill("Template name", name)
        activity.fill("Template subject", subject)
        activity.fill("Template text", text)
        activity.tapText("Save template")
        // Waits until exactly one template, with this name, is listed.
        activity.until("the template is listed") { current?.templateRows?.map { it.name } == listOf(name) }
        return activity
    }

    @Test
    fun templatesAreCreatedEditedAndRemovedInMailTools() {
        val activity = withTemplate("Thanks", "Thank you, {{name}}", "Dear {{name}}, thanks for {{gift}}.")
        activity.tapText("Thanks")
        activity.until("the template opens") { screen().contains("Edit Thanks") }
        activity.fill("Template name", "Thank you note")
        activity.tapText("Save template")
        activity.until("the template is renamed") { current?.templateRows?.map { it.name } == listOf("Thank you note") }
        activity.tapText("Thank you note")
        activity.until("the template opens again") { screen().contains("Remove template") }
        activity.tapText("Remove template")
        activity.until("the template is removed") { current?.templateRows?.isEmpty() == true }
    }

    @Test
    fun templateIsFilledInPreviewedAndInsertedIntoTheDraft() {
        val activity = withTemplate("Welcome", "Welcome, {{name}}", "Hello {{name}}, glad you joined.")
        activity.tapText("Back to inbox")
        activity.tapText("Compose new message")
        activity.until("the composer opens") { current?.draft != null }
        activity.tapText("Insert a template")
        activity.until("the chooser opens") { screen().contains("Welcome") }
        activity.tapText("Welcome")
        activity.until("the fields are read") { current?.draft?.templates?.review != null }
        // The filled fields are found by their hints, so "name" targets the {{name}} placeholder
        // used in both subject and text.
        activity.fill("name", "Cy")
        activity.tapText("Preview")
        // Preview joins the filled subject and text with a blank line: "Welcome, Cy" + "\n\n" +
        // "Hello Cy, glad you joined.".
        activity.until("the preview shows") { screen().contains("Welcome, Cy\n\nHello Cy, glad you joined.") }
        activity.until("the preview is scrolled into view") { tagged("workspace-scroll")!!.scrollY > 0 }
        activity.tapText("Insert template")
        // Inserting puts the filled text into the body and the filled subject into the subject.
        activity.until("the template is inserted") { current?.draft?.body == "Hello Cy, glad you joined." }
        assertEquals("Welcome, Cy", activity.current!!.draft!!.subject)
    }

    @Test
    fun defaultSignatureStartsNewMessagesAndReplies() {
        seedInbox(context, "Signed")
        val activity = startApp().get()
        activity.until("the inbox shows the message") { current?.mailRows?.isNotEmpty() == true }
        activity.tapText("Accounts & settings")
        activity.tapText("Accounts & calendars")
        // The test types trailing newlines, yet later expects the new body to be exactly "\n\n--
        // \nAnn Example": a blank-line gap, the "-- " separator line and the signature, with no
        // trailing newlines.
        activity.fill("Signature for ann@example.test", "Ann Example\n\n")
        activity.tapText("Add signature")
        // Waits until the account's default signature for new messages is index 0, the signature
        // just added.
        activity.until("the signature is saved") { current?.workspace?.accounts?.single()?.config?.defaults?.newMessage == 0 }
        assertTrue(activity.screen().contains("Use Signature for replies: On"))
        activity.tapText("Back to settings")
        activity.tapText("Back to inbox")
        activity.tapText("Compose new message")
        activity.until("the composer opens") { current?.draft != null }
        assertEquals("\n\n-- \nAnn Example", activity.current!!.draft!!.body)
        activity.tapText("Back to inbox")
        activity.until("the composer closes") { current?.draft == null }
        activity.model.openMessage(activity.current!!.mailRows.single().key)
        activity.until("the message opens") { current?.reader != null }
        activity.tapText("Reply")
        activity.until("the reply opens") { current?.draft?.subject == "Re: Signed" }
        assertTrue(activity.current!!.draft!!.body.endsWith("-- \nAnn Example"))
        // Opening the reply replaces the prepared new-message draft, and the notice reports that
        // the earlier draft was kept in Saved drafts.
        assertEquals("The earlier prepared draft is kept in Saved drafts.", activity.current!!.draft!!.signatureNotice)
    }

    @Test
    fun signatureWithHtmlGoesFormattedWithItsImageIntoNewMessagesAndReplies() {
        val ann = seedInbox(context, "Signed")
        // InlineImage takes the image data base64-encoded.
        val png = Base64.getEncoder().encodeToString(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + ByteArray(24))
        val signature = Signature("Logo", "Ann", "<strong>Ann</strong><img src=\"cid:logo\">", listOf(InlineImage("logo", png)))
        // Rebuilds Ann's account config with only this signature and SignatureDefaults(0, 0),
        // making it the default for both new messages and replies.
        val config = ann.config.run { Account(name, email, connection, identities, folders, listOf(signature), SignatureDefaults(0, 0)) }
        onWorker { AccountVault(context).save(Workspace(accounts = listOf(LocalAccount(ann.id, config)))) }
        val activity = startApp().get()
        activity.until("the inbox shows the message") { current?.mailRows?.isNotEmpty() == true }
        // A draft counts as signed when the notice does not mention Signature and the html is
        // exactly a wrapper div holding two breaks, the separator, the markup and the image. The
        // image's cid must point at the draft's inline attachment id, not at "logo".
        fun signed(draft: DraftEditor) = "Signature" !in draft.signatureNotice &&
            draft.html == "<div style=\"white-space:pre-wrap\"><br><br>-- <br><strong>Ann</strong><img src=\"cid:${draft.attachments.single { it.inline }.id}\" alt=\"Signature image\"></div>"
        activity.tapText("Compose new message")
        activity.until("the composer opens signed") { current?.draft?.let(::signed) == true }
        activity.tapText("Back to inbox")
        activity.until("the composer closes") { current?.draft == null }
        activity.model.openMessage(activity.current!!.mailRows.single().key)
        activity.until("the message opens") { current?.reader != null }
        activity.tapText("Reply")
        activity.until("the reply opens signed") { current?.draft?.subject == "Re: Signed" && signed(current!!.draft!!) }
    }
}

/** Lets the worker and the main looper (its clock too, for delayed saves) run until [done]. */
internal fun MainActivity.until(what: String, done: MainActivity.() -> Boolean) {
    // The deadline is 15 s of wall-clock time. Each round sleeps 20 ms for worker threads and
    // advances the main looper clock by 100 ms, so delayed main-thread work runs too.
    val deadline = System.currentTimeMillis() + 15_000
    while (!done()) {
        // The failure message adds the draft's saveStatus, which shows where the composer stopped.
        assertTrue("$what (${current?.draft?.saveStatus})", System.currentTimeMillis() < deadline)
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/** Leaves the app, as a person does, and lets JobScheduler run the outbox job to its end. */
internal fun runOutboxJob(controller: ActivityController<MainActivity>) {
    // Pausing and stopping the activity first makes the job run with the app in the background.
    controller.pause().stop()
    // The !! fails the test if nothing was scheduled under BackgroundOutboxDelivery.JOB_ID.
    val info = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)!!.getPendingJob(BackgroundOutboxDelivery.JOB_ID)!!
    val service = Robolectric.buildService(BackgroundOutboxJobService::class.java).create().get()
    // JobParameters is built by hand from the pending JobInfo, taking the job id, extras,
    // transient extras, clip data and flags from it, with the remaining positional arguments null
    // or false.
    val parameters = JobParameters(
        null, null, info.id, info.extras, info.transientExtras, info.clipData, info.clipGrantFlags,
        false, info.isExpedited, info.isUserInitiated, null, null, null,
    )
    // onStartJob must return true, meaning the work goes on asynchronously; completion is then
    // read from ShadowJobService.isJobFinished.
    assertTrue(service.onStartJob(parameters))
    val shadow = Shadow.extract<ShadowJobService>(service)
    // Polls for up to 30 s, idling the main looper every 50 ms so callbacks the job posts there
    // can run.
    val deadline = System.currentTimeMillis() + 30_000
    while (!shadow.isJobFinished) {
        assertTrue("the outbox job did not finish", System.currentTimeMillis() < deadline)
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // Brings the activity back to the foreground and waits until the model has a session again
    // before the test reads state.
    controller.restart().resume()
    controller.get().until("the store opens again") { model.reminderSession() != null }
}
