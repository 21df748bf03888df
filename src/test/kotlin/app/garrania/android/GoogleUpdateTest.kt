package app.garrania.android

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import app.garrania.host.GoogleSignInStandIn
import app.garrania.host.MailServers
import app.garrania.host.ShadowGoogleApiAvailability
import app.garrania.host.ShadowIdentity
import org.junit.After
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class, ShadowIdentity::class])
class GoogleUpdateTest {
    @get:Rule val servers = TemporaryFolder()

    @Before
    fun device() {
        freshDevice()
        GoogleSignInStandIn.install()
        MailServers.folder = servers.root
    }

    @After
    fun noServers() {
        MailServers.folder = null
    }

    private fun MainActivity.waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue(what, System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun MainActivity.waitFor(text: String) =
        waitUntil("waiting for $text in ${texts(window.decorView)}") { texts(window.decorView).any { it.contains(text) } }

    private fun editor(tag: String): android.view.View =
        ShadowAlertDialog.getShownDialogs().filter { it.isShowing }
            .mapNotNull { it.window?.decorView?.findViewWithTag<android.view.View>(tag) }.last()

    private fun status() = (editor("google-update-status") as TextView).text.toString()

    /** The consent answers of GoogleCalendarTest: connects gia's Google Calendar, or allows owned writes. */
    private fun MainActivity.consent() {
        waitUntil("consent asked") { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val consent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        shadowOf(this).internalCallDispatchActivityResult(
            null, shadowOf(this).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, GoogleSignInStandIn.answerConsent(consent, true),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Connects, opens gia's saved agenda and the editor of [title], prepares the change with [change], then approves it. */
    private fun approved(title: String, change: () -> Unit): MainActivity = startApp().get().apply {
        waitFor("Inbox")
        click("accounts-settings")
        click("settings-accounts")
        generateSequence(listOf(window.decorView)) { views ->
            views.flatMap { view -> (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) } ?: emptyList() }
                .takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<EditText>().first { it.hint == "Google account email" }.setText("gia@gmail.test")
        tapText("Connect Google Calendar")
        consent()
        waitFor("Google Calendar connected.")
        tapText("Calendar")
        tapText("Open Gia (gia@gmail.test)")
        waitFor("No saved events for this calendar yet.")
        tapText("Update from Google")
        waitFor(title)
        tapText("Edit or delete $title")
        waitUntil("event loaded") { (editor("google-update-title") as EditText).text.toString() == title }
        change()
        waitUntil("change saved: ${status()}") { Regex("[Ss]aved (only )?on this device").containsMatchIn(status()) }
        // The editor asks for permission only from a focused dialog, as a person's tap gives it.
        val root = ReflectionHelpers.callInstanceMethod<Any>(ShadowAlertDialog.getShownDialogs().last { it.isShowing }.window!!.decorView, "getViewRootImpl")
        ReflectionHelpers.callInstanceMethod<Any>(root, "windowFocusChanged", ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        shadowOf(Looper.getMainLooper()).idle()
        editor("google-update-permission").performClick()
        consent()
        waitFor("Permission for calendars you own is saved.")
        editor("google-update-refresh").performClick()
        waitUntil("update allowed: ${status()}") { editor("google-update-review").isEnabled }
        editor("google-update-review").performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        waitUntil("approved: ${status()}") { editor("google-update-send").isEnabled }
        editor("google-update-send").performClick()
    }

    private fun server() = java.io.File(servers.root, "google-calendar-gia@gmail.test.json").readText()

    @Test
    fun editedTitleIsSentToGoogle() {
        approved("Lunch with Hal") {
            (editor("google-update-title") as EditText).setText("Lunch with Ivy")
            editor("google-update-save").performClick()
        }
        waitUntilStatus("Google confirmed this same event and reviewed content.")
        assertTrue(server().contains("Lunch with Ivy"))
        assertFalse(server().contains("Lunch with Hal"))
    }

    @Test
    fun preparedDeletionRemovesTheEventAtGoogle() {
        approved("Lunch with Hal") {
            editor("google-update-delete").performClick()
            (ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitUntilStatus("Google confirms this exact event is deleted or absent.")
        assertFalse(server().contains("Lunch with Hal"))
    }

    /** Refreshes the saved status, as the editor asks once the sending finishes, until it reads [text]. */
    private fun waitUntilStatus(text: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!status().contains(text)) {
            assertTrue("waiting for $text, status ${status()}", System.currentTimeMillis() < deadline)
            Thread.sleep(200)
            editor("google-update-refresh").takeIf { it.isEnabled }?.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
