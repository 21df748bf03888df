// Stands for the native core's network side for IMAP/SMTP and Gmail accounts: checking credentials,
// listing folders, syncing the inbox into the local store, fetching message bodies, sending queued
// messages and filing their Sent copies. The servers are the ones MailServers plays on this machine.
// Each call runs under a live operation token of its session (HostCore).
package app.garrania.host

import org.json.JSONArray
import org.json.JSONObject

object MailNetwork {
    /** The store of [handle] after checking [token]; an inbox-scoped token serves only its own account. */
    private fun store(handle: Long, token: Long, account: String?, vararg kinds: HostCore.Kind): CoreStore {
        val live = HostCore.token(handle, token, *kinds)
        if (live.kind == HostCore.Kind.INBOX && account != null && live.account != account) refuse(INPUT)
        return HostCore.store(handle)
    }

    private val reading = arrayOf(HostCore.Kind.NETWORK, HostCore.Kind.INBOX)

    private fun imapAccount(store: CoreStore, id: String): StoredAccount =
        store.account(id).takeIf { it.provider == "imap" } ?: refuse(INPUT)

    fun verifyIncoming(handle: Long, token: Long, account: String, password: String) {
        val store = store(handle, token, account, *reading)
        synchronized(store) { MailServers.imapLogin(JSONObject(imapAccount(store, account).config), password) }
    }

    fun verifyOutgoing(handle: Long, token: Long, account: String, password: String) {
        val store = store(handle, token, account, *reading)
        synchronized(store) { MailServers.smtpLogin(JSONObject(imapAccount(store, account).config), password) }
    }

    /** Lists the mailbox's folders for the settings given (not necessarily registered yet). */
    fun discoverFolders(handle: Long, token: Long, config: JSONObject, password: String): String {
        store(handle, token, config.text("id"), *reading)
        val address = MailServers.imapLogin(config, password)
        val names = MailServers.mailbox(address) { box -> box.folders.map { it.name } }
        AccountSetupOperations.discovered(HostCore.store(handle), config.text("id"), names)
        val folders = names.map { name ->
            JSONObject().put("name", name).put("selectable", true)
                .put("role", if (name == "INBOX") "inbox" else name.lowercase())
        }
        return JSONObject().put("account", config.text("id")).put("revision", sha256(names.joinToString("\n")).take(32))
            .put("folders", JSONArray(folders)).put("sent", names.firstOrNull { it.equals("sent", true) }).put("status", "verified").put("verified", true).toString()
    }

    /** Header sync of the inbox; the reply tells whether recent flags were left for the follow-up. */
    fun syncInboxHeaders(handle: Long, token: Long, account: String, password: String): String {
        val store = store(handle, token, account, *reading)
        synchronized(store) { syncInbox(store, imapAccount(store, account), password) }
        return JSONObject().put("account", account).put("deferred_recent_flags", false).toString()
    }

    fun followUpInbox(handle: Long, token: Long, account: String, password: String) {
        val store = store(handle, token, account, *reading)
        synchronized(store) { syncInbox(store, imapAccount(store, account), password) }
    }

    fun syncInbox(handle: Long, token: Long, account: String, password: String): String {
        val store = store(handle, token, account, *reading)
        val added = synchronized(store) { syncInbox(store, imapAccount(store, account), password) }
        val total = synchronized(store) { store.state.messages.count { it.account == account && it.folder == "INBOX" } }
        return JSONObject().put("account", account).put("folder", "INBOX").put("new", added).put("messages", total).toString()
    }

    /** Logs in and brings the store's view of the inbox up to the server's; gives the count of new messages. */
    private fun syncInbox(store: CoreStore, account: StoredAccount, password: String): Int {
        val address = try {
            MailServers.imapLogin(JSONObject(account.config), password)
        } catch (error: IllegalStateException) {
            account.state = "failed"
            account.checkedAt = now()
            store.save()
            throw error
        }
        val added = MailServers.mailbox(address) { box -> syncFolder(store, account, box.folder("INBOX")!!) }
        account.state = "synced"
        account.checkedAt = now()
        store.save()
        return added
    }

    /**
     * Drops cached messages the server no longer has (or under another UID validity), adds headers
     * of new ones and takes over the flags. New inbox mail after a first sync becomes an arrival.
     */
    fun syncFolder(store: CoreStore, account: StoredAccount, folder: ServerFolder): Int {
        val messages = store.state.messages
        messages.removeAll { cached ->
            cached.account == account.id && cached.folder == folder.name &&
                (cached.uidValidity != folder.uidValidity || folder.messages.none { it.uid == cached.uid })
        }
        val notify = account.state == "synced" && folder.name == "INBOX"
        var added = 0
        for (server in folder.messages) {
            val cached = messages.firstOrNull {
                it.account == account.id && it.folder == folder.name && it.uid == server.uid
            }
            if (cached != null) {
                cached.unread = "\\Seen" !in server.flags
                cached.flagged = "\\Flagged" in server.flags
                continue
            }
            val message = summary(account, folder, server)
            messages += message
            added += 1
            if (notify && message.unread) store.state.arrivals += Arrival(account.id, message.keyText)
        }
        return added
    }

