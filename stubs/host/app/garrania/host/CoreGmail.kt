// Stands for the native core's Gmail reading (gmailSyncNative, gmailLabelsNative and the saved-label
// operations of NATIVE.md §2.2): a sync saves the headers of the Gmail mailbox played by MailServers
// in batches of at most 40 messages, each reply telling whether more are waiting
// ({batch{metadata, continuation_ready}}); a label refresh saves the mailbox's labels, which then
// browse offline. A message's label is the server folder it lies in.
package app.garrania.host

import org.json.JSONArray
import org.json.JSONObject

object GmailReading {
    val table: Map<String, Operation> = mapOf(
        "gmail_label_settings" to ::labelSettings,
        "gmail_cached_label" to ::cachedLabel,
    )

    private const val BATCH = 40

    /** The Gmail account of a Gmail call after checking its token and access; gives the account and its address. */
    private fun login(store: CoreStore, payload: JSONObject, access: String): StoredAccount {
        val account = store.account(payload.text("account")).takeIf { it.provider == "gmail" } ?: refuse(INPUT)
        val address = MailServers.gmailLogin(payload.text("email"), access)
        if (!address.equals(account.email, true)) refuse("GOOGLE-IDENTITY-MISMATCH")
        return account
    }

    private fun <T> call(handle: Long, token: Long, block: (CoreStore) -> T): T {
        HostCore.token(handle, token, HostCore.Kind.NETWORK, HostCore.Kind.INBOX)
        val store = HostCore.store(handle)
        return synchronized(store) { block(store) }
    }

    /** One batch: flags of saved messages follow the server, and up to 40 unsaved messages are added. */
    fun sync(handle: Long, token: Long, payload: JSONObject, access: String): String = call(handle, token) { store ->
        val account = login(store, payload, access)
        val saved = store.state.messages.filter { it.account == account.id }
        val (added, waiting) = MailServers.mailbox(account.email) { box ->
            val all = box.folders.flatMap { folder -> folder.messages.map { folder to it } }
            store.state.messages.removeAll { cached -> cached.account == account.id && all.none { it.second.id == cached.messageId } }
            all.forEach { (folder, server) ->
                saved.firstOrNull { it.messageId == server.id }?.apply {
                    this.folder = folder.name
                    unread = "\\Seen" !in server.flags
                    flagged = "\\Flagged" in server.flags
                }
            }
            val missing = all.filter { (_, server) -> saved.none { it.messageId == server.id } }
            missing.take(BATCH).forEach { (folder, server) -> store.state.messages += MailNetwork.summary(account, folder, server) }
            minOf(BATCH, missing.size) to (missing.size > BATCH)
        }
        account.state = "synced"
        account.checkedAt = now()
        store.save()
        JSONObject().put("account", account.id).put("email", account.email)
            .put("batch", JSONObject().put("metadata", added).put("continuation_ready", waiting)).toString()
    }

    /** Saves the mailbox's labels in place of the ones saved before. */
    fun labels(handle: Long, token: Long, payload: JSONObject, access: String): String = call(handle, token) { store ->
        val account = login(store, payload, access)
        val names = MailServers.mailbox(account.email) { box -> box.folders.map { it.name } }
        val updated = now()
        store.state.gmailLabels.removeAll { it.account == account.id }
        store.state.gmailLabels += names.map { StoredLabel(account.id, it, it.lowercase().replaceFirstChar(Char::uppercase), updated) }
        store.save()
        labelList(store, account.id).put("email", account.email).toString()
    }

    private fun labelList(store: CoreStore, account: String): JSONObject {
        val labels = store.state.gmailLabels.filter { it.account == account }
        return JSONObject().put("account", account)
            .put("labels", JSONArray(labels.map { JSONObject().put("id", it.id).put("name", it.name) }))
            .put("updated", labels.maxOfOrNull { it.updated } ?: 0)
    }

    private fun gmailAccount(store: CoreStore, command: JSONObject) =
        store.account(command.text("account")).takeIf { it.provider == "gmail" } ?: refuse(INPUT)

    private fun labelSettings(store: CoreStore, command: JSONObject): String =
        labelList(store, gmailAccount(store, command).id).toString()

    /** Saved messages of one label (null: all of the account), newest first, by read state and category. */
    private fun cachedLabel(store: CoreStore, command: JSONObject): String {
        val account = gmailAccount(store, command)
        val label = command.textOrNull("label")
        val passes = ReadingOperations.filter(store, command)
        val rows = store.state.messages.filter { it.account == account.id && (label == null || it.folder == label) && passes(it) }
        return InboxOperations.page(rows, command.optJSONObject("cursor"), 50).put("account", account.id)
            .put("label", label ?: JSONObject.NULL).toString()
    }
}
