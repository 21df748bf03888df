/*
 * Runs notification-reply work off the main thread against a reply store, a native mail session
 * and an account vault. recover resolves an earlier handoff for a ticket. commit first freezes the
 * ticket after the session prepares its reply context, then hands it to the session queue. Every
 * step rechecks current() and throws "REPLY-LOCKED" once it turns false. retryRestoredHeaders
 * gives a failed attempt exactly one retry, and only when the context callback answers "ready".
 */
package app.garrania.android

import android.os.Looper
import app.garrania.transfer.LocalAccount
import org.json.JSONObject

object NotificationReplyQueue {
    fun recover(
        store: NotificationReplyStore,
        session: NativeMailCore.Session,
        vault: AccountVault,
        expected: LocalAccount,
        id: String,
        current: () -> Boolean,
    ): NotificationReplyStore.Ticket {
        // Fails fast with IllegalStateException on the main looper, because the session and store
        // calls below block.
        check(Looper.myLooper() != Looper.getMainLooper())
        if (!current()) error("REPLY-LOCKED")
        return vault.withCurrentAccount(expected) { account ->
            store.recover(id, account.id, current) { ticket ->
                val receipt = session.resolveComposeHandoff(account.id, ticket.id)
                NotificationReplyStore.Receipt.read(receipt)
            }
        }
    }

    internal fun <T> retryRestoredHeaders(
        current: () -> Boolean,
        context: (NotificationReplyContextUnavailable) -> String,
        attempt: () -> T,
    ): T {
        if (!current()) error("REPLY-LOCKED")
        return try {
            attempt()
        } catch (unavailable: NotificationReplyContextUnavailable) {
            if (!current()) error("REPLY-LOCKED")
            // A throwing callback, or any answer other than "ready", counts as not restored.
            val restored = runCatching { context(unavailable) == "ready" }.getOrDefault(false)
            // The original exception is rethrown, so callers still see the unavailable key and
            // identities.
            if (!restored) throw unavailable
            if (!current()) error("REPLY-LOCKED")
            attempt()
        }
    }

    fun commit(
        store: NotificationReplyStore,
        session: NativeMailCore.Session,
        vault: AccountVault,
        expected: LocalAccount,
        id: String,
        queued: ((LocalAccount, NotificationReplyStore.Ticket) -> Unit)? = null,
        current: () -> Boolean,
    ): NotificationReplyStore.Ticket {
        check(Looper.myLooper() != Looper.getMainLooper())
        if (!current()) error("REPLY-LOCKED")
        return vault.withCurrentAccount(expected) { account ->
            if (!current()) error("REPLY-LOCKED")
            // Each failure of prepareReply is converted into NotificationReplyContextUnavailable,
            // which holds the ticket key and a copy of the identities.
            val frozen = store.freeze(id, account) { ticket, identities ->
                if (!current()) error("REPLY-LOCKED")
                try {
                    session.prepareReply(JSONObject(ticket.key), false, identities)
                } catch (_: Exception) {
                    throw NotificationReplyContextUnavailable(
                        ticket.key,
                        identities.toList(),
                    )
                }
                if (!current()) error("REPLY-LOCKED")
            }
            // Handoff also receives current, so the store can check it while the session queues
            // the body, and the body must already be set here.
            val result = store.handoff(id, account, current) { ticket ->
                val receipt =
                    session.queueNotificationReply(
                        JSONObject(ticket.key),
                        ticket.id,
                        ticket.body!!,
                        ticket.identities,
                    )
                NotificationReplyStore.Receipt.read(receipt)
            }
            // The queued callback fires only for a newly frozen ticket whose receipt is committed
            // with a row, so a repeated commit does not report it twice.
            if (
                frozen.stage == "frozen" &&
                result.receipt?.committed == true &&
                result.receipt?.row != null
            ) {
                queued?.invoke(account, result)
            }
            result
        }
    }
}
