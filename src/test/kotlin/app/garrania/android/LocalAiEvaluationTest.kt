package app.garrania.android

import android.os.ParcelFileDescriptor
import app.garrania.host.LocalAiPhone
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class LocalAiEvaluationTest {
    @get:Rule
    val files = TemporaryFolder()

    @Before
    fun device() {
        freshDevice()
        LocalAiPhone.install(files.newFolder("phone"))
    }

    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The model "tiny" is saved through the core's own catalogue, review and import calls. */
    private fun saveTinyModel() = onWorker {
        val weights = "tiny model weights\n".repeat(40).toByteArray()
        val payload = """{"revision":1,"models":[{"id":"tiny","name":"Tiny","revision":"r1","bytes":${weights.size},
            "sha256":"${hex(weights)}","estimated_ram_bytes":1073741824,"license":"Apache-2.0",
            "license_url":"https://models.example.test/license","source_host":"models.example.test"}]}""".toByteArray()
        val file = files.newFile("tiny.model").apply { writeBytes(weights) }
        val keys = MailDatabaseKey(RuntimeEnvironment.getApplication())
        val secret = keys.loadOrCreate()
        NativeMailCore.open(keys.directory, secret).use { session ->
            session.acceptLocalModelCatalog(payload, hex(payload).toByteArray())
            val binding = ByteArray(32) { 7 }
            val job = NativeMailCore.beginLocalAiJob(binding)
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use {
                session.importLocalModel(session.reviewLocalModel("tiny").getLong("token"), job, binding, it)
            }
            NativeMailCore.releaseLocalAiJob(job)
        }
        secret.fill(0)
    }

    private fun MainActivity.shows(text: String) = texts(window.decorView).any { it.contains(text) }

    private fun MainActivity.waitFor(text: String) {
        runCatching { await(text) { shows(text) } }.onFailure { throw AssertionError("$text not in ${texts(window.decorView)}") }
    }

    private fun openChecks(): MainActivity {
        saveTinyModel()
        return startApp().get().apply {
            click("accounts-settings")
            click("settings-privacy")
            await("no session") { model.reminderSession() != null }
            tapText("Set up on-device models")
            waitFor("Saved model tiny r1")
            tapText("Check this device for tiny")
        }
    }

    private fun MainActivity.runAndJudge(accurate: Boolean) {
        tapText("Run next test")
        waitFor("Compare the result with the fictional message.")
        assertTrue(shows("Fictional message:"))
        tapText(if (accurate) "Accurate" else "Needs work")
    }

    @Test
    fun twelveJudgedResultsAreSavedThenForgotten() {
        val activity = openChecks()
        activity.waitFor("Review the test details before starting.")
        activity.tapText("Start device checks")
        activity.waitFor("Ready. Start each test when you want to continue.")
        repeat(11) {
            activity.runAndJudge(true)
            activity.waitFor("Review saved.")
        }
        activity.runAndJudge(true)
        activity.waitFor("All twelve results were reviewed.")
        activity.tapText("Save device checks")
        activity.waitFor("Device checks saved on this phone.")
        activity.tapText("Saved device checks for tiny")
        activity.waitFor("Checks are stored for this model.")
        activity.tapText("Forget device checks")
        activity.waitFor("Device checks forgotten.")
        activity.tapText("Saved device checks for tiny")
        activity.waitFor("No device checks are stored for this model.")
    }

    @Test
    fun aResultThatNeedsWorkEndsTheSeries() {
        val activity = openChecks()
        activity.waitFor("Review the test details before starting.")
        activity.tapText("Start device checks")
        activity.waitFor("Ready.")
        activity.runAndJudge(false)
        activity.waitFor("Checks stopped because the result needs work. AI remains disabled.")
    }

    @Test
    fun lowBatteryAndPowerSavingAreRefusedUntilMended() {
        LocalAiPhone.command("battery 20")
        val activity = openChecks()
        activity.waitFor("keep at least 30% battery")
        LocalAiPhone.command("battery 60")
        LocalAiPhone.command("power-save on")
        activity.tapText("Check again")
        activity.waitFor("turn off power saving")
        LocalAiPhone.command("power-save off")
        activity.tapText("Check again")
        activity.waitFor("Review the test details before starting.")
    }

    @Test
    fun emulatorsCannotQualify() {
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AP3A/1:userdebug/dev-keys")
        openChecks().waitFor("Device checks require a physical Android phone; emulators cannot qualify.")
    }
}
