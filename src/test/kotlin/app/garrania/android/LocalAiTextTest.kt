package app.garrania.android

import android.app.ActivityManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.widget.TextView
import app.garrania.host.MailServers
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowBatteryManager
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LocalAiTextTest {
    @get:Rule
    val files = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    private val glossary = "meeting = spotkanie\nfriday = piątek\nbudget = budżet\nreport = raport\nplease = proszę\nbring = przynieś\n"
        .toByteArray()
    private val body = "Hello Ann. The meeting moves to Friday. Please bring the budget report. " +
        "Can you send the budget report before the meeting? Thanks."

    @Before
    fun device() {
        freshDevice()
        // A phone fit for the model: 8 GB of RAM, 80 % battery not charging, cool, an APK with the x86_64 runtime.
        Shadow.extract<ShadowActivityManager>(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 8_000_000_000L; availMem = 4_000_000_000L },
        )
        battery(80)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0))
        Shadow.extract<ShadowPowerManager>(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(0)
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("x86_64"))
        val apk = files.newFile("app.apk")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("lib/x86_64/libstrips_android_core.so"))
            it.write("runtime".toByteArray())
            it.closeEntry()
        }
        app.applicationInfo.sourceDir = apk.path
    }

    private fun battery(percent: Int) =
        Shadow.extract<ShadowBatteryManager>(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent)

    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun <T> session(block: (NativeMailCore.Session) -> T): T = onWorker {
        val keys = MailDatabaseKey(app)
        val secret = keys.loadOrCreate()
        try {
            NativeMailCore.open(keys.directory, secret).use(block)
        } finally {
            secret.fill(0)
        }
    }

    /** Bob's message with [body] in Ann's synced inbox, and the glossary model imported; checked when [approved]. */
    private fun prepare(approved: Boolean = true) {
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
        // The device checks as the core keeps them once saved for this model file and revision.
        if (approved) File(MailDatabaseKey(app).directory, "local-models/approvals.json").writeText(
            JSONObject().put("glossary", JSONObject().put("model_sha256", hex(glossary)).put("model_revision", "r1")).toString(),
        )
    }

    private fun MainActivity.shows(text: String) = texts(window.decorView).any { it.contains(text) }

    private fun MainActivity.waitFor(text: String) {
        runCatching { await(text) { shows(text) } }.onFailure { throw AssertionError("$text not in ${texts(window.decorView)}") }
    }

    private fun MainActivity.shown(tag: String) = (tagged(tag) as TextView).text.toString()

    private fun reading(): MainActivity = startApp().get().apply {
        await("saved mail loaded") { current?.mailReady == true }
        val column = (tagged("inbox-list") as DownloadedInboxList).getChildAt(0) as android.view.ViewGroup
        assertTrue((0 until column.childCount).map { column.getChildAt(it) as InboxSwipeView }.first { "Plans" in texts(it) }.foreground.performClick())
        await("message open") { current?.reader != null }
        tapText("Load body")
        await("AI source read") { current?.reader?.aiSource != null }
    }

    /** Lets the draft's automatic save (after 0.8 s) run and finish. */
    private fun MainActivity.saved() = await("draft saved") {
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
        assertEquals("Please bring the budget report.\nCan you send the budget report before the meeting?", activity.shown("ai-suggestion"))
        assertTrue(activity.shows("Saved message text"))
        assertEquals(body, activity.shown("ai-source").trim())
        activity.tapText("Translate to Polish")
        activity.await("translated") { shown("ai-suggestion").startsWith("Hello Ann. The spotkanie") }
        assertTrue(activity.shown("ai-suggestion").contains("Proszę przynieś the budżet raport."))
    }

    @Test
    fun replyIsDraftedAndAppliedAboveTheDraft() {
        prepare()
        val activity = reading()
        activity.tapText("Reply")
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
        assertEquals("$suggestion\n\n$before", activity.current!!.draft!!.body)
        val account = activity.current!!.draft!!.account
        assertEquals(activity.current!!.draft!!.body, onWorker { activity.model.reminderSession()!!.loadDraft(account)!!.getJSONObject("draft").getString("body") })
    }

    @Test
    fun ownDraftIsRewrittenAndItsTextReplaced() {
        prepare()
        val activity = startApp().get().apply { await("saved mail loaded") { current?.mailReady == true } }
        activity.tapText("Compose")
        activity.await("composer open") { current?.draft != null }
        val draft = activity.current!!.draft!!
        draft.body = "hello  team,\ni think the the meeting is friday"
        activity.model.draftChanged(draft)
        activity.saved()
        activity.chooseGlossary("AI")
        activity.tapText("Rewrite")
        activity.waitFor("Replace draft text")
        assertEquals("Hello team,\nI think the meeting is friday.", activity.shown("ai-suggestion"))
        assertTrue(activity.shows("Current draft text"))
        activity.tapText("Replace draft text")
        activity.await("replaced") { draft.body == "Hello team,\nI think the meeting is friday." }
    }

    @Test
    fun aModelWithoutSavedChecksCannotBeChosen() {
        prepare(approved = false)
        val activity = reading()
        activity.tapText("Summarize or translate")
        activity.waitFor("No model has current saved device checks.")
        activity.tapText("Use glossary r1")
        assertFalse(activity.shows("Runs only on this device."))
    }

    @Test
    fun aLowBatteryKeepsTheMessageAndSaysWhy() {
        prepare()
        val activity = reading()
        activity.chooseGlossary("Summarize or translate")
        battery(12)
        activity.tapText("Summarize")
        activity.waitFor("On-device AI is unavailable under the current device conditions.")
        assertFalse(activity.shows("Suggestion"))
    }
}
