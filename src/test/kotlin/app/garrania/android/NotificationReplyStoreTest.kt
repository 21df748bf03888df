/*
 * Tests the reply tickets of NotificationReplyStore: one ticket per notified message, text
 * captured and then frozen, handoff with a stored receipt, edits guarded by revisions, retiring
 * unused tickets, and account removal that rolls back when its commit fails. Several steps create
 * a new store instance, so ticket state must be saved, not held in the object. Every test runs
 * through onWorker after freshDevice.
 */
package app.garrania.android

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationReplyStoreTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val account = imapAccount("a1", "ann@example.test")
    /**
     * Message key for account a1 over IMAP; each uid gives a distinct message, and so a distinct
     * ticket.
     */
    private fun key(uid: Int) = JSONObject().put("account", "a1").put("provider", "imap").put("uid", uid).toString()

    @Before
    fun device() = freshDevice()

    @Test
    fun ticketMovesFromIssuedToAcknowledgedInOrder() = onWorker {
        val store = NotificationReplyStore(context)
        val issued = store.issueForNotification(account, key(1))
        assertEquals("issued", issued.stage)
        // Issuing again for the same message returns the same ticket instead of a new one.
        assertEquals(issued.id, store.issueForNotification(account, key(1)).id)
        assertTrue(store.reusableFor(account, issued))

        // A ticket cannot be frozen until text has been captured for it.
        val failure = assertThrows(IllegalStateException::class.java) {
            store.freeze(issued.id, account) { _, _ -> }
        }
        assertEquals("REPLY-NOT-CAPTURED", failure.message)

        store.capture(issued.id, key(1), "On my way")
        // Once text is captured, the ticket can no longer be reused for a new notification.
        assertFalse(store.reusableFor(account, issued))
        val frozen = store.freeze(issued.id, account) { _, _ -> }
        assertEquals("On my way", frozen.body)
        // Handoff runs on a fresh instance, and its receipt row 7 is read back through yet another
        // instance.
        val done = NotificationReplyStore(context).handoff(issued.id, account, { true }) {
            NotificationReplyStore.Receipt.read(JSONObject().put("committed", true).put("row", 7))
        }
        assertEquals("acknowledged", done.stage)
        assertEquals(7L, NotificationReplyStore(context).get(issued.id)!!.receipt!!.row)
    }

    @Test
    fun staleEditRevisionIsRefused() = onWorker {
        val store = NotificationReplyStore(context)
        val id = store.issueForNotification(account, key(2)).id
        val first = store.saveEdit(id, "draft", "draft one", null)
        // Each edit must name the previous revision; the first edit passes null. Reusing the first
        // revision after the second edit is refused, and the text stays "draft two".
        val second = store.saveEdit(id, "draft", "draft two", first.revision)
        assertNotEquals(first.revision, second.revision)
        val stale = assertThrows(IllegalStateException::class.java) {
            store.saveEdit(id, "draft", "draft three", first.revision)
        }
        assertEquals("REPLY-EDIT-STALE", stale.message)
        assertEquals("draft two", store.edit(id)!!.text)
    }

    @Test
    fun retiringKeepsOnlyTheNamedTicketAndDrafts() = onWorker {
        val store = NotificationReplyStore(context)
        val kept = store.issueForNotification(account, key(3)).id
        val dropped = store.issueForNotification(account, key(4)).id
        val drafted = store.issueForNotification(account, key(5)).id
        store.saveEdit(drafted, "x", "x!", null)
        // Tickets of a1 other than kept are dropped unless they hold a draft; kept stays issued
        // and drafted keeps its draft.
        store.retireUnused("a1", kept)
        assertEquals("issued", store.get(kept)!!.stage)
        assertNull(store.get(dropped))
        assertTrue(store.get(drafted)!!.hasDraft)
    }

    @Test
    fun accountRemovalDropsTicketsAndRestoresThemWhenTheCommitFails() = onWorker {
        val store = NotificationReplyStore(context)
        val other = imapAccount("b2", "bob@example.test")
        val mine = store.issueForNotification(account, key(6)).id
        val theirs = store.issueForNotification(other, JSONObject().put("account", "b2").toString()).id

        assertThrows(IllegalStateException::class.java) {
            // When the commit block throws, the exception reaches the caller and the removed
            // tickets are restored.
            store.withAccountRemoval("a1", {}) { error("vault refused") }
        }
        assertEquals("issued", store.get(mine)!!.stage)

        // A successful commit returns the block's value and drops only a1's tickets; b2's ticket
        // stays issued.
        assertEquals("removed", store.withAccountRemoval("a1", {}) { "removed" }.value)
        assertNull(store.get(mine))
        assertEquals("issued", store.get(theirs)!!.stage)
    }
}
