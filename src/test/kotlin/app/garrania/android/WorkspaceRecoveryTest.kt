/*
 * Drives the app under Robolectric through recovery from a saved copy of mail.db, which it reaches
 * from settings and transfer, and then checks the files on disk. Each test seeds the inbox, writes
 * a copy into the backups folder beside mail.db, starts the app and taps views by their tags.
 * Between taps, step and await wait until the next tagged view appears and recovery is no longer
 * busy, so no tap lands while recovery is still working. MailServers.folder points at a new
 * temporary folder for each test and is cleared after it.
 */
package app.garrania.android

import android.os.Looper
import app.garrania.host.MailServers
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WorkspaceRecoveryTest {
    @get:Rule val folder = TemporaryFolder()
    private val context get() = RuntimeEnvironment.getApplication()
    private val mail get() = MailDatabaseKey(context).directory

    @Before
    fun device() {
        freshDevice()
        MailServers.folder = folder.newFolder("servers")
    }

    @After
    fun noServers() {
        MailServers.folder = null
    }

    /** Saves the current mail.db as the backup [name], as the core keeps its saved copies. */
    private fun backup(name: String, text: String = File(mail, "mail.db").readText()) =
        File(mail, "backups").apply { mkdirs() }.resolve("$name.db").writeText(text)

    private fun MainActivity.status() = texts(tagged("recovery-status")!!).joinToString()

    private fun MainActivity.step(tag: String, next: String) {
        // Waits until the view is enabled, not just present, before tapping it.
        await(tag) { tagged(tag)?.isEnabled == true }
        click(tag)
        await(next) { tagged(next) != null && !recovery.view.busy }
    }

    /** Settings → Transfer → recover, review the first backup and restore it. */
    private fun MainActivity.restoreFirstBackup() {
        click("accounts-settings")
        click("settings-transfer")
        tapText("Recover from a saved backup")
        step("recovery-existing", "recovery-copy-0")
        step("recovery-copy-0", "recovery-confirm")
        // The review screen must report no pending mail sends before the restore is confirmed.
        assertTrue(texts(window.decorView).any { it.startsWith("Pending mail sends: 0") })
        click("recovery-confirm")
        await("restored") { recovery.view.phase == RecoveryPhase.VERIFIED }
    }

    @Test
    fun restoresTheChosenBackupAfterConfirmation() {
        seedInbox(context, "Kept in the backup")
        backup("saved-1")
        val activity = startApp().get()
        activity.restoreFirstBackup()
        assertTrue(activity.status(), activity.status().startsWith("The selected backup was restored and verified."))
        // After the restore, mail.db holds exactly the text of the chosen backup saved-1.
        assertEquals(File(mail, "backups/saved-1.db").readText(), File(mail, "mail.db").readText())
        // Restoring also leaves a copy in backups whose name starts with before-.
        assertTrue(File(mail, "backups").list()!!.any { it.startsWith("before-") })
        activity.onBackPressedDispatcher.onBackPressed()
        // Back closes recovery: it is no longer visible, and its workspace-recovery view is gone.
        activity.await("closed") { !activity.recovery.view.visible && activity.tagged("workspace-recovery") == null }
    }

    @Test
    fun browsesRecoveredMailReadOnly() {
        seedInbox(context, "Kept in the backup")
        backup("saved-1")
        val activity = startApp().get()
        activity.restoreFirstBackup()
        activity.step("recovery-mail-browse", "recovery-mail-account-0")
        activity.step("recovery-mail-account-0", "recovery-mail-folder-0")
        activity.tapText("INBOX")
        activity.await("page") { activity.tagged("recovery-mail-message-0") != null && !activity.recovery.view.busy }
        assertTrue(texts(activity.tagged("recovery-mail-message-0")!!).single().startsWith("Kept in the backup"))
        activity.step("recovery-mail-message-0", "recovery-mail-from")
        activity.onBackPressedDispatcher.onBackPressed()
        // Runs the main looper's queued work so the back press is handled before the wait starts.
        shadowOf(Looper.getMainLooper()).idle()
        // Back from a message returns to the message page rather than leaving recovery.
        activity.await("back to the page") { activity.tagged("recovery-mail-message-0") != null }
    }

    @Test
    fun aBackupUnderAnotherKeyIsHeldWithoutRestoring() {
        seedInbox(context, "Current")
        val current = File(mail, "mail.db").readText()
        // The backup copies the current mail.db with every keyHash value replaced, so the only
        // change is the key it names.
        backup("foreign", current.replace(Regex("\"keyHash\": \"[0-9a-f]+\""), "\"keyHash\": \"${"0".repeat(64)}\""))
        val activity = startApp().get()
        activity.click("accounts-settings")
        activity.click("settings-transfer")
        activity.tapText("Recover from a saved backup")
        activity.step("recovery-existing", "recovery-copy-0")
        // This is a plain click, not step, because no confirm view is expected for this backup,
        // only the HELD phase.
        activity.click("recovery-copy-0")
        activity.await("held") { activity.recovery.view.phase == RecoveryPhase.HELD }
        assertTrue(activity.status(), activity.status().startsWith("The saved workspace or device key could not be reviewed safely."))
        // Holding leaves mail.db exactly as it was.
        assertEquals(current, File(mail, "mail.db").readText())
    }
}