    fun summary(account: StoredAccount, folder: ServerFolder, server: ServerMessage): CachedMessage {
        val parsed = Mime.parse(server.raw)
        fun decoded(name: String) = Mime.decodeWords(parsed.header(name) ?: "")
        return CachedMessage(
            account = account.id,
            provider = account.provider,
            folder = folder.name,
            uidValidity = if (account.provider == "imap") folder.uidValidity else 0,
            uid = if (account.provider == "imap") server.uid else 0,
            messageId = if (account.provider == "gmail") server.id else "",
            threadId = if (account.provider == "gmail") server.thread else "",
            subject = decoded("Subject"),
            from = decoded("From"),
            to = decoded("To"),
            cc = decoded("Cc"),
            toList = Mime.addresses(decoded("To")),
            ccList = Mime.addresses(decoded("Cc")),
            replyToList = Mime.addresses(decoded("Reply-To")),
            dateMs = Mime.date(parsed.header("Date")),
            internalDate = server.internalDate,
            unread = "\\Seen" !in server.flags,
            flagged = "\\Flagged" in server.flags,
            hasAttachments = parsed.attachments().isNotEmpty(),
            size = server.raw.length.toLong(),
            parts = parsed.attachments().map { MessagePart(it.section, it.fileName ?: "attachment", it.type, it.content.size.toLong(), it.inline) },
        )
    }

    /** Saves the body of one cached IMAP message from the server; its attachment parts stay there (FilesCore.onServer). */
    fun fetchMessage(handle: Long, token: Long, key: JSONObject, password: String, inboxOnly: Boolean): String {
        val store = store(handle, token, key.text("account"), *reading)
        return synchronized(store) {
            val message = store.message(key)
            if (inboxOnly && message.folder != "INBOX") refuse(INPUT)
            message.raw = FilesCore.body(serverText(store, message, password))
            store.save()
            JSONObject().put("key", message.key()).put("offline_available", true).put("body_complete", true).toString()
        }
    }

    /** Saves attachment part [section] of one cached IMAP message from the server, its body saved or not. */
    fun fetchPart(handle: Long, token: Long, key: JSONObject, section: List<Int>, password: String): MessagePart {
        val store = store(handle, token, key.text("account"), *reading)
        return synchronized(store) {
            val message = store.message(key)
            val part = message.parts.firstOrNull { it.section == section } ?: refuse(INPUT)
            val served = Mime.parse(serverText(store, message, password)).attachments().firstOrNull { it.section == section } ?: refuse(CONFLICT)
            part.content = java.util.Base64.getEncoder().encodeToString(served.content)
            store.save()
            part
        }
    }

    /** The RFC 822 text of a cached IMAP message on its server. */
    private fun serverText(store: CoreStore, message: CachedMessage, password: String): String {
        if (message.provider != "imap") refuse(INPUT)
        val address = MailServers.imapLogin(JSONObject(imapAccount(store, message.account).config), password)
        return MailServers.mailbox(address) { box ->
            val folder = box.folder(message.folder)?.takeIf { it.uidValidity == message.uidValidity } ?: refuse(CONFLICT)
            folder.messages.firstOrNull { it.uid == message.uid }?.raw ?: refuse(CONFLICT)
        }
    }

    private fun outboxEntry(store: CoreStore, account: String, row: Long, request: String?): OutboxEntry =
        store.state.outbox.firstOrNull { it.account == account && it.row == row && (request == null || it.request == request) }
            ?: refuse(INPUT)

    /** Sends a queued row over SMTP once its undo window is over: {state: waiting|sent|failed}. */
    fun deliver(handle: Long, token: Long, request: JSONObject, password: String): String {
        val store = store(handle, token, null, HostCore.Kind.SENDER)
        handOver(handle, token, HostCore.Kind.SENDER)
        val config = request.getJSONObject("config")
        return synchronized(store) {
            val entry = outboxEntry(store, config.text("id"), request.getLong("row"), request.text("request"))
            val state = when {
                entry.state == "sent" -> "sent"
                entry.state != "queued" -> "failed"
                !ComposeOperations.ready(entry) -> "waiting"
                else -> {
                    val sender = MailServers.smtpLogin(config, password)
                    send(store, entry, sender)
                }
            }
            JSONObject().put("state", state).toString()
        }
    }

