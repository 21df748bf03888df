// Stands for the native core's Gmail side: the calls that reach Gmail with a Google access token
// (gmailProfileNative, gmailSyncNative), played against the Gmail pseudo-server of MailServers.
// Every call checks its operation token, that the account is a registered Gmail account, that the
// access token is the mailbox's and that the scopes include Gmail, then answers {account, email, …}
// as NATIVE.md §1.4 says. Gmail message keys are {account, provider: "gmail", message_id}.
// Further Gmail calls (headers, bodies, labels, actions) build on [GmailNetwork.signIn].
//
// It also stands for the native core's Gmail reading (gmailSyncNative, gmailLabelsNative and the saved-label
// operations of NATIVE.md §2.2): a sync saves the headers of the Gmail mailbox played by MailServers
// in batches of at most 40 messages, each reply telling whether more are waiting
// ({batch{metadata, continuation_ready}}); a label refresh saves the mailbox's labels, which then
// browse offline. A message's labels are the server folder it lies in and those it carries.
package app.garrania.host

import org.json.JSONArray
import org.json.JSONObject
object GmailNetwork {
    private const val MAIL_SCOPE = "https://www.googleapis.com/auth/gmail.modify"

    /** A Gmail call's checked parts: the session's store, the registered account and its mailbox address. */
    class SignedIn(val store: CoreStore, val account: StoredAccount, val address: String)

    /** Checks [token], the account [payload] names and the Google [access] token for it. */
    fun signIn(handle: Long, token: Long, payload: JSONObject, access: String): SignedIn {
        val live = HostCore.token(handle, token, HostCore.Kind.NETWORK, HostCore.Kind.INBOX)
        val id = payload.text("account")
        if (live.kind == HostCore.Kind.INBOX && live.account != id) refuse(INPUT)
        val store = HostCore.store(handle)
        val account = synchronized(store) { store.account(id) }.takeIf { it.provider == "gmail" } ?: refuse(INPUT)
        val scopes = payload.getJSONArray("scopes")
        if ((0 until scopes.length()).none { scopes.getString(it) == MAIL_SCOPE }) refuse(AUTHENTICATION)
        val address = MailServers.gmailLogin(payload.text("email"), access)
        if (!address.equals(account.email, true)) refuse("GOOGLE-IDENTITY-MISMATCH")
        return SignedIn(store, account, address)
    }

    /** The mailbox's profile: its address and how many messages and threads it holds. */
    fun profile(handle: Long, token: Long, payload: JSONObject, access: String): String {
        val gmail = signIn(handle, token, payload, access)
        val messages = MailServers.mailbox(gmail.address) { box -> box.folders.flatMap { it.messages } }
        return JSONObject().put("account", gmail.account.id).put("email", gmail.account.email)
            .put("messages_total", messages.size).put("threads_total", messages.map { it.thread }.distinct().size)
            .toString()
    }
}

object GmailReading {
    val table: Map<String, Operation> = mapOf(
        "gmail_label_settings" to ::labelSettings,
        "gmail_cached_label" to ::cachedLabel,
    )

    private const val BATCH = 40

    /**
     * One batch: flags of saved messages follow the server, and up to 40 unsaved messages are added;
     * new unread inbox mail after the first sync becomes an arrival.
     */
    fun sync(handle: Long, token: Long, payload: JSONObject, access: String): String {
        val gmail = GmailNetwork.signIn(handle, token, payload, access)
        val (store, account) = gmail.store to gmail.account
        return synchronized(store) { batch(store, account) }
    }

    private fun batch(store: CoreStore, account: StoredAccount): String {
        val notify = account.state == "synced"
        val saved = store.state.messages.filter { it.account == account.id }
        val (added, waiting) = MailServers.mailbox(account.email) { box ->
            val all = box.folders.flatMap { folder -> folder.messages.map { folder to it } }
            val held = all.groupBy({ it.second.id }, { it.first })
            store.state.messages.removeAll { cached -> cached.account == account.id && cached.messageId !in held }
            saved.filter { it.messageId in held }.forEach { GmailSyncOperations.follow(it, held.getValue(it.messageId)) }
            val missing = all.filter { (_, server) -> saved.none { it.messageId == server.id } }.distinctBy { it.second.id }
            missing.take(BATCH).forEach { (folder, server) ->
                val message = MailNetwork.summary(account, folder, server).also { GmailSyncOperations.follow(it, held.getValue(server.id)) }
                store.state.messages += message
                if (notify && message.folder == "INBOX" && message.unread) store.state.arrivals += Arrival(account.id, message.keyText)
            }
            minOf(BATCH, missing.size) to (missing.size > BATCH)
        }
        account.state = "synced"
        account.checkedAt = now()
        store.save()
        return JSONObject().put("account", account.id).put("email", account.email)
            .put("batch", JSONObject().put("metadata", added).put("continuation_ready", waiting)).toString()
    }

    /** Saves the mailbox's labels in place of the ones saved before. */
    fun labels(handle: Long, token: Long, payload: JSONObject, access: String): String {
        val gmail = GmailNetwork.signIn(handle, token, payload, access)
        val (store, account) = gmail.store to gmail.account
        return synchronized(store) { saveLabels(store, account) }
    }

    private fun saveLabels(store: CoreStore, account: StoredAccount): String {
        val names = MailServers.mailbox(account.email) { box -> box.folders.map { it.name } }
        val updated = now()
        store.state.gmailLabels.removeAll { it.account == account.id }
        store.state.gmailLabels += names.map { StoredLabel(account.id, it, it.lowercase().replaceFirstChar(Char::uppercase), updated) }
        store.save()
        return labelList(store, account.id).put("email", account.email).toString()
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
        val rows = store.state.messages.filter { it.account == account.id && (label == null || label in it.labels.ifEmpty { listOf(it.folder) }) && passes(it) }
        return InboxOperations.page(rows, command.optJSONObject("cursor"), 50).put("account", account.id)
            .put("label", label ?: JSONObject.NULL).toString()
    }
}
