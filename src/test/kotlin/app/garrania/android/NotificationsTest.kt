/*
 * Tests background inbox checks, mail alerts and replies from alerts from start to end. Mail is
 * placed on the local server, BackgroundInboxSync schedules the inbox job, and runJob starts the
 * job service the way JobScheduler would and waits until it reports that it has finished. Tests
 * then read the posted notifications or start MainActivity from their intents. Other cases cover
 * per-mailbox alert settings and quiet hours, the notification permission, inline replies, saved
 * replies sent through the outbox job, an edited reply, and a Gmail reply whose original message
 * is restored through Google sign-in. idle is the shared wait: it polls for up to 15 s and moves
 * the main looper clock forward 100 ms each round.
 */
package app.garrania.android

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Looper
import app.garrania.host.MailServers
import app.garrania.host.GoogleSignInStandIn
import app.garrania.host.Mime
import app.garrania.host.ShadowGoogleApiAvailability
import app.garrania.host.ShadowIdentity
import app.garrania.transfer.Account
import app.garrania.transfer.Connection
import app.garrania.transfer.FolderMapping
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.MailNotificationSettings
import app.garrania.transfer.SignatureDefaults
import app.garrania.transfer.Workspace
import org.json.JSONObject
import org.robolectric.annotation.Config
import java.time.LocalTime
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowJobService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule val servers = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        freshDevice()
        MailServers.folder = servers.root
        // Notifications are allowed by default; blockedNotificationsCanBeAllowed takes this back.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // The posting cadence is kept per process; each test's clock starts again.
        org.robolectric.util.ReflectionHelpers.setStaticField(NotificationDelivery::class.java, "nextPost", 0L)
    }

    @After
    fun noServers() {
        MailServers.folder = null
    }

    /**
     * Sleeps briefly and then runs the main looper 100 ms forward on each round, so delayed posts
     * and rate-limited alerts get their turn. The assertion fails once 15 s have passed.
     */
    private fun idle(until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!until()) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Ann's inbox was checked once; then Bob writes again and background checks are on. */
    private fun newMailWhileAway(subject: String, alerts: MailNotificationSettings? = null) {
        // One message is synced first so that the delivered one arrives later as new mail.
        val ann = seedInbox(app, "Earlier")
        alerts?.let { settings ->
            val vault = AccountVault(app)
            // Alert settings are stored in the vault before the job runs, since the job decides
            // from them whether to post.
            onWorker { vault.save(vault.load().withNotificationSettings(ann.id, settings)) }
        }
        // The message is raw text with CRLF line ends, and its random Message-ID makes it a new
        // message every time.
        MailServers.deliver(
            "From: Bob <bob@example.test>\r\nTo: ann@example.test\r\nSubject: $subject\r\n" +
                "Message-ID: <${UUID.randomUUID()}@example.test>\r\n\r\nAre you there?\r\n",
            listOf("ann@example.test"),
        )
        // Turns background checks on; reconcile must schedule the inbox job, or getPendingJob in
        // runJob returns null and the `!!` fails.
        BackgroundSyncPrefs(app).configure(true)
        BackgroundInboxSync.reconcile(app)
    }

    private fun runInboxJob() = runJob(BackgroundInboxSync.JOB_ID, InboxSyncJobService::class.java)

    /** Runs a scheduled job as JobScheduler does, until it finishes. */
    private fun runJob(id: Int, type: Class<out android.app.job.JobService>) {
        // Reads the scheduled job's id and extras so the service gets the parameters JobScheduler
        // would hand it.
        val info = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(id)!!
        val service = Robolectric.buildService(type).create().get()
        val parameters = JobParameters(
            null, null, info.id, info.extras, info.transientExtras, info.clipData, info.clipGrantFlags,
            false, false, false, null, null, null,
        )
        // onStartJob returning true means the work continues asynchronously, so the test waits
        // until the service reports the job finished.
        assertTrue(service.onStartJob(parameters))
        idle { Shadow.extract<ShadowJobService>(service).isJobFinished }
    }

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications

    @Test
    fun backgroundCheckShowsItsCountsInTheInboxStatus() {
        newMailWhileAway("Still there?")
        runInboxJob()
        val activity = startApp().get()
        // Two rows: the earlier synced message and the one the background job brought in.
        idle { activity.current?.mailRows?.size == 2 }
        val status = activity.tagged("inbox-background-status") as InboxBackgroundStatus
        assertTrue(status.text.startsWith("Background checked"))
        // One account was checked, and none needed setup or failed.
        assertTrue("1 accounts updated, 0 need setup or sign-in, 0 could not be checked" in status.contentDescription)
    }

    @Test
    fun newMailPostsAnAlertWithSenderAndSubject() {
        newMailWhileAway("Lunch at noon", MailNotificationSettings(enabled = true, focusedOnly = false))
        runInboxJob()
        val note = posted().single()
        // Alerts are tagged "mail-" plus the account id, one tag per mailbox.
        assertEquals("mail-${AccountVault(app).load().accounts.single().id}", note.tag)
        assertEquals("Bob <bob@example.test>", note.notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Lunch at noon", note.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Reply", "Archive", "Mark read"), note.notification.actions.map { it.title.toString() })
    }

    @Test
    fun alertsWithoutPreviewsHideSenderAndSubject() {
        newMailWhileAway("Secret plan", MailNotificationSettings(enabled = true, focusedOnly = false, previews = false))
        runInboxJob()
        // With previews off, the alert text is a generic line instead of the sender and subject.
        assertEquals("New mail is available.", posted().single().notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun quietHoursHoldBackTheAlert() {
        // The quiet window starts at the top of the current hour and ends two hours later, wrapped
        // by % 1440. For example, hour 23 gives 1380 to 60.
        val now = LocalTime.now().hour * 60
        newMailWhileAway("At night", MailNotificationSettings(true, false, true, now, (now + 120) % 1440))
        runInboxJob()
        assertTrue(posted().isEmpty())
        // Holding back the alert still counts as a successful check.
        assertEquals("SUCCESS", BackgroundSyncPrefs(app).lastStatus)
    }

    @Test
    fun tappingAnAlertOpensItsMessage() {
        newMailWhileAway("Open me", MailNotificationSettings(enabled = true, focusedOnly = false))
        runInboxJob()
        // The alert's content intent, started as an activity, must open the reader on that
        // message.
        val activity = Robolectric.buildActivity(MainActivity::class.java, posted().single().notification.contentIntent.let {
            shadowOf(it).savedIntent
        }).setup().get()
        idle { activity.current?.reader != null }
        assertEquals("Open me", activity.current!!.reader!!.subject)
        assertTrue(texts(activity.window.decorView).contains("From: Bob <bob@example.test>"))
    }

    /**
     * Taps a row to open its choice dialog, then clicks list item `item` of the most recent
     * dialog.
     */
    private fun MainActivity.pick(row: String, item: Int) {
        tapText(row)
        ShadowAlertDialog.getShownDialogs().last().let { (it as android.app.AlertDialog).listView }
            .let { it.performItemClick(it, item, item.toLong()) }
    }

    private fun notificationSection(): MainActivity = startApp().get().apply {
        // The settings clicks wait for the app to be ready; otherwise the section might not be
        // built yet.
        idle { current?.ready == true }
        click("accounts-settings")
        click("settings-notifications")
    }

    @Test
    fun alertsPreviewsAndQuietHoursAreChosenPerMailbox() {
        val ann = mailFromOutside(app, "Hello")
        val activity = notificationSection()
        activity.tapText("ann@example.test alerts: Off")
        idle { activity.current!!.workspace.notificationSettings[ann.id]?.enabled == true }
        // List item n is stored as hour n − 1 in minutes: item 23 becomes 22 * 60 = 1320 and item
        // 8 becomes 7 * 60 = 420, as the assertion below checks.
        activity.pick("ann@example.test quiet hours from: Off", 23)
        activity.pick("ann@example.test quiet hours until: Off", 8)
        idle { activity.current!!.workspace.notificationSettings[ann.id]?.quietEnd != null }
        val saved = AccountVault(app).load().notificationSettings.getValue(ann.id)
        assertEquals(listOf(true, 22 * 60, 7 * 60), listOf(saved.enabled, saved.quietStart, saved.quietEnd))
    }

    @Test
    fun equalQuietBoundsAreRefused() {
        val ann = mailFromOutside(app, "Hello")
        val activity = notificationSection()
        activity.pick("ann@example.test quiet hours from: Off", 5)
        // Both bounds pick the same hour, so the save is refused with a notice and no settings are
        // stored for the mailbox.
        activity.pick("ann@example.test quiet hours until: Off", 5)
        idle { activity.current!!.notice.isNotEmpty() }
        assertTrue(texts(activity.window.decorView).contains("The alert settings were not saved (Check failed.)."))
        assertEquals(null, AccountVault(app).load().notificationSettings[ann.id])
    }

    @Test
    fun blockedNotificationsCanBeAllowed() {
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val activity = notificationSection()
        assertTrue(texts(activity.window.decorView).contains("Android is blocking notifications from this app."))
        activity.tapText("Allow notifications")
        // "Allow notifications" must request exactly POST_NOTIFICATIONS from the activity.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }

    /** Types [text] into the alert's Reply action; the capture screen saves it and asks for Saved replies. */
    private fun replyInline(text: String): android.content.Intent {
        val action = posted().single().notification.actions.first { it.title == "Reply" }
        val intent = android.content.Intent(shadowOf(action.actionIntent).savedIntent)
        android.app.RemoteInput.addResultsToIntent(
            action.remoteInputs, intent, android.os.Bundle().apply { putCharSequence(action.remoteInputs[0].resultKey, text) },
        )
        val capture = Robolectric.buildActivity(NotificationReplyCaptureActivity::class.java, intent).setup().get()
        idle { shadowOf(capture).peekNextStartedActivity() != null }
        return shadowOf(capture).nextStartedActivity
    }

    @Test
    fun inlineReplyIsSavedAndShownUnderSavedReplies() {
        newMailWhileAway("Lunch at noon", MailNotificationSettings(enabled = true, focusedOnly = false))
        runInboxJob()
        val saved = replyInline("Yes, see you there")
        assertEquals(NotificationReplyInput.OPEN_SAVED, saved.action)
        val activity = Robolectric.buildActivity(MainActivity::class.java, saved).setup().get()
        idle { activity.current?.notificationReplies?.isNotEmpty() == true }
        val shown = texts(activity.window.decorView)
        assertTrue(shown.contains("Yes, see you there"))
        // The saved reply is listed with its mailbox and a status showing it was not sent.
        assertTrue(shown.contains("ann@example.test · Saved on this device · not sent · needs attention"))
    }

    @Test
    fun savedReplyIsSentThroughTheOutbox() {
        // An undo window of 0 lets the outbox job send at once; finally restores the property even
        // when an assertion fails.
        System.setProperty("garrania.host.undo_ms", "0")
        try {
            newMailWhileAway("Lunch at noon", MailNotificationSettings(enabled = true, focusedOnly = false))
            runInboxJob()
            val controller = Robolectric.buildActivity(MainActivity::class.java, replyInline("On my way")).setup()
            val activity = controller.get()
            idle { activity.current?.notificationReplies?.isNotEmpty() == true }
            activity.tapText("Send reply")
            idle { activity.current!!.notificationReplyNotice.isNotEmpty() }
            assertEquals("Reply queued in the outbox.", activity.current!!.notificationReplyNotice)
            controller.pause().stop()
            // Waits until an empty task on the model's worker has run before starting the outbox
            // job.
            activity.model.worker.submit {}.get()
            runJob(BackgroundOutboxDelivery.JOB_ID, BackgroundOutboxJobService::class.java)
            val received = MailServers.mailbox("bob@example.test") { box -> box.folder("INBOX")!!.messages.map { it.raw } }
            // Bob's inbox on the server must hold a reply with a "Re:" subject whose plain body is
            // the captured text.
            assertTrue(received.any { "Subject: Re: Lunch at noon" in it && Mime.parse(it).plain()?.trim() == "On my way" })
        } finally {
            System.clearProperty("garrania.host.undo_ms")
        }
    }

    @Test
    fun openReplyDraftActionStartsTheReply() {
        newMailWhileAway("Plans", MailNotificationSettings(enabled = true, focusedOnly = false))
        runInboxJob()
        // Reads the message key back from the alert's content intent; openIntent with true then
        // opens a reply draft instead of the reader.
        val key = MailNotificationTarget.fromIntent(app, shadowOf(posted().single().notification.contentIntent).savedIntent)!!
        val account = JSONObject(key.key).getString("account")
        val activity = Robolectric.buildActivity(
            MainActivity::class.java, MailNotifications.openIntent(app, account, key, true),
        ).setup().get()
        idle { activity.current?.draft != null }
        assertEquals("Re: Plans", activity.current!!.draft!!.subject)
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowIdentity::class])
    fun gmailReplyRestoresItsOriginalMessageThroughGoogleSignIn() {
        GoogleSignInStandIn.install()
        MailServers.deliver(
            "From: Bob <bob@example.test>\r\nTo: gia@gmail.test\r\nSubject: Tickets\r\nMessage-ID: <tickets@example.test>\r\n\r\nTwo?\r\n",
            listOf("gia@gmail.test"),
        )
        // The Gmail key names the message by the server's message id; the ticket is issued and its
        // text captured directly, without going through the alert.
        val id = MailServers.mailbox("gia@gmail.test") { it.folder("INBOX")!!.messages.single().id }
        val gia = LocalAccount(
            UUID.randomUUID().toString(),
            Account("gia@gmail.test", "gia@gmail.test", Connection.Gmail(), emptyList(), FolderMapping(), emptyList(), SignatureDefaults()),
        )
        AccountVault(app).save(Workspace(accounts = listOf(gia)))
        val key = JSONObject().put("account", gia.id).put("provider", "gmail").put("message_id", id).toString()
        onWorker {
            val store = NotificationReplyStore(app)
            store.capture(store.issueForNotification(gia, key).id, key, "Yes, two please")
        }
        val activity = Robolectric.buildActivity(
            MainActivity::class.java, android.content.Intent(app, MainActivity::class.java).setAction(NotificationReplyInput.OPEN_SAVED),
        ).setup().get()
        idle { activity.current?.notificationReplies?.isNotEmpty() == true && activity.current!!.ready }
        activity.tapText("Send reply")
        idle { activity.tagged("reply-context-status") != null && texts(activity.window.decorView).contains("Continue with Google") }
        // The first send cannot restore the original message, so the reply is not queued and
        // "Continue with Google" is offered.
        assertTrue(activity.current!!.notificationReplyNotice.startsWith("The reply was not queued (REPLY-CONTEXT-UNAVAILABLE)"))
        activity.tapText("Continue with Google")
        val answer = GoogleSignInStandIn.answerConsent(shadowOf(app).nextStartedActivity, true)
        // The consent answer is delivered as the result of the activity's latest intent sender
        // request; the send then goes on by itself and queues the reply.
        shadowOf(activity).internalCallDispatchActivityResult(
            null, shadowOf(activity).lastIntentSenderRequest.requestCode, android.app.Activity.RESULT_OK, answer,
        )
        idle { activity.current!!.notificationReplyNotice == "Reply queued in the outbox." }
        assertEquals("Re: Tickets", JSONObject(app.outboxDraft()).getString("subject"))
    }

    @Test
    fun unsentEditOpensInTheReplyEditor() {
        val ann = mailFromOutside(app, "Hello")
        val key = JSONObject().put("account", ann.id).put("provider", "imap").put("folder", "INBOX")
            .put("uid_validity", 1).put("uid", 1).toString()
        val id = onWorker {
            val store = NotificationReplyStore(app)
            // The saved edit marks the ticket as an unsent reply, which offers "Edit unsent reply"
            // under saved replies.
            store.issueForNotification(ann, key).id.also { store.saveEdit(it, "Sure", "Sure, at noon", null) }
        }
        val activity = Robolectric.buildActivity(
            MainActivity::class.java, android.content.Intent(app, MainActivity::class.java).setAction(NotificationReplyInput.OPEN_SAVED),
        ).setup().get()
        idle { activity.current?.notificationReplies?.isNotEmpty() == true }
        activity.tapText("Edit unsent reply")
        val started = shadowOf(activity).nextStartedActivity
        // The started intent must open the capture activity on that same ticket.
        assertEquals(id, NotificationReplyInput.editTicket(activity, started, NotificationReplyCaptureActivity::class.java))
    }

    /**
     * Parses mail.db as JSON text and returns the draft string of the first outbox entry; this
     * fails if the outbox is empty.
     */
    private fun android.content.Context.outboxDraft(): String =
        JSONObject(java.io.File(MailDatabaseKey(this).directory, "mail.db").readText()).getJSONArray("outbox").getJSONObject(0).getString("draft")
}
