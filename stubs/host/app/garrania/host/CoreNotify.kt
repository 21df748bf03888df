// Stands for the native core's side of notification replies (NATIVE.md §2.5 queue_notification_reply,
// and gmailReplyContextNative of §1.4): a reply saved from a notification becomes an outbox row
// addressed as prepare_reply addresses it, and Gmail gives back the original message of a reply whose
// headers the store no longer holds. Delivery of the row is the compose side's (CoreNetwork.kt).
package app.garrania.host

import org.json.JSONObject

object NotifyOperations {
    val table: Map<String, Operation> = mapOf(
        "queue_notification_reply" to ::queueReply,
    )

    /** Queues the reply [body] to the message [key] once per request: {committed, row}. */
    private fun queueReply(store: CoreStore, command: JSONObject): String {
        val key = command.getJSONObject("key")
        val request = command.text("request")
        val body = command.text("body")
        val message = store.message(key)
        val account = store.account(message.account)
        val queued = store.state.outbox.firstOrNull { it.account == account.id && it.request == request }
            ?: run {
                val reply = JSONObject(
                    DraftOperations.table.getValue("prepare_reply")(
                        store,
                        JSONObject().put("key", key).put("reply_all", false).put("identities", command.getJSONArray("identities")),
                    ),
                )
                if (reply.getJSONArray("to").length() == 0) refuse(INPUT)
                val draft = JSONObject().put("to", reply.getJSONArray("to")).put("cc", reply.getJSONArray("cc"))
                    .put("subject", reply.getString("subject")).put("body", body)
                    .put("reply_context", reply.getJSONObject("reply_context"))
                OutboxEntry(
                    store.state.nextRow++, account.id, account.provider, request, CoreStore.revision(), draft.toString(),
                    account.config, now(),
                ).also {
                    store.state.outbox += it
                    store.save()
                }
            }
        return JSONObject().put("committed", true).put("row", queued.row).toString()
    }

    /**
     * Gmail's read of one message of the mailbox the access token opens: its headers and body are
     * saved in the store again, so that a reply to it can be prepared. {account, email, message_id, cached}
     */
    fun gmailReplyContext(handle: Long, token: Long, payload: JSONObject, access: String): String {
        HostCore.token(handle, token, HostCore.Kind.NETWORK)
        val store = HostCore.store(handle)
        return synchronized(store) {
            val account = store.account(payload.text("account")).takeIf { it.provider == "gmail" } ?: refuse(INPUT)
            val address = MailServers.gmailLogin(payload.text("email"), access)
            if (!address.equals(account.email, true)) refuse("GOOGLE-IDENTITY-MISMATCH")
            val id = payload.text("message_id")
            val found = MailServers.mailbox(address) { box ->
                box.folders.firstNotNullOfOrNull { folder -> folder.messages.firstOrNull { it.id == id }?.let { folder to it } }
            } ?: refuse(INPUT)
            if (store.state.messages.none { it.account == account.id && it.provider == "gmail" && it.messageId == id }) {
                store.state.messages += MailNetwork.summary(account, found.first, found.second).apply { raw = found.second.raw }
                store.save()
            }
            JSONObject().put("account", account.id).put("email", account.email).put("message_id", id).put("cached", true).toString()
        }
    }
}
