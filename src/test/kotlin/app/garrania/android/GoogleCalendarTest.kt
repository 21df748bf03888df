/*
 * Drives the Google Calendar screens end to end: connecting with or refusing consent, reading and
 * browsing the agenda offline, creating, editing, rebasing and deleting events, and delivering
 * approved changes from a background job. The tests reach Google's consent screen by waiting for
 * the activity's IntentSender request, answering the started intent through GoogleSignInStandIn
 * and dispatching that answer as the activity result. Editors live in alert dialogs and are found
 * by view tags that share a prefix such as google-create or google-update. Permission, refresh,
 * review, confirmation and send follow in that order, because each button is enabled only after
 * the one before it. Results are checked on screen and in the calendar JSON file that the played
 * server writes into the temporary folder.
 */
package app.garrania.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import app.garrania.host.GoogleCalendarServer
import app.garrania.host.GoogleSignInStandIn
import app.garrania.host.ServerEvent
import app.garrania.host.MailServers
import app.garrania.host.ShadowGoogleApiAvailability
import app.garrania.host.ShadowIdentity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleApiAvailability::class, ShadowIdentity::class])
class GoogleCalendarTest {
    /**
     * Temporary root for the played servers. MailServers.folder is pointed at it before each test
     * and cleared after it.
     */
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

    /**
     * True when any text in the activity's view tree contains the given text as a substring.
     */
    private fun MainActivity.shows(text: String): Boolean = texts(window.decorView).any { it.contains(text) }

