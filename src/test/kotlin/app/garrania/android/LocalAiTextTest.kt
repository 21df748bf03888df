/*
 * Tests on-device summarize, translate, reply and rewrite from a message or draft, using a
 * glossary model. `prepare` delivers a message to Ann's inbox and imports the glossary model
 * through the core. `approve` runs and saves the device checks directly on the worker, so the AI
 * panels offer the model. Tests then open the reader or composer, choose the model and compare the
 * suggestion texts. Other tests cover a model without checks and low battery at run time.
 */
package app.garrania.android

import android.os.ParcelFileDescriptor
import android.widget.TextView
import app.garrania.host.LocalAiPhone
import app.garrania.host.MailServers
import java.security.MessageDigest
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalAiTextTest {
    @get:Rule
    val files = TemporaryFolder()
    /**
     * The Robolectric application context, shared by the session helper and inbox seeding.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * English-to-Polish word pairs, one per line, stored as the model file's bytes. Its size and
     * SHA-256 go into the catalogue below.
     */
    private val glossary = "meeting = spotkanie\nfriday = piątek\nbudget = budżet\nreport = raport\nplease = proszę\nbring = przynieś\n"
        .toByteArray()
    /**
     * The message body that the summary, translation and reply tests read back.
     */
    private val body = "Hello Ann. The meeting moves to Friday. Please bring the budget report. " +
        "Can you send the budget report before the meeting? Thanks."

    @Before
    fun device() {
        freshDevice()
        LocalAiPhone.install(files.newFolder("phone"))
    }

    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun <T> session(block: (NativeMailCore.Session) -> T): T = coreSession(app, block)

    /** Bob's message with [body] in Ann's synced inbox, and the glossary model imported. */
    private fun prepare() {
        // A random Message-ID gives each delivered message a distinct identity.
        MailServers.deliver(
            "From: Bob <bob@example.test>\r\nTo: ann@example.test\r\nSubject: Plans\r\n" +
                "Message-ID: <${UUID.randomUUID()}@example.test>\r\n\r\n$body\r\n",
            listOf("ann@example.test"),
        )
        seedInbox(app, "Other")
        val catalog = """{"revision":1,"models":[{"id":"glossary","name":"Glossary","revision":"r1","bytes":${glossary.size},
            "sha256":"${hex(glossary)}","estimated_ram_bytes":1073741824,"license":"Apache-2.0",
            "license_url":"https://models.example.test/license","source_host":"models.example.test"}]}""".toByteArray()
        val model = files.newFile("glossary.model").apply { writeBytes(glossary) }
        session { core ->
            core.acceptLocalModelCatalog(catalog, hex(catalog).toByteArray())
            val token = core.reviewLocalModel("glossary").getLong("token")
            val binding = ByteArray(32) { 7 }
            val job = NativeMailCore.beginLocalAiJob(binding)
            ParcelFileDescriptor.open(model, ParcelFileDescriptor.MODE_READ_ONLY).use { core.importLocalModel(token, job, binding, it) }
            NativeMailCore.releaseLocalAiJob(job)
        }
    }

    /** The device checks of the glossary model, run, judged accurate and saved through the session as the checks screen does. */
    private fun MainActivity.approve() {
        // The device object is built once and passed to every evaluation run and to the final
        // approval.
        val device = AndroidLocalAiDevice(this, true)
        onWorker {
            val core = model.reminderSession()!!
            val binding = ByteArray(32) { 3 }
            // Every run gets its own job for the binding, and `finally` releases the job even if
            // the call throws.
            fun <T> job(use: (Long) -> T): T = NativeMailCore.beginLocalAiJob(binding).let { id ->
                try { use(id) } finally { NativeMailCore.releaseLocalAiJob(id) }
            }
            val series = core.beginLocalAiEvaluation("glossary").getLong("evaluation")
            // Three samples per task are each judged accurate before the approval is saved, so the
            // series is complete.
            LocalAiTask.entries.forEach { task ->
                repeat(3) {
                    val sample = job { core.runLocalAiEvaluation(series, task, it, binding, device) }.getLong("review")
                    core.reviewLocalAiEvaluationSample(series, sample, true)
                }
            }
            job { core.saveLocalAiDeviceApproval(series, it, binding, device) }
        }
    }

    private fun MainActivity.shows(text: String) = texts(window.decorView).any { it.contains(text) }

    private fun MainActivity.waitFor(text: String) {
        runCatching { await(text) { shows(text) } }.onFailure { throw AssertionError("$text not in ${texts(window.decorView)}") }
    }

    /**
     * Returns the text of the view with that tag. If the view is missing or is not a `TextView`,
     * this yields the string "null".
     */
    private fun MainActivity.shown(tag: String) = (tagged(tag) as? TextView)?.text.toString()

    private fun started(approved: Boolean = true): MainActivity = startApp().get().apply {
        // Approval needs the app's saved mail to be loaded first.
        await("saved mail loaded") { current?.mailReady == true }
        if (approved) approve()
    }

    private fun reading(approved: Boolean = true): MainActivity = started(approved).apply {
        // Opens the message with subject "Plans" through its row's foreground view. The click must
        // be handled.
        assertTrue(inboxRows().first { "Plans" in texts(it) }.foreground.performClick())
        await("message open") { current?.reader != null }
        tapText("Load body")
        // The AI panel reads the loaded body as its source, so the test waits for `aiSource`.
        await("AI source read") { current?.reader?.aiSource != null }
    }

    /** Lets the draft's automatic save (after 0.8 s) run and finish. */
    private fun MainActivity.saved() = await("draft saved") {
        // Each poll advances the main looper by 900 ms, longer than the 0.8 s autosave delay, then
        // waits until a revision exists and nothing is dirty or saving.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(900))
        current?.draft?.let { it.revision != null && !it.dirty && !it.saving } == true
    }

    private fun MainActivity.chooseGlossary(start: String) {
        tapText(start)
        waitFor("Choose a model with saved device checks.")
        tapText("Use glossary r1")
    }

    @Test
    fun openMessageIsSummarizedAndTranslatedOnTheDevice() {
        prepare()
        val activity = reading()
        activity.chooseGlossary("Summarize or translate")
        activity.waitFor("Runs only on this device.")
        activity.tapText("Summarize")
        activity.waitFor("Suggestion")
        // The summary keeps the two sentences about the budget report, one per line.
        assertEquals("Please bring the budget report.\nCan you send the budget report before the meeting?", activity.shown("ai-suggestion"))
        assertTrue(activity.shows("Saved message text"))
        assertEquals(body, activity.shown("ai-source").trim())
        activity.tapText("Translate to Polish")
        // Glossary words are swapped in while other words stay, e.g. "meeting" becomes
        // "spotkanie". The first word keeps its capital, as in "Proszę przynieś the budżet
        // raport."
        activity.await("translated") { shown("ai-suggestion").startsWith("Hello Ann. The spotkanie") }
        assertTrue(activity.shown("ai-suggestion").contains("Proszę przynieś the budżet raport."))
    }

    @Test
    fun replyIsDraftedAndAppliedAboveTheDraft() {
        prepare()
        val activity = reading()
        activity.tapText("Reply")
        // The reply draft is saved first so `before` holds its stored body.
        activity.saved()
        val before = activity.current!!.draft!!.body
        activity.chooseGlossary("AI")
        activity.waitFor("Generate a reply")
        activity.tapText("Draft reply")
        activity.waitFor("Apply above draft")
        val suggestion = activity.shown("ai-suggestion")
        assertTrue(suggestion, suggestion.contains("You asked: “Can you send the budget report before the meeting?”"))
        activity.tapText("Apply above draft")
        activity.await("applied") { current!!.draft!!.body.startsWith("Hello,\n\nThank you for your message.") }
        // Applying puts the suggestion, then a blank line, then the earlier draft text.
        assertEquals("$suggestion\n\n$before", activity.current!!.draft!!.body)
        val account = activity.current!!.draft!!.account
        // Also requires the applied body to be the draft saved in the core, not just the one on
        // screen.
        assertEquals(activity.current!!.draft!!.body, onWorker { activity.model.reminderSession()!!.loadDraft(account)!!.getJSONObject("draft").getString("body") })
    }

    @Test
    fun ownDraftIsRewrittenAndItsTextReplaced() {
        prepare()
        val activity = started()
        activity.tapText("Compose new message")
        activity.await("composer open") { current?.draft != null }
        val draft = activity.current!!.draft!!
        // Setting the body directly and calling `draftChanged` stands in for typing. The input has
        // a double space, lower-case starts, a repeated "the" and no final stop.
        draft.body = "hello  team,\ni think the the meeting is friday"
        activity.model.draftChanged(draft)
        activity.saved()
        activity.chooseGlossary("AI")
        activity.tapText("Rewrite")
        activity.waitFor("Replace draft text")
        // The rewrite gives one space, capitalised sentence starts, a single "the" and a closing
        // full stop.
        assertEquals("Hello team,\nI think the meeting is friday.", activity.shown("ai-suggestion"))
        assertTrue(activity.shows("Current draft text"))
        activity.tapText("Replace draft text")
        activity.await("replaced") { draft.body == "Hello team,\nI think the meeting is friday." }
    }

    @Test
    fun aModelWithoutSavedChecksCannotBeChosen() {
        prepare()
        val activity = reading(approved = false)
        activity.tapText("Summarize or translate")
        activity.waitFor("No model has current saved device checks.")
        // `single` requires exactly one view to show the model choice.
        val choice = ArrayList<android.view.View>().also { activity.window.decorView.findViewsWithText(it, "Use glossary r1", android.view.View.FIND_VIEWS_WITH_TEXT) }.single()
        assertFalse(choice.isEnabled)
        // The disabled choice is clicked anyway, and the looper is drained, to prove that the tap
        // does not open the panel.
        choice.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(activity.shows("Runs only on this device."))
    }

    @Test
    fun aLowBatteryKeepsTheMessageAndSaysWhy() {
        prepare()
        val activity = reading()
        activity.chooseGlossary("Summarize or translate")
        // Battery drops only after the model is chosen, so the refusal comes when the task runs.
        LocalAiPhone.command("battery 12")
        activity.tapText("Summarize")
        activity.waitFor("On-device AI is unavailable under the current device conditions.")
        assertFalse(activity.shows("Suggestion"))
    }
}
