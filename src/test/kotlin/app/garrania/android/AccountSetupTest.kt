/*
 * Drives the add-account form end to end under Robolectric, against a mail server kept in a
 * temporary folder, with one password the server accepts and one it refuses. Each test starts the
 * app and opens Settings → Accounts. It types into fields found by their hint, then polls until
 * the background work ends, idling the main looper between polls so that posted UI updates run.
 */
package app.garrania.android

import android.os.Looper
import android.widget.EditText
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountSetupTest {
    @get:Rule val servers = TemporaryFolder()

    @Before
    fun device() {
        freshDevice()
        // Points the mail servers at this test's temporary folder. @After sets it back to null, so
        // no later test sees this folder.
        MailServers.folder = servers.root
    }

    @After
    fun noServers() {
        MailServers.folder = null
    }

    private fun MainActivity.type(hint: String, value: String) {
        // Walks the view tree one level at a time: each step maps the current level to all
        // children of its view groups, and takeIf ends the sequence at a level with no children.
        // first throws if no EditText carries the hint.
        val field = generateSequence(listOf(window.decorView)) { views ->
            views.flatMap { view -> (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) } ?: emptyList() }
                .takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<EditText>().first { it.hint == hint }
        field.setText(value)
    }

    private fun addAccount(password: String): MainActivity = startApp().get().apply {
        click("accounts-settings")
        click("settings-accounts")
        type("Email address", "ann@example.test")
        type("IMAP server", "mail.example.test")
        type("SMTP server", "mail.example.test")
        type("Password", password)
        tapText("Add account")
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s until the model is idle and holds at least one account,
        // failing the assertion once the deadline passes; current!! fails the test if the model
        // has no state yet.
        while (current!!.busy || current!!.workspace.accounts.isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun imapAccountIsAddedAndVerified() {
        val activity = addAccount("ann-secret-1")
        assertEquals("ann@example.test", AccountVault(activity).let { vault -> onWorker { vault.load() } }.accounts.single().config.email)
        assertTrue(texts(activity.window.decorView).contains("Verified on this device"))
    }

    @Test
    fun wrongPasswordIsReportedAndCanBeReplaced() {
        val activity = addAccount("not-anns-password")
        // The notice is passed as the assertion message, so a failure shows what was reported
        // instead.
        assertTrue(activity.current!!.notice, activity.current!!.notice.contains("ANDROID-CORE-AUTHENTICATION"))
        assertTrue(texts(activity.window.decorView).contains("Verify credentials on this device"))
        activity.type("New password for ann@example.test", "ann-secret-1")
        activity.tapText("Save password")
        val deadline = System.currentTimeMillis() + 10_000
        while (!activity.current!!.notice.startsWith("Saved the password")) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(texts(activity.window.decorView).contains("Verified on this device"))
    }
}