    /**
     * The time a send spends on the line before the server takes the message: system property
     * garrania.host.send_ms (the device console sets one), else none. Cancelling the token ends it.
     */
    private fun handOver(handle: Long, token: Long, kind: HostCore.Kind) {
        val end = System.currentTimeMillis() + (System.getProperty("garrania.host.send_ms")?.toLongOrNull() ?: 0)
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            HostCore.token(handle, token, kind)
        }
    }

    /** Writes the row's message and hands it to the servers; the row becomes sent with a filing ready. */
    private fun send(store: CoreStore, entry: OutboxEntry, sender: String): String {
        val draft = JSONObject(entry.draft)
        val to = ComposeOperations.mailboxes(draft, "to")
        val cc = ComposeOperations.mailboxes(draft, "cc")
        val recipients = listOf("to", "cc", "bcc").flatMap { ComposeOperations.addresses(draft, it) }
        if (recipients.isEmpty()) {
            entry.state = "failed"
            entry.failure = "no recipients"
            store.save()
            return "failed"
        }
        val unknown = DraftOperations.unknownRecipients(recipients)
        if (unknown.isNotEmpty()) {
            entry.state = "failed"
            entry.failure = "no mailbox " + unknown.joinToString()
            store.save()
            return "failed"
        }
        val sentAt = now()
        val raw = DraftOperations.withAttachments(Mime.compose(
            fromName = "",
            fromAddress = sender,
            to = to,
            cc = cc,
            subject = draft.optString("subject"),
            plain = draft.optString("body"),
            html = draft.textOrNull("html"),
            date = sentAt,
            messageId = "<" + java.util.UUID.randomUUID() + "@" + sender.substringAfter('@') + ">",
            inReplyTo = replyParent(store, draft),
        ), DraftOperations.attachments(store, entry.account, draft))
        MailServers.deliver(raw, recipients)
        entry.state = "sent"
        entry.sentAt = sentAt
        entry.message = raw
        entry.filing = "ready"
        entry.filingRevision = 1
        store.save()
        return "sent"
    }

    /** The Message-ID of the saved message a reply draft answers, when its reply_context names one. */
    private fun replyParent(store: CoreStore, draft: JSONObject): String? {
        val context = when (val value = draft.opt("reply_context")) {
            is JSONObject -> value
            is String -> runCatching { JSONObject(value) }.getOrNull()
            else -> null
        } ?: return null
        val key = context.optJSONObject("source") ?: return null
        val message = store.state.messages.firstOrNull { it.account == key.optString("account") && CoreStore.sameKey(it, key) }
        return message?.raw?.let { Mime.parse(it).header("Message-ID")?.trim() }
    }

    /** Files the sent row's message in the account's Sent folder: {outcome: filed|found}. */
    fun fileSentCopy(handle: Long, token: Long, payload: JSONObject, password: String): String {
        val store = store(handle, token, null, HostCore.Kind.SENDER)
        val config = payload.getJSONObject("config")
        return synchronized(store) {
            val entry = outboxEntry(store, config.text("id"), payload.getLong("row"), null)
            if (entry.state != "sent") refuse(INPUT)
            val outcome = if (entry.filing == "filed") {
                "found"
            } else {
                if (payload.getLong("revision") != entry.filingRevision) refuse(CONFLICT)
                val address = MailServers.imapLogin(config, password)
                val raw = entry.message!!
                val messageId = Mime.parse(raw).header("Message-ID")
                entry.filingAttempts += 1
                val folder = ComposeOperations.sentFolder(store, entry)
                MailServers.mailbox(address) { box ->
                    val sent = box.folder(folder) ?: refuse(INPUT)
                    if (sent.messages.any { Mime.parse(it.raw).header("Message-ID") == messageId }) {
                        "found"
                    } else {
                        box.append(folder, raw, listOf("\\Seen"))
                        "filed"
                    }
                }
            }
            entry.filing = "filed"
            store.save()
            JSONObject().put("outcome", outcome).toString()
        }
    }

    /** Gmail send of a queued row: the message reaches its recipients and the sender's SENT label. */
    fun gmailSend(handle: Long, token: Long, payload: JSONObject, access: String): String {
        val store = store(handle, token, null, HostCore.Kind.NETWORK)
        handOver(handle, token, HostCore.Kind.NETWORK)
        return synchronized(store) {
            val account = store.account(payload.text("account")).takeIf { it.provider == "gmail" } ?: refuse(INPUT)
            val address = MailServers.gmailLogin(payload.text("email"), access)
            if (!address.equals(account.email, true)) refuse("GOOGLE-IDENTITY-MISMATCH")
            val entry = outboxEntry(store, account.id, payload.getLong("row"), payload.text("request"))
            if (entry.state == "queued" && ComposeOperations.ready(entry) && send(store, entry, address) == "sent") {
                MailServers.mailbox(address) { box -> box.append("SENT", entry.message!!, listOf("\\Seen")) }
                entry.filing = "filed"
                store.save()
            }
            JSONObject().put("account", account.id).put("email", account.email).put(
                "record",
                JSONObject().put("account", account.id).put("provider", "gmail")
                    .put("entry", JSONObject().put("id", entry.row).put("request", entry.request).put("state", entry.state)),
            ).toString()
        }
    }
}
