/*
 * Drives the transfer screen through encrypted file export and import and through pairing with a
 * desktop by a scanned code. Each test gets temporary folders for the played mail server and the
 * desktop host, and registers a documents provider. File pickers and scans are answered by sending
 * the activity results the system would return. Tests then poll the setup state or the screen text
 * until workers finish, and check the vault, the core or the desktop's received files.
 */
package app.garrania.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import app.garrania.host.DesktopHost
import app.garrania.host.HostDocumentsProvider
import app.garrania.host.MailServers
import app.garrania.transfer.AppPreferences
import app.garrania.transfer.EncryptedTransfer
import app.garrania.transfer.Manifest
import app.garrania.transfer.PortableAppearance
import app.garrania.transfer.PortableTemplate
import app.garrania.transfer.PortableTemplateGroup
import app.garrania.transfer.WorkspaceBundle
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TransferTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Used both to seal test files and to open the file that export writes.
     */
    private val password = "correct horse battery"

    @Before
    fun device() {
        freshDevice()
        // Both host folders are set after freshDevice and cleared in noServers, so no test reuses
        // another's data.
        MailServers.folder = folder.newFolder("servers")
        DesktopHost.folder = folder.newFolder("desktop")
        // Granted so the scan button can start the scanner without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        // Registers the provider under its authority, so the picked URIs that pick sends back can
        // be resolved.
        Robolectric.buildContentProvider(HostDocumentsProvider::class.java).create(HostDocumentsProvider.AUTHORITY)
    }

    @After
    fun noServers() {
        MailServers.folder = null
        DesktopHost.folder = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MainActivity.type(hint: String, value: String) {
        fun fields(view: android.view.View): List<EditText> = when (view) {
            is EditText -> listOf(view)
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Matches on the start of the hint, and first throws when no field matches.
        fields(window.decorView).first { it.hint.startsWith(hint) }.setText(value)
    }

    private fun MainActivity.openTransfer() {
        click("accounts-settings")
        click("settings-transfer")
    }

    /** Answers the file picker the app opened with [file], as the phone's document provider would. */
    private fun MainActivity.pick(file: File) {
        // Answers the most recent activity started for a result, with a URI for file from the
        // documents provider.
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(HostDocumentsProvider.uri(file)))
        idle()
    }

    private fun MainActivity.settle(until: (SetupState) -> Boolean) {
        // Waits up to thirty seconds. The assertion message is the current notice, so a timeout
        // reports what the app last said.
        val deadline = System.currentTimeMillis() + 30_000
        while (!until(current!!)) {
            assertTrue(current!!.notice, System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            idle()
        }
    }

    private fun ready() = startApp().get().apply { settle { it.ready } }

    /** A sealed workspace file holding bob@example.test, with [templates] and [appearance]. */
    private fun transferFile(templates: List<PortableTemplate> = emptyList(), appearance: PortableAppearance? = null): File {
        // Only the account config is needed, so the id "x" does not matter.
        val bob = imapAccount("x", "bob@example.test").config
        val groups = if (templates.isEmpty()) emptyList() else listOf(PortableTemplateGroup(bob.email, templates))
        // Appearance preferences are added to the bundle only when an appearance is given.
        val bundle = WorkspaceBundle(3, Manifest(1, listOf(bob)), groups, emptyList(), appearance?.let(::AppPreferences))
        return folder.newFile().apply {
            // The last flag tells the seal whether the file carries appearance preferences.
            writeBytes(EncryptedTransfer.sealWorkspace(bundle, password.toCharArray(), false, true, false, appearance != null))
        }
    }

    private fun MainActivity.openFile(file: File, secret: String) {
        type("Password of the file", secret)
        tapText("Open transfer file")
        pick(file)
        // The open is complete once the state is no longer busy, whether it succeeded or failed.
        settle { !it.busy }
    }

    @Test
    fun exportSealsTheAccountsIntoTheFilePicked() {
        mailFromOutside(RuntimeEnvironment.getApplication(), "Hello")
        val activity = ready()
        activity.openTransfer()
        activity.type("Password for the new file", password)
        activity.tapText("Save transfer file")
        val saved = File(folder.root, "saved/ann.transfer")
        activity.pick(saved)
        activity.settle { !it.busy }
        assertTrue(texts(activity.window.decorView).contains("Saved an encrypted transfer file with 1 account(s)."))
        val bytes = saved.readBytes()
        // ISO-8859-1 turns each byte into one character, so a plain-text address anywhere in the
        // file would be found.
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("ann@example.test"))
        val opened = EncryptedTransfer.openWorkspace(bytes, password.toCharArray())
        assertEquals(listOf("ann@example.test"), opened.manifest.accounts.map { it.email })
        // The test expects an exported file to carry no credentials.
        assertFalse(opened.manifest.includesCredentials())
    }

    @Test
    fun importShowsAReviewThenAddsTheChosenAccount() {
        val activity = ready()
        activity.openTransfer()
        activity.openFile(transferFile(), password)
        assertTrue(texts(activity.window.decorView).contains("Import bob@example.test: On"))
        activity.tapText("Import selected")
        activity.settle { !it.busy }
        // The file holds one account and it is selected by default, so exactly one account is
        // imported.
        assertEquals("Imported 1 account(s).", activity.current!!.notice)
        assertEquals(listOf("bob@example.test"), onWorker { AccountVault(activity).load() }.accounts.map { it.config.email })
    }

    @Test
    fun wrongAndShortPasswordsGetTheCodesMessage() {
        val activity = ready()
        activity.openTransfer()
        val file = transferFile()
        activity.openFile(file, "not the right password")
        assertEquals("The transfer file could not be opened (ANDROID-CORE-AUTHENTICATION).", activity.current!!.notice)
        // The same file is tried with a short password, which fails with a different code from a
        // wrong one.
        activity.openFile(file, "short")
        assertEquals("The transfer file could not be opened (TRANSFER-PASSWORD).", activity.current!!.notice)
        // After either failure no review remains pending.
        assertEquals(null, activity.current!!.pendingWorkspaceReview)
    }

    @Test
    fun importedTemplatesReachTheCoreAndTravelInTheNextExport() {
        val activity = ready()
        activity.openTransfer()
        activity.openFile(transferFile(listOf(PortableTemplate("Thanks", "Thank you", "Thanks for your note."))), password)
        assertTrue(texts(activity.window.decorView).contains("bob@example.test: 1 template(s)"))
        activity.tapText("Import selected")
        activity.settle { !it.busy }
        val bob = onWorker { AccountVault(activity).load() }.accounts.single()
        // After the import the account has no pending content, since its templates were handed to
        // the core.
        assertFalse(bob.hasPendingContent)
        // Export reads the templates back from the core, which shows they would travel in the next
        // file.
        val exported = onWorker { activity.model.reminderSession()!!.exportTemplateSource(bob) }
        assertEquals(listOf("Thanks"), exported.group.templates.map { it.name })
        val listed = onWorker { activity.model.reminderSession()!!.templates(bob.id) }
        assertEquals(listOf("Thanks"), List(listed.length()) { listed.getJSONObject(it).getString("name") })
    }

    @Test
    fun importedAppearanceTakesEffect() {
        val activity = ready()
        activity.openTransfer()
        activity.openFile(transferFile(appearance = PortableAppearance.DARK), password)
        assertTrue(texts(activity.window.decorView).contains("Use the imported appearance (dark): On"))
        activity.tapText("Import selected")
        // Has its own loop because the condition is a saved preference rather than the setup
        // state.
        val deadline = System.currentTimeMillis() + 30_000
        while (DesktopAppearance.preference(activity) != "dark") {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            idle()
        }
        // Once the appearance is applied, the vault no longer holds it as a pending import.
        assertEquals(null, onWorker { AccountVault(activity).load() }.pendingAppearanceImport)
    }

    /** Scans the desktop's pairing QR as the camera would (its screen stops [covered]), then waits for [shown] on the screen. */
    private fun MainActivity.scan(text: String?, shown: String, covered: ActivityController<MainActivity>? = null) {
        tapText("Scan the desktop's pairing code")
        val started = shadowOf(this).nextStartedActivityForResult
        // Stops and restarts the covered screen, as the camera app's screen would. The result is
        // then delivered and the screen resumed.
        covered?.pause()?.stop()?.restart()
        shadowOf(this).receiveResult(
            started.intent,
            if (text == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", text),
        )
        covered?.resume()
        awaitText(shown)
    }

    private fun MainActivity.awaitText(shown: String) {
        val deadline = System.currentTimeMillis() + 30_000
        while (shown !in texts(window.decorView)) {
            assertTrue(texts(window.decorView).toString(), System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            // idleFor moves the looper clock forward as well, so delayed posts also run. On
            // timeout the message lists every text on screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    @Test
    fun scanningTheDesktopsCodeReceivesItsWorkspaceForReview() {
        val activity = ready()
        activity.openTransfer()
        // The desktop's offer returns the code text to scan together with the offer, whose code
        // the screen must show for comparison.
        val (text, offer) = DesktopHost.offer(sends = true)
        activity.scan(text, "The codes match")
        assertTrue(texts(activity.window.decorView).contains("Check that the desktop shows ${offer.code}"))
        activity.tapText("The codes match")
        activity.awaitText("Import dee@other.test: On")
        // The desktop's workspace reaches the same review that an opened file produces.
        assertTrue(texts(activity.window.decorView).contains("dee@other.test: 1 template(s)"))
    }

    @Test
    fun aCancelledScanGetsTheCodesNotice() {
        val activity = ready()
        activity.openTransfer()
        // A cancelled scan must leave the cancelled-scan notice on the screen.
        activity.scan(null, PAIRING_SCAN_CANCELLED_NOTICE)
    }

    @Test
    fun accountsAreSentToTheDesktopOverPairing() {
        mailFromOutside(RuntimeEnvironment.getApplication(), "Hello")
        val app = startApp()
        val activity = app.get().apply { settle { it.ready } }
        activity.openTransfer()
        // The controller is passed so that the scan goes through the stop and restart a real
        // camera would cause.
        activity.scan(DesktopHost.offer(sends = false).first, "The codes match", app)
        activity.tapText("The codes match")
        activity.awaitText("Send to the desktop")
        activity.tapText("Send to the desktop")
        activity.awaitText("The desktop received the transfer.")
        val received = File(DesktopHost.stateFolder(), "received").listFiles()!!.single()
        // Exactly one received file is expected, and it must decode as an authenticated bundle
        // listing the sent account.
        assertEquals(listOf("ann@example.test"), WorkspaceBundle.decodeAuthenticated(received.readBytes()).manifest.accounts.map { it.email })
    }
}
