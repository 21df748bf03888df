// Stands for the native core's Gmail side: the calls that reach Gmail with a Google access token
// (gmailProfileNative, gmailSyncNative), played against the Gmail pseudo-server of MailServers.
// Every call checks its operation token, that the account is a registered Gmail account, that the
// access token is the mailbox's and that the scopes include Gmail, then answers {account, email, …}
// as NATIVE.md §1.4 says. Gmail message keys are {account, provider: "gmail", message_id}.
// Further Gmail calls (headers, bodies, labels, actions) build on [GmailNetwork.signIn] and
// [GmailNetwork.syncLabel].
package app.garrania.host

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

    /** Brings the store's copy of the INBOX label up to the server's: {account, email, label, new, messages}. */
    fun sync(handle: Long, token: Long, payload: JSONObject, access: String): String {
        val gmail = signIn(handle, token, payload, access)
        val store = gmail.store
        return synchronized(store) {
            val added = MailServers.mailbox(gmail.address) { box -> syncLabel(store, gmail.account, box.folder("INBOX")!!) }
            gmail.account.state = "synced"
            gmail.account.checkedAt = now()
            store.save()
            val total = store.state.messages.count { it.account == gmail.account.id && it.folder == "INBOX" }
            JSONObject().put("account", gmail.account.id).put("email", gmail.account.email)
                .put("label", "INBOX").put("new", added).put("messages", total).toString()
        }
    }

    /**
     * Drops cached messages that left [label], adds the headers of new ones (by Gmail message id) and
     * takes over read and starred state. New unread inbox mail after a first sync becomes an arrival.
     */
    fun syncLabel(store: CoreStore, account: StoredAccount, label: ServerFolder): Int {
        val messages = store.state.messages
        messages.removeAll { cached ->
            cached.account == account.id && cached.folder == label.name && label.messages.none { it.id == cached.messageId }
        }
        val notify = account.state == "synced" && label.name == "INBOX"
        var added = 0
        for (server in label.messages) {
            val cached = messages.firstOrNull { it.account == account.id && it.messageId == server.id }
            if (cached != null) {
                cached.folder = label.name
                cached.unread = "\\Seen" !in server.flags
                cached.flagged = "\\Flagged" in server.flags
                continue
            }
            val message = MailNetwork.summary(account, label, server)
            messages += message
            added += 1
            if (notify && message.unread) store.state.arrivals += Arrival(account.id, message.keyText)
        }
        return added
    }
}
