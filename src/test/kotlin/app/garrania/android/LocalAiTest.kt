/*
 * Tests how models are imported and removed through the setup screen, and how bad input is
 * reported. A catalogue JSON and a signature file are built in a temporary folder. `pickFiles`
 * feeds them back as the result of the app's open-document request. From there the test follows
 * the review, file choice and import steps by their on-screen texts. One path imports, lists and
 * removes the model. The other path expects an unauthenticated catalogue first, and then a model
 * file whose contents differ from the reviewed one.
 */
package app.garrania.android

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalAiTest {
    @get:Rule
    val files = TemporaryFolder()

    @Before
    fun device() = freshDevice()

    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * 19 bytes × 40 = 760 bytes, which is the "760 B" expected on screen.
     */
    private val weights = "tiny model weights\n".repeat(40).toByteArray()

    /**
     * The signed variant writes the hex of the payload as the signature. The unsigned variant
     * writes the hex of the weights instead, which the test expects to fail authentication.
     */
    private fun catalog(signed: Boolean): List<File> {
        val payload = """{"revision":1,"models":[{"id":"tiny","name":"Tiny","revision":"r1","bytes":${weights.size},
            "sha256":"${hex(weights)}","estimated_ram_bytes":1073741824,"license":"Apache-2.0",
            "license_url":"https://models.example.test/license","source_host":"models.example.test"}]}""".toByteArray()
        return listOf(
            files.newFile("catalog.json").apply { writeBytes(payload) },
            files.newFile("catalog.sig").apply { writeText(if (signed) hex(payload) else hex(weights)) },
        )
    }

    private fun MainActivity.shows(text: String) = texts(window.decorView).any { it.contains(text) }

    private fun MainActivity.waitFor(text: String) {
        runCatching { await(text) { shows(text) } }.onFailure { throw AssertionError("$text not in ${texts(window.decorView)}") }
    }

    private fun MainActivity.pickFiles(vararg picked: File) {
        // Takes the document-picker request the activity just started and checks that it is
        // `ACTION_OPEN_DOCUMENT` before answering it.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // The first file starts the `ClipData` and any further files are added as items, so
        // several files come back in one result. This requires at least one file.
        val clip = ClipData.newRawUri("", Uri.fromFile(picked[0]))
        picked.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    private fun openSetup(): MainActivity = startApp().get().apply {
        click("accounts-settings")
        click("settings-privacy")
        // The setup screen opens only once a reminder session exists.
        await("no session") { model.reminderSession() != null }
        tapText("Set up on-device models")
        waitFor("Saved models are listed below")
    }

    private fun MainActivity.reviewTiny() {
        tapText("Choose signed catalog and signature")
        pickFiles(*catalog(signed = true).toTypedArray())
        waitFor("Publisher signature verified")
        // The summary line shows 760 B from `weights.size` and 1 GiB from 1073741824 bytes.
        assertTrue(shows("Tiny r1: 760 B, needs 1 GiB RAM, licence Apache-2.0 (https://models.example.test/license), from models.example.test"))
        tapText("Review Tiny")
        waitFor("Review this model before importing its file.")
        tapText("Choose model file")
    }

    @Test
    fun modelIsImportedListedAndRemoved() {
        val activity = openSetup()
        activity.reviewTiny()
        activity.pickFiles(files.newFile("tiny.model").apply { writeBytes(weights) })
        activity.waitFor("File selected.")
        activity.tapText("Import")
        activity.waitFor("Model saved and verified.")
        assertTrue(activity.shows("Saved model tiny r1: 760 B, file present"))
        activity.tapText("Remove tiny")
        // The removal prompt counts one file of 760 bytes for the saved model.
        activity.waitFor("Remove tiny and its approval: 1 file(s), 760 B")
        activity.tapText("Confirm removal")
        activity.waitFor("Saved model approval removed. Local AI remains disabled.")
        assertTrue(!activity.shows("Saved model tiny"))
    }

    @Test
    fun badSignatureAndWrongFileGetTheCodesMessages() {
        val activity = openSetup()
        activity.tapText("Choose signed catalog and signature")
        activity.pickFiles(*catalog(signed = false).toTypedArray())
        activity.waitFor("The catalog could not be authenticated")
        // Recreating the temporary folder clears `catalog.json` and `catalog.sig`, so `catalog`
        // can create them again; `TemporaryFolder.newFile` throws if a file already exists.
        files.delete()
        files.create()
        activity.reviewTiny()
        // Same 760-byte length, but the final byte is changed from '\n' to 0, so only the content
        // check can reject it.
        activity.pickFiles(files.newFile("other.model").apply { writeBytes(weights.copyOf(weights.size - 1) + 0) })
        activity.waitFor("File selected.")
        activity.tapText("Import")
        activity.waitFor("The file does not match the reviewed model")
        assertTrue(!activity.shows("Saved model tiny"))
    }
}
