/*
 * Drives the calendar features under Robolectric against CalDAV and mail servers kept in a
 * temporary folder. It covers connecting an account and choosing its calendars, reconnecting and
 * removing it, and cleaning up abandoned setups. It also covers paging the agenda, sending or
 * holding new events, reminders, and answering a mail invitation. Helpers find fields by hint,
 * match screen text by substring, and poll every 20 ms for up to 10 s while idling the main
 * looper, so UI updates posted from background work run. Some tests skip the UI and call
 * CalendarSetup, the mail session and the reminder code directly on a worker. They then check the
 * screen, the server files, the alarm manager and the notifications.
 */
package app.garrania.android

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import app.garrania.host.MailServers
import app.garrania.host.Mime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    @get:Rule val servers = TemporaryFolder()

    @Before
    fun device() {
        freshDevice()
        MailServers.folder = servers.root
    }

    @After
    fun noServers() {
        MailServers.folder = null
        // Clears the undo_ms property that the invitation test sets, so it does not reach later
        // tests.
        System.clearProperty("garrania.host.undo_ms")
    }

    private fun MainActivity.type(hint: String, value: String) {
        // Searches the view tree breadth first, one level per step, stopping at the first level
        // without children; first throws when no EditText has the hint.
        generateSequence(listOf(window.decorView)) { views ->
            views.flatMap { view -> (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) } ?: emptyList() }
                .takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<EditText>().first { it.hint == hint }.setText(value)
    }

    /**
     * Matches by substring, so a row that merely contains the text counts.
     */
    private fun MainActivity.shows(text: String): Boolean = texts(window.decorView).any { it.contains(text) }

    private fun MainActivity.waitFor(text: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!shows(text)) {
            // On timeout, the failure message lists every text on screen.
            assertTrue("waiting for $text in ${texts(window.decorView)}", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Settings → Accounts: connects ann's CalDAV account and shows the calendars the dialog ticks. */
    private fun connect(password: String = "ann-cal-1"): MainActivity = startApp().get().apply {
        waitFor("Inbox")
        click("accounts-settings")
        click("settings-accounts")
        type("CalDAV server URL", "https://dav.example.test/caldav/")
        type("CalDAV username", "ann")
        type("Calendar label", "Ann at work")
        type("CalDAV password", password)
        // Returns right after the tap; callers wait for the calendar list dialog or an error
        // themselves.
        tapText("Connect calendar")
    }

    private fun connected(): MainActivity = connect().apply {
        val deadline = System.currentTimeMillis() + 10_000
        // The calendars are listed in a dialog once the server has answered. Its positive button
        // is pressed with the default selection, which the notice then counts as three calendars.
        while (ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("Connected Ann at work with 3 calendar(s).")
    }

    private fun MainActivity.openCalendar() {
        tapText("Calendar")
        tapText("Sync now")
        waitFor("Synced Work")
    }

    @Test
    fun connectChoosesTheServersEventCalendars() {
        val activity = connect()
        activity.waitFor("Looking for calendars…")
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Reads the dialog's entries in adapter order to check that the server's three event
        // calendars are offered.
        val items = dialog().listView.adapter.let { adapter -> List(adapter.count) { adapter.getItem(it).toString() } }
        assertEquals(listOf("Work", "Home", "Holidays"), items)
        // Clicking position 2 toggles the third entry, so only two calendars are connected.
        dialog().listView.performItemClick(dialog().listView, 2, 2)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        activity.waitFor("Connected Ann at work with 2 calendar(s).")
        assertTrue(activity.shows("ann on dav.example.test · 2 calendar(s): Work, Home"))
    }

    @Test
    fun wrongPasswordGetsTheCodesMessageAndLeavesNoCredential() {
        val activity = connect("not-the-password")
        activity.waitFor("The calendar account was not connected (ANDROID-CORE-AUTHENTICATION).")
        // No file whose name starts with calendar.v1 may exist in noBackupFilesDir after the
        // refused password.
        assertTrue(File(activity.noBackupFilesDir.path).listFiles().orEmpty().none { it.name.startsWith("calendar.v1") })
    }

    @Test
    fun reconnectWithANewPasswordThenRemove() {
        val activity = connected()
        // A wrong password comes first, then the right one: the failed reconnect must not stop a
        // later one from working.
        activity.type("New CalDAV password for Ann at work", "wrong")
        activity.tapText("Reconnect Ann at work")
        activity.waitFor("Ann at work was not reconnected (ANDROID-CORE-AUTHENTICATION).")
        activity.type("New CalDAV password for Ann at work", "ann-cal-1")
        activity.tapText("Reconnect Ann at work")
        activity.waitFor("Reconnected Ann at work.")
        activity.tapText("Remove Ann at work")
        activity.waitFor("Removed Ann at work from this device.")
        // Waits until the account's Reconnect button is gone from Settings before checking its
        // files.
        activity.await("the removed account leaves Settings") { !shows("Reconnect Ann at work") }
        assertTrue(File(activity.noBackupFilesDir.path).listFiles().orEmpty().none { it.name.startsWith("calendar.v1") })
    }

    @Test
    fun abandonedSetupIsCleanedUpAtStart() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // Begins a setup and saves its pending credential but never completes it, leaving the
        // state that startup is expected to clean up. The session and the setup are closed by use.
        onWorker {
            val keys = MailDatabaseKey(context)
            val secret = keys.loadOrCreate()
            NativeMailCore.open(keys.directory, secret).use { session ->
                CalendarSetup(session, CalendarCredentialVault(context)).use { setup ->
                    val key = setup.begin("left-behind", "https://dav.example.test/caldav/", "ann", "Left")
                    setup.savePendingCredential(key, "ann-cal-1".toByteArray())
                }
            }
        }
        val activity = startApp().get()
        activity.waitFor("Inbox")
        activity.tapText("Calendar")
        // The Calendar screen reports one cleanup task, and no calendar.v1 file remains.
        assertTrue(activity.shows("Completed 1 calendar cleanup task(s) on this device."))
        assertTrue(File(activity.noBackupFilesDir.path).listFiles().orEmpty().none { it.name.startsWith("calendar.v1") })
    }

    @Test
    fun agendaSyncsFromTheServerAndPagesByWeek() {
        val activity = connected()
        activity.openCalendar()
        assertTrue(activity.shows("Team stand-up"))
        assertTrue(activity.shows("notes.example.test/standup"))
        // Next moves to the following week, which has no events. Previous returns to this week,
        // and Day view narrows to today, where the stand-up is but the design review is not.
        activity.tapText("Next")
        activity.waitFor("No saved events in this week.")
        activity.tapText("Previous")
        activity.waitFor("Design review")
        activity.tapText("Day view")
        activity.waitFor("Team stand-up")
        assertFalse(activity.shows("Design review"))
    }

    @Test
    fun newEventIsReviewedThenSentToTheServer() {
        val activity = connected()
        activity.openCalendar()
        activity.reviewEvent("Budget talk")
        activity.waitFor("Budget talk in Work")
        activity.tapText("Approve and send")
        activity.waitFor("“Budget talk” was sent to Work.")
        // Agenda rows read as the title, then a middle dot and the rest of the row.
        assertTrue(activity.texts().any { it.startsWith("Budget talk · ") })
        // The servers folder holds one file whose name starts with caldav-, and the sent event's
        // title must appear in it.
        assertTrue(servers.root.listFiles()!!.single { it.name.startsWith("caldav-") }.readText().contains("Budget talk"))
    }

    private fun MainActivity.texts() = texts(window.decorView)

    /** Fills the new event form for tomorrow, 11:00 to 11:30, and opens its review. */
    private fun MainActivity.reviewEvent(title: String) {
        type("Event title", title)
        // calendarToday plus one day, written as a LocalDate string, gives the YYYY-MM-DD form the
        // field asks for.
        type("Date (YYYY-MM-DD)", calendarToday().plusDays(1).toString())
        type("Starts (HH:MM)", "11:00")
        type("Ends (HH:MM)", "11:30")
        // Only opens the review; nothing is sent until Approve and send is tapped.
        tapText("Review event")
    }

    @Test
    fun heldEventIsListedAndSentOnceItsCalendarTakesNewEvents() {
        val activity = connected()
        activity.openCalendar()
        activity.tapText("Calendar: Work (Ann at work)")
        // Item 2 of the calendar picker selects Holidays. The server first serves it read-only, so
        // the approved event is held.
        dialog().listView.performItemClick(dialog().listView, 2, 2)
        activity.waitFor("Calendar: Holidays")
        activity.reviewEvent("Team party")
        activity.waitFor("Team party in Holidays")
        activity.tapText("Approve and send")
        activity.waitFor("“Team party” is approved and held")
        // Holidays on the played server now takes new events.
        val config = servers.newFolder("config")
        // Paths under stubs/host are relative to the working directory of the test run.
        File("stubs/host/servers.json").copyTo(File(config, "servers.json"))
        File(config, "caldav.json").writeText(File("stubs/host/caldav.json").readText().replace("\"read_only\": true", "\"read_only\": false"))
        // The property switches the server to the edited copy only for the retry; finally clears
        // it even if the wait fails.
        System.setProperty("garrania.host.servers.config", File(config, "servers.json").path)
        try {
            activity.tapText("Try “Team party” again")
            activity.waitFor("“Team party” was sent to Holidays.")
        } finally {
            System.clearProperty("garrania.host.servers.config")
        }
        // After sending, the held notice is gone and the server file has the event.
        assertFalse(activity.shows("is approved and held"))
        assertTrue(servers.root.listFiles()!!.single { it.name.startsWith("caldav-") }.readText().contains("Team party"))
    }

    @Test
    fun eventWithoutTitleIsRefused() {
        val activity = connected()
        activity.openCalendar()
        activity.type("Date (YYYY-MM-DD)", calendarToday().toString())
        activity.type("Starts (HH:MM)", "11:00")
        activity.type("Ends (HH:MM)", "11:30")
        activity.tapText("Review event")
        // With no title, the review is refused with the input error code.
        activity.waitFor("The event was not saved (ANDROID-CORE-INPUT).")
        activity.reviewEvent("Budget talk")
        activity.waitFor("Budget talk in Work")
        // A later valid review clears the earlier error.
        assertFalse(activity.shows("The event was not saved"))
    }

    @Test
    fun reminderIsSavedAndArmed() {
        val activity = connected()
        activity.openCalendar()
        // Steps a week forward and back, then waits for the current week's Design review row.
        activity.tapText("Next")
        activity.tapText("Previous")
        activity.waitFor("Design review")
        activity.tapText(activity.texts().first { it.startsWith("Design review · ") })
        // Entry 0 of the event's menu opens the reminder form; entry 4 of the time picker chooses
        // the reminder time.
        dialog().listView.performItemClick(dialog().listView, 0, 0)
        activity.waitFor("Remind me of Design review")
        activity.tapText("Remind: Choose a time")
        dialog().listView.performItemClick(dialog().listView, 4, 4)
        // Idling lets the time choice reach the form before Save reminder is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        activity.tapText("Save reminder")
        activity.waitFor("Reminder saved.")
        assertTrue(activity.texts().any { it.startsWith("Design review · ") && it.endsWith("· scheduled") })
        // Saving also arms an alarm, so the alarm manager has one scheduled.
        assertNotNull(shadowOf(activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }

    @Test
    fun dueReminderNotifiesAndOpensCalendar() {
        val activity = connected()
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        activity.openCalendar()
        // An event that starts in three seconds, with a reminder at its start.
        val start = LocalDateTime.now().plusSeconds(3).truncatedTo(ChronoUnit.SECONDS)
        // Truncating to whole seconds keeps fractions out of the saved times: 10:15:02.750 plus 3
        // s is 10:15:05.750, stored as 10:15:05. The event is then created directly on a worker,
        // in the same steps as the app's own flow. The local form is saved, reviewed, approved and
        // staged, and the staged copy is sent, with each step passing on the receipt and the
        // latest revision.
        val event = onWorker {
            val session = activity.model.reminderSession()!!
            val agenda = activity.current!!.agenda!!
            val fields = JSONObject().put("title", "Call Bob").put("start", start.toString()).put("end", start.plusMinutes(10).toString())
            val saved = session.saveLocalCaldavForm(agenda.connection, JSONObject(agenda.reference), "/caldav/ann/work/", "call-bob", null, fields, agenda.zone)
            val vault = CalendarCredentialVault(activity)
            CalendarSetup(session, vault).use { setup ->
                val calendar = JSONObject(agenda.reference)
                val review = setup.reviewLocalCreate(saved.getLong("receipt"), calendar, "call-bob", saved.getString("revision"))
                setup.approveLocalCreate(saved.getLong("receipt"), review.getLong("review"), calendar, "call-bob", review.getString("revision"))
                val staged = setup.stageApprovedLocalCreate(saved.getLong("receipt"), calendar, "call-bob", review.getString("revision"))
                session.beginVerification().use {
                    // The send runs inside a verification scope that use closes afterwards.
                    it.sendStagedCaldavCreate(activity, vault, agenda.connection, calendar, "/caldav/ann/work/", saved.getLong("receipt"), "call-bob", staged.getString("held_revision"))
                }
            }
            // The event is then read back from the agenda's window by its provider id.
            session.calendarWindow(JSONObject(agenda.reference), agenda.window()).getJSONArray("events").let { events ->
                (0 until events.length()).map(events::getJSONObject).single { it.getString("provider_id") == "call-bob" }
            }
        }
        onWorker {
            val agenda = activity.current!!.agenda!!
            val session = activity.model.reminderSession()!!
            // Schedules reminder r1 for that event and arms the local reminders, so an alarm is
            // set.
            session.scheduleCalendarReminder("r1", reminderTarget(event), agenda.window(), agenda.zone, 0, true)
            LocalCalendarReminders.arm(activity, session)
        }
        // Sleeps past the event start, 3 s from its creation, then fires the next alarm by hand,
        // because Robolectric does not fire alarms on its own.
        Thread.sleep(3_500)
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
        val deadline = System.currentTimeMillis() + 10_000
        while (manager.allNotifications.isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val notice = manager.allNotifications.single()
        // The only notification carries the event's title.
        assertEquals("Call Bob", notice.extras.getString("android.title"))
        // Opens a new activity from the notification's saved intent, which must land on the
        // calendar agenda.
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notice.contentIntent).savedIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(opened.tagged("calendar-agenda"))
    }

    @Test
    fun invitationInAMessageIsAnsweredThroughTheOutbox() {
        // Sets the host's undo_ms property to 0 for this test only; @After clears it.
        System.setProperty("garrania.host.undo_ms", "0")
        // Delivers a multipart message whose second part is a text/calendar REQUEST naming the
        // account as an attendee who has not yet answered.
        MailServers.deliver(
            "From: Bob <bob@example.test>\r\nTo: ann@example.test\r\nSubject: Planning\r\nMessage-ID: <plan@example.test>\r\n" +
                "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b1\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\nSee the invitation.\r\n" +
                "--b1\r\nContent-Type: text/calendar; method=REQUEST; name=invite.ics\r\nContent-Disposition: attachment; filename=invite.ics\r\n\r\n" +
                "BEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:plan-1\r\nSUMMARY:Planning\r\nDTSTART:20261218T090000Z\r\n" +
                "DTEND:20261218T100000Z\r\nORGANIZER:mailto:bob@example.test\r\nATTENDEE;PARTSTAT=NEEDS-ACTION:mailto:ann@example.test\r\n" +
                "DESCRIPTION:Join at https://meet.example.test/plan\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n--b1--\r\n",
            listOf("ann@example.test"),
        )
        // Seeds a second message and the account before the app starts.
        seedInbox(org.robolectric.RuntimeEnvironment.getApplication(), "Hello")
        val activity = startApp().get()
        activity.waitFor("Planning")
        // Opens the invitation message by its row key rather than by tapping.
        activity.model.openMessage(activity.current!!.mailRows.single { it.subject == "Planning" }.key)
        activity.waitFor("Load body")
        activity.tapText("Load body")
        activity.waitFor("Meeting invitation")
        assertTrue(activity.shows("Organizer · bob@example.test"))
        activity.tapText("Accept Planning")
        activity.waitFor("Send “Accept” to bob@example.test?")
        activity.tapText("Send response")
        activity.waitFor("Response queued · Undo is available until delivery starts.")
        activity.await("the reply reaches bob") {
            // Passes once the organizer's INBOX holds a message with a text/calendar part that is
            // a REPLY accepting for the account.
            MailServers.mailbox("bob@example.test") { box -> box.folder("INBOX")!!.messages }.flatMap { Mime.parse(it.raw).leaves() }.any {
                it.type == "text/calendar" && "METHOD:REPLY" in it.text && "ATTENDEE;PARTSTAT=ACCEPTED:mailto:ann@example.test" in it.text
            }
        }
    }
}