    /**
     * Polls every 20 ms, idling the main looper between checks, for up to ten seconds (about 500
     * checks). It then fails with the texts that were shown.
     */
    private fun MainActivity.waitFor(text: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!shows(text)) {
            assertTrue("waiting for $text in ${texts(window.decorView)}", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Settings → Accounts: connects gia's Google Calendar, answering Google's consent screen with [allow]. */
    private lateinit var app: org.robolectric.android.controller.ActivityController<MainActivity>

    /**
     * Keeps the activity controller in app so closedForJob can later pause, stop and destroy this
     * same activity.
     */
    private fun connect(allow: Boolean = true): MainActivity = startApp().also { app = it }.get().apply {
        waitFor("Inbox")
        click("accounts-settings")
        click("settings-accounts")
        // Walks the view tree one level at a time. Each step maps the views to their children and
        // ends when a level has none, because takeIf returns null. The first EditText with the
        // matching hint gets the account email.
        generateSequence(listOf(window.decorView)) { views ->
            views.flatMap { view -> (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) } ?: emptyList() }
                .takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<EditText>().first { it.hint == "Google account email" }.setText("gia@gmail.test")
        tapText("Connect Google Calendar")
        val deadline = System.currentTimeMillis() + 10_000
        // The Connect tap starts Google's consent flow as an IntentSender request. Waiting for it
        // makes sure the request code exists before a result is dispatched.
        while (shadowOf(this).lastIntentSenderRequest == null) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Takes the consent intent from the queue of started activities so GoogleSignInStandIn can
        // build the answer to it.
        val consent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val answer = GoogleSignInStandIn.answerConsent(consent, allow)
        // Returns the answer under the same request code the activity used, with RESULT_CANCELED
        // when consent is refused.
        shadowOf(this).internalCallDispatchActivityResult(
            null, shadowOf(this).lastIntentSenderRequest.requestCode, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, answer,
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun connectAfterConsentListsTheCalendars() {
        val activity = connect()
        // Two calendars are expected for the account once consent is given.
        activity.waitFor("Google Calendar connected.")
        assertTrue(activity.shows("gia@gmail.test · 2 calendar(s)"))
    }

    @Test
    fun refusedConsentKeepsTheConnectionForRetry() {
        val activity = connect(allow = false)
        // A refused consent leaves the account listed as not connected, rather than removing it.
        activity.waitFor("gia@gmail.test · not connected yet")
    }

    @Test
    fun agendaIsUpdatedFromGoogleThenBrowsedOffline() {
        val activity = connect()
        activity.waitFor("Google Calendar connected.")
        activity.tapText("Calendar")
        activity.tapText("Open Gia (gia@gmail.test)")
        activity.waitFor("No saved events for this calendar yet.")
        activity.tapText("Update from Google")
        activity.waitFor("Lunch with Hal")
        activity.tapText("Close Google agenda")
        // Access is revoked before the agenda is reopened, so the event still shown can only come
        // from this device's saved copy.
        GoogleSignInStandIn.revoke("gia@gmail.test")
        activity.tapText("Open Gia (gia@gmail.test)")
        activity.waitFor("Saved calendar. Browsing uses this device’s copy")
        assertTrue(activity.shows("Lunch with Hal"))
    }

    @Test
    fun removeDropsTheConnectionAndItsSavedViews() {
        val activity = connect()
        activity.waitFor("Google Calendar connected.")
        activity.tapText("Remove Google Calendar gia@gmail.test")
        activity.waitFor("Google Calendar connection and its saved views removed from this device.")
        assertFalse(activity.shows("gia@gmail.test · 2 calendar(s)"))
    }

    /**
     * Searches only the dialogs that are showing. last() picks the match from the most recently
     * shown dialog and throws when no dialog has the tag.
     */
    private fun MainActivity.editor(tag: String): android.view.View =
        org.robolectric.shadows.ShadowAlertDialog.getShownDialogs().filter { it.isShowing }
            .mapNotNull { it.window?.decorView?.findViewWithTag<android.view.View>(tag) }.last()

    /**
     * Polling loop like waitFor, but for any condition. Its failure message is the given
     * description.
     */
    private fun MainActivity.waitUntil(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue(what, System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Connects, then saves a draft for tomorrow on gia's own calendar and asks to allow creation there. */
    private fun draftWithPermission(): MainActivity = connect().apply {
        waitFor("Google Calendar connected.")
        tapText("Calendar")
        tapText("Open Gia (gia@gmail.test)")
        waitFor("No saved events for this calendar yet.")
        tapText("New Google event")
        (editor("google-create-title") as EditText).setText("Dinner with Dee")
        editor("google-create-save").performClick()
        // Permission can be asked only after the draft is saved, so the status is awaited first.
        waitUntil("draft saved") { (editor("google-create-status") as android.widget.TextView).text.startsWith("Saved on this device.") }
        approve("google-create")
    }

    /** Asks for permission on gia's own calendars from the editor whose tags start with [editor], then reviews and approves the change. */
    private fun MainActivity.approve(editor: String) {
        // The editor asks for permission only from a focused dialog, as a person's tap gives it.
        val root = org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(
            org.robolectric.shadows.ShadowAlertDialog.getShownDialogs().last { it.isShowing }.window!!.decorView, "getViewRootImpl",
        )
        // ViewRootImpl is hidden API, so windowFocusChanged is reached by reflection with a
        // primitive boolean parameter. The idle that follows lets the focus change reach the
        // dialog before the permission button is tapped.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(
            root, "windowFocusChanged", org.robolectric.util.ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true),
        )
        shadowOf(Looper.getMainLooper()).idle()
        editor("$editor-permission").performClick()
        // peekNextStartedActivity leaves the consent intent in the queue, and the next line
        // removes it from there.
        waitUntil("consent asked") { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val consent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        shadowOf(this).internalCallDispatchActivityResult(
            null, shadowOf(this).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, GoogleSignInStandIn.answerConsent(consent, true),
        )
        // Review is done only after the permission is confirmed on screen.
        waitFor("Permission for calendars you own is saved.")
        reviewed(editor)
    }

    /** Taps the positive button of the latest dialog, as a person answers it. */
    private fun MainActivity.confirm() {
        (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Reviews and approves the saved change in the editor whose tags start with [editor]. */
    private fun MainActivity.reviewed(editor: String) {
        // Refresh enables review. Review opens a dialog whose positive button approves the change,
        // and approval enables send.
        editor("$editor-refresh").performClick()
        waitUntil("change allowed") { editor("$editor-review").isEnabled }
        editor("$editor-review").performClick()
        confirm()
        waitUntil("approved") { editor("$editor-send").isEnabled }
    }

    /** Connects, opens the editor of gia's event [title] from the updated agenda, saves the change made by [change], approves it and, with [send], sends it. */
    private fun updated(title: String, send: Boolean = true, change: MainActivity.() -> Unit): MainActivity = connect().apply {
        waitFor("Google Calendar connected.")
        tapText("Calendar")
        tapText("Open Gia (gia@gmail.test)")
        waitFor("No saved events for this calendar yet.")
        tapText("Update from Google")
        edited(title, change)
        approve("google-update")
        if (send) editor("google-update-send").performClick()
    }

    /** Closes any editor, opens the editor of gia's event [title] from the agenda and saves the change made by [change]. */
    private fun MainActivity.edited(title: String, change: MainActivity.() -> Unit) {
        // Dismisses any open editor first, so editor() finds the one about to be opened and not a
        // stale one.
        org.robolectric.shadows.ShadowAlertDialog.getShownDialogs().forEach { it.dismiss() }
        waitFor(title)
        tapText("Edit or delete $title")
        waitUntil("event loaded") { (editor("google-update-title") as EditText).text.toString() == title }
        change()
        // Accepts both "Saved on this device" and "saved only on this device", whichever wording
        // the editor status uses.
        waitUntil("change saved") { Regex("[Ss]aved (only )?on this device").containsMatchIn(status()) }
    }

    private fun MainActivity.retitled(title: String) {
        (editor("google-update-title") as EditText).setText(title)
        editor("google-update-save").performClick()
    }

    /**
     * Text of the update editor's status line. It throws when no update editor is showing.
     */
    private fun MainActivity.status() = (editor("google-update-status") as android.widget.TextView).text.toString()

    /** Refreshes the saved status, as the editor asks once the sending finishes, until it reads [text]. */
    private fun MainActivity.waitUntilStatus(text: String) {
        // Polls every 200 ms, so up to about 50 checks in ten seconds. Refresh is tapped only when
        // it is enabled, because takeIf yields null otherwise.
        val deadline = System.currentTimeMillis() + 10_000
        while (!status().contains(text)) {
            assertTrue("waiting for $text, status ${status()}", System.currentTimeMillis() < deadline)
            Thread.sleep(200)
            editor("google-update-refresh").takeIf { it.isEnabled }?.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun editedTitleIsSentToGoogle() {
        updated("Lunch with Hal") { retitled("Lunch with Ivy") }.waitUntilStatus("Google confirmed this same event and reviewed content.")
        assertTrue(server().contains("Lunch with Ivy"))
        // Both checks together show the title was replaced on the server and not added beside the
        // old one.
        assertFalse(server().contains("Lunch with Hal"))
    }

    @Test
    fun appliedEditLeavesTheEventOpenToAnotherEdit() {
        val activity = updated("Lunch with Hal") { retitled("Lunch with Ivy") }
        activity.waitUntilStatus("Google confirmed this same event and reviewed content.")
        // Edits the event under its new title, which proves the applied change left it editable.
        // It then reviews and sends a second title.
        activity.edited("Lunch with Ivy") { retitled("Lunch with Jo") }
        activity.reviewed("google-update")
        activity.editor("google-update-send").performClick()
        activity.waitUntilStatus("Google confirmed this same event and reviewed content.")
        assertTrue(server().contains("Lunch with Jo"))
    }

    @Test
    fun savedEditIsRebasedOntoGooglesMovedCopy() {
        val activity = updated("Lunch with Hal", send = false) { retitled("Lunch with Ivy") }
        // Changes the event on the server after approval but before sending, so the send finds
        // different content there.
        GoogleCalendarServer.events("gia@gmail.test") { user ->
            val events = user.calendars.first { calendar -> calendar.events.any { it.uid == "g-lunch-1" } }.events
            val at = events.indexOfFirst { it.uid == "g-lunch-1" }
            // Keeps the uid, description and times, and replaces the other fields with a new title
            // and a location.
            events[at] = events[at].run { ServerEvent(uid, "moved", "Lunch with Hal and Kim", description, "Cafe Sud", startMs, endMs) }
        }
        activity.editor("google-update-send").performClick()
        // The first send is refused because the server's content differs from what was approved.
        activity.waitUntilStatus("Google content differs.")
        org.robolectric.shadows.ShadowAlertDialog.getShownDialogs().forEach { it.dismiss() }
        activity.tapText("Update from Google")
        activity.waitFor("Lunch with Hal and Kim")
        activity.tapText("Edit or delete Lunch with Hal and Kim")
        // Rebase is offered only once the editor has compared the saved edit against the refreshed
        // server copy.
        activity.waitUntil("comparison offered") { activity.editor("google-update-rebase").isEnabled }
        activity.editor("google-update-rebase").performClick()
        activity.confirm()
        activity.reviewed("google-update")
        activity.editor("google-update-send").performClick()
        activity.waitUntilStatus("Google confirmed this same event and reviewed content.")
        // The result keeps this device's new title together with the location changed on the
        // server, so both edits survive the rebase.
        assertTrue(server().contains("Lunch with Ivy") && server().contains("Cafe Sud"))
    }

    @Test
    fun preparedDeletionRemovesTheEventAtGoogle() {
        updated("Lunch with Hal") {
            editor("google-update-delete").performClick()
            confirm()
        }.waitUntilStatus("Google confirms this exact event is deleted or absent.")
        assertFalse(server().contains("Lunch with Hal"))
    }

    /**
     * Reads the played server's calendar file, or returns an empty string before anything was
     * written, so contains checks are then false.
     */
    private fun server() = java.io.File(servers.root, "google-calendar-gia@gmail.test.json").let { if (it.exists()) it.readText() else "" }

    @Test
    fun theLastClosedDraftIsTheOneToOpen() {
        val activity = connect()
        activity.waitFor("Google Calendar connected.")
        activity.tapText("Calendar")
        activity.tapText("Open Gia (gia@gmail.test)")
        activity.waitFor("No saved events for this calendar yet.")
        listOf("Book club evening", "Sauna night").forEach { title ->
            activity.tapText("New Google event")
            (activity.editor("google-create-title") as EditText).setText(title)
            // Closes each new-event dialog without saving or sending. After both, the second title
            // is the last draft that was closed.
            org.robolectric.shadows.ShadowAlertDialog.getShownDialogs().last { it.isShowing }.dismiss()
            shadowOf(Looper.getMainLooper()).idle()
        }
        activity.tapText("Open the last Google event draft")
        assertEquals("Sauna night", (activity.editor("google-create-title") as EditText).text.toString())
    }

    @Test
    fun approvedEventIsSentToGoogle() {
        val activity = draftWithPermission()
        activity.editor("google-create-send").performClick()
        activity.waitFor("Google confirmed the same event and reviewed content.")
        assertTrue(server().contains("Dinner with Dee"))
    }

    /** Closes the app and gives a run of the Google delivery job it armed, as JobScheduler starts it. */
    private fun MainActivity.closedForJob(): () -> Unit {
        // Reads the pending job before the activity is destroyed. The job was armed by the
        // approval, and !! fails the test if it is missing.
        val info = getSystemService(android.app.job.JobScheduler::class.java)!!.getPendingJob(GoogleCreationSchedule.JOB_ID)!!
        org.robolectric.shadows.ShadowAlertDialog.getShownDialogs().forEach { it.dismiss() }
        // Runs the activity through pause, stop and destroy, so the job runs with no activity
        // open.
        app.pause().stop().destroy()
        Thread.sleep(500)
        // Returns a runner instead of running the job at once, so a test can change settings and
        // run the same job more than once. Each call builds a new service.
        return {
            val service = org.robolectric.Robolectric.buildService(GoogleCreationJobService::class.java).create().get()
            // Builds JobParameters from the pending job's id, extras and flags, as the system
            // would hand them to the service.
            val parameters = android.app.job.JobParameters(
                null, null, info.id, info.extras, info.transientExtras, info.clipData, info.clipGrantFlags,
                false, info.isExpedited, info.isUserInitiated, null, null, null,
            )
            // onStartJob returning true means the work goes on asynchronously, so the test waits
            // for the shadow to report jobFinished.
            assertTrue(service.onStartJob(parameters))
            waitUntil("job finished") { shadowOf(service).isJobFinished }
        }
    }

    @Test
    fun approvedEditIsDeliveredInTheBackground() {
        updated("Lunch with Hal", send = false) { retitled("Lunch with Ivy") }.closedForJob()()
        assertTrue(server().contains("Lunch with Ivy"))
    }

    @Test
    fun approvedEventIsDeliveredInTheBackgroundUnlessLocked() {
        val activity = draftWithPermission()
        val run = activity.closedForJob()
        // With the app lock on, the first run must not deliver the event. After the lock is turned
        // off, a second run of the same job delivers it.
        AppLockPrefs(activity).save(true)
        run()
        assertFalse(server().contains("Dinner with Dee"))
        AppLockPrefs(activity).save(false)
        run()
        assertTrue(server().contains("Dinner with Dee"))
    }

    @Test
    fun backgroundGrantRetriesANetworkFailureButNotMissingConsent() {
        // Each port fails calendar authorization and resolution with the given status.
        // assertThrows returns the IllegalStateException, and its message is compared.
        fun failure(status: GoogleMailAuthorizationStatus) = assertThrows(IllegalStateException::class.java) {
            val port = object : GoogleMailAuthorizationPort {
                override fun available() = true
                override fun authorize(email: String, done: (GoogleMailReply) -> Unit) = Unit
                override fun authorizeCalendar(email: String, done: (GoogleMailReply) -> Unit) = done(GoogleMailReply.Failure(status))
                override fun resolution(intent: Intent?) = GoogleMailReply.Failure(status)
            }
            BackgroundGoogleCalendarGrant.use(port, "gia@gmail.test", GoogleAccessPurpose.CALENDAR_READ, { true }) { _, _ -> }
        }.message
        // A network failure maps to a retry code, while missing consent maps to a setup code.
        assertEquals("BACKGROUND-GOOGLE-RETRY", failure(GoogleMailAuthorizationStatus.NETWORK))
        assertEquals("BACKGROUND-GOOGLE-SETUP", failure(GoogleMailAuthorizationStatus.CONSENT))
    }
}
