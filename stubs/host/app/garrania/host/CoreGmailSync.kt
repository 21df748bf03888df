// Stands for the native core's Gmail check of the inbox (NATIVE.md §1.4: gmailSyncHeadersNative,
// gmailFollowUpNative, gmailBodyNative), played against the Gmail pseudo-server of MailServers. The
// header sync saves every message of the INBOX label not saved yet (new unread mail after the first
// sync becomes an arrival); both it and the follow-up carry the server's labels and read and star
// flags over to the saved messages and drop those the server no longer has; a body read saves one
// message's RFC 822 text. Each call checks its token and Google access as GmailNetwork.signIn does.
package app.garrania.host

import org.json.JSONObject

object GmailSyncOperations {
    /** {account, email, new}: the INBOX label's new messages are saved. */
    fun headers(handle: Long, token: Long, payload: JSONObject, access: String): String =
        take(GmailNetwork.signIn(handle, token, payload, access), inbox = true)

    /** {account, email, new: 0}: the saved messages' labels and flags follow the server. */
    fun followUp(handle: Long, token: Long, payload: JSONObject, access: String): String =
        take(GmailNetwork.signIn(handle, token, payload, access), inbox = false)

    private fun take(gmail: GmailNetwork.SignedIn, inbox: Boolean): String {
        val (store, account) = gmail.store to gmail.account
        val added = synchronized(store) {
            val notify = account.state == "synced"
            val added = MailServers.mailbox(gmail.address) { box ->
                val held = box.folders.flatMap { folder -> folder.messages.map { it.id to folder } }.groupBy({ it.first }, { it.second })
                val saved = store.state.messages.filter { it.account == account.id }
                store.state.messages.removeAll { it.account == account.id && it.messageId !in held }
                saved.filter { it.messageId in held }.forEach { message ->
                    follow(message, held.getValue(message.messageId))
                }
                if (!inbox) return@mailbox 0
                val known = saved.map { it.messageId }.toSet()
                box.folder("INBOX")!!.messages.filter { it.id !in known }.distinctBy { it.id }.onEach { server ->
                    val message = MailNetwork.summary(account, box.folder("INBOX")!!, server)
                    follow(message, held.getValue(server.id))
                    store.state.messages += message
                    if (notify && message.unread) store.state.arrivals += Arrival(account.id, message.keyText)
                }.size
            }
            account.state = "synced"
            account.checkedAt = now()
            store.save()
            added
        }
        return JSONObject().put("account", account.id).put("email", account.email).put("new", added).toString()
    }

    /** The saved message takes the labels ([folders] holding it) and flags the server gives it. */
    fun follow(message: CachedMessage, folders: List<ServerFolder>) {
        val server = folders.first().messages.first { it.id == message.messageId }
        val labels = folders.map { it.name }.filter { it != GmailActionOperations.ALL_MAIL }.distinct().sorted()
        message.labels = labels.toMutableList()
        message.folder = if ("INBOX" in labels) "INBOX" else labels.firstOrNull() ?: GmailActionOperations.ALL_MAIL
        message.unread = "\\Seen" !in server.flags
        message.flagged = "\\Flagged" in server.flags
    }

    /** {account, email, message_id, cached}: the message's body is saved; [inboxScoped] takes only INBOX mail. */
    fun body(handle: Long, token: Long, payload: JSONObject, access: String, inboxScoped: Boolean): String {
        val gmail = GmailNetwork.signIn(handle, token, payload, access)
        val (store, account) = gmail.store to gmail.account
        val id = payload.text("message_id")
        synchronized(store) {
            val message = store.state.messages.firstOrNull { it.account == account.id && it.provider == "gmail" && it.messageId == id }
                ?: refuse(INPUT)
            if (inboxScoped && message.folder != "INBOX") refuse(INPUT)
            message.raw = MailServers.mailbox(gmail.address) { box ->
                box.folders.firstNotNullOfOrNull { folder -> folder.messages.firstOrNull { it.id == id } }?.raw
            } ?: refuse(CONFLICT)
            store.save()
        }
        return JSONObject().put("account", account.id).put("email", account.email).put("message_id", id).put("cached", true).toString()
    }
}
