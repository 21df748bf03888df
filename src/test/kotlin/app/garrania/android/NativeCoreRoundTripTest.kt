/*
 * Runs the native mail core directly, without the activity, through three cases: a message sent to
 * itself that comes back through the inbox, a delivery that happens while the background outbox
 * job waits, and failures reported back to the caller. Each test runs through onWorker, saves an
 * IMAP account in AccountVault, and opens the store with the key from MailDatabaseKey. Mail is
 * queued in the order Send uses: save the draft, queue that revision, then authorize the row for
 * BackgroundOutboxStore. setUp sets the undo window to 2000 ms through a system property, so a
 * first delivery attempt comes back WAITING, and tearDown clears it. Failures surface as
 * IllegalStateException carrying codes such as ANDROID-CORE-BUSY.
 */
package app.garrania.android

import app.garrania.host.AndroidKeyStoreStandIn
import app.garrania.host.MailServers
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.Workspace
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class NativeCoreRoundTripTest {
    @get:Rule val servers = TemporaryFolder()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Installed before any vault or database key is used in a test.
        AndroidKeyStoreStandIn.install()
        MailServers.folder = servers.root
        // Undo window of 2000 ms: short enough for the 5 s polling loop below, long enough that
        // the first delivery attempt finds the message still waiting.
        System.setProperty("garrania.host.undo_ms", "2000")
    }

    @After
    fun tearDown() {
        MailServers.folder = null
        System.clearProperty("garrania.host.undo_ms")
    }

    /** An IMAP account on mail.example.test with its password, saved in the vault as the app saves it. */
    private fun saved(vault: AccountVault, email: String, password: String): LocalAccount {
        // A random id per call keeps the accounts of different tests apart; withImapPassword
        // stores the password next to the account in the saved workspace.
        val id = UUID.randomUUID().toString()
        vault.save(Workspace(accounts = listOf(imapAccount(id, email))).withImapPassword(id, password))
        // The account is read back as the vault loads it; single() fails if the workspace holds
        // anything but exactly one account.
        return vault.load().accounts.single()
    }

    /** Ann's message to herself, queued and authorized for the outbox job as Send does: its row and request. */
    private fun queued(session: NativeMailCore.Session, ann: LocalAccount, subject: String): Pair<Long, String> {
        session.register(ann)
        // Every draft field is set, with explicit JSON nulls for html and reply_context, matching
        // the shape the core accepts.
        val draft = JSONObject().put("to", "Ann <ann@example.test>").put("cc", "").put("bcc", "")
            .put("subject", subject).put("body", "Hello from the outbox.")
            .put("html", JSONObject.NULL).put("reply_context", JSONObject.NULL).put("attachments", JSONArray())
        // queueCompose takes the revision returned by saveDraft, which ties the queued message to
        // that saved draft.
        val revision = session.saveDraft(ann.id, null, draft).getString("revision")
        val request = UUID.randomUUID().toString()
        val row = session.queueCompose(ann.id, request, revision, draft).getLong("row")
        // The row and request are authorized for the background outbox; the second test's
        // BackgroundOutboxRun relies on this.
        BackgroundOutboxStore(context).authorize(ann, row, request)
        return row to request
    }

    private fun open(): NativeMailCore.Session {
        val keys = MailDatabaseKey(context)
        val secret = keys.loadOrCreate()
        // The key bytes are wiped in finally, whether open succeeds or throws.
        return try { NativeMailCore.open(keys.directory, secret) } finally { secret.fill(0) }
    }

    @Test
    fun messageSentToItselfComesBackThroughTheInbox() = onWorker {
        val vault = AccountVault(context)
        val ann = saved(vault, "ann@example.test", "ann-secret-1")
        open().use { session ->
            val (row, request) = queued(session, ann, "Round trip ✓")
            // Queuing the message removes the saved draft.
            assertEquals(null, session.loadDraft(ann.id))

            // Inside the undo window the sender waits; afterwards it sends and the Sent copy is filed.
            assertEquals(NativeMailCore.DeliveryState.WAITING, session.beginDelivery().use { it.deliver(context, vault, ann, row, request) })
            val deadline = System.currentTimeMillis() + 5_000
            // Polls every 50 ms until the window reports ready; a null window also keeps the loop
            // going. The assertion fails after 5 s.
            while (session.composeDeliveryWindow(ann.id, row, request)?.getBoolean("ready") != true) {
                assertTrue(System.currentTimeMillis() < deadline)
                Thread.sleep(50)
            }
            assertEquals(NativeMailCore.DeliveryState.SENT, session.beginDelivery().use { it.deliver(context, vault, ann, row, request) })
            assertEquals("sent", session.composeQueueStatus(ann.id, row, request)!!.getJSONObject("entry").getString("state"))
            // Sending leaves a filing revision for the Sent copy; fileSentCopy needs that revision
            // to file it.
            val filing = session.automaticSentFilingRevision(ann.id, row)!!
            assertEquals("filed", session.beginDelivery().use { it.fileSentCopy(context, vault, ann, row, filing) })

            vault.withInboxCredential(ann) { account, password ->
                session.beginInboxRead(account.id).use { assertFalse(it.syncInboxHeaders(context, account.id, password.copyOf())) }
            }
            val header = session.inbox(account = ann.id).getJSONArray("headers").getJSONObject(0)
            assertEquals("Round trip ✓", header.getString("subject"))
            assertTrue(header.getBoolean("unread"))
            val key = header.getJSONObject("key")
            // Headers alone do not cache the body; only fetchMessage below makes it available
            // offline.
            assertFalse(session.cachedBodyAvailable(key))
            vault.withInboxCredential(ann) { account, password ->
                session.beginInboxRead(account.id).use {
                    assertTrue(it.fetchMessage(context, key, password.copyOf(), true).getBoolean("offline_available"))
                }
            }
            val message = session.cachedMessage(key)
            assertEquals("Hello from the outbox.", message.getString("plain"))
            assertEquals(listOf("ann@example.test"), ReaderRecipients.read(message)!!.to)
            assertNotNull(LocalAiReaderSource.read(message.optJSONObject("ai_source"), key.toString()))
            // Search and the sync status both see the message once the body has been fetched.
            assertEquals(1, session.search("from the outbox").getJSONArray("headers").length())
            assertEquals("synced", InboxStatus.read(session.inboxSyncStatus().getJSONObject(0)).state)
        }
        // A restart finds the store again.
        open().use { session -> assertEquals(1, session.inbox().getJSONArray("headers").length()) }
    }

    @Test
    fun messageSentWhileTheJobWaitsForItsWindowIsCountedAndFiled() = onWorker {
        val vault = AccountVault(context)
        val ann = saved(vault, "ann@example.test", "ann-secret-1")
        open().use { session ->
            val (row, request) = queued(session, ann, "Sent meanwhile")
            // Counts the job's status reads. On the second read, the callback waits for the window
            // and delivers the message itself, which simulates the app sending while the job
            // waits.
            var reads = 0
            // While the job waits for the undo window, the app's own delivery sends the message.
            val run = BackgroundOutboxRun(context, held = session, status = { _, ticket ->
                if (++reads == 2) {
                    while (session.composeDeliveryWindow(ann.id, row, request)?.getBoolean("ready") != true) Thread.sleep(50)
                    session.beginDelivery().use { it.deliver(context, vault, ann, row, request) }
                }
                session.composeQueueStatus(ticket.account, ticket.row, ticket.request)
            })
            // The job still counts the message as sent even though it did not deliver it itself.
            assertEquals(BackgroundOutboxResult(sent = 1), run.run())
            // The pending automatic filing is gone and the filing list shows the Sent copy as
            // filed, so the job filed it after the outside delivery.
            assertEquals(null, session.automaticSentFilingRevision(ann.id, row))
            assertEquals("filed", session.sentFilings(ann.id, row + 1, 1).getJSONObject(0).getString("state"))
        }
    }

    @Test
    fun refusalsReachTheCaller() = onWorker {
        val vault = AccountVault(context)
        val bob = saved(vault, "bob@example.test", "not-bobs-password")
        open().use { session ->
            session.register(bob)
            val wrong = assertThrows(IllegalStateException::class.java) {
                vault.withInboxCredential(bob) { account, password ->
                    session.beginVerification().use { it.syncInboxHeaders(context, account.id, password.copyOf()) }
                }
            }
            // A wrong password reaches the caller as ANDROID-CORE-AUTHENTICATION, and the inbox
            // status records "failed".
            assertEquals("ANDROID-CORE-AUTHENTICATION", wrong.message)
            assertEquals("failed", InboxStatus.read(session.inboxSyncStatus().getJSONObject(0)).state)
            // The session opened above still holds the store, so a second open is refused as busy.
            assertEquals("ANDROID-CORE-BUSY", assertThrows(IllegalStateException::class.java) { open() }.message)
        }
        val keys = MailDatabaseKey(context)
        // Opening with a key other than the one loadOrCreate stored is refused as
        // ANDROID-CORE-STORE instead of producing an empty store.
        val other = assertThrows(IllegalStateException::class.java) { NativeMailCore.open(keys.directory, ByteArray(32) { 7 }) }
        assertEquals("ANDROID-CORE-STORE", other.message)
    }
}
