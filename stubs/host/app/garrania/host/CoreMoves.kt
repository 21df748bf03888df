// Stands for the native core's moves and flags of IMAP messages (NATIVE.md §2.3 and
// executeMoveNative/executeFlagNative): prepare_move and prepare_flag save the change in the local
// store at once (the message shows in its new folder, or with its new flag) as an intent that is
// "queued"; cancel_move and cancel_flag take a queued intent back; the execute calls carry a queued
// intent out on the played IMAP server and mark it "applied". A move goes to the account's folder
// of that role: Archive, Trash or Junk.
package app.garrania.host

import org.json.JSONObject

object MoveOperations {
    val table: Map<String, Operation> = mapOf(
        "prepare_move" to ::prepareMove,
        "cancel_move" to ::cancelMove,
        "prepare_flag" to ::prepareFlag,
        "flag_intent" to ::flagIntent,
        "cancel_flag" to ::cancelFlag,
    )

    private val folders = mapOf("archive" to "Archive", "trash" to "Trash", "junk" to "Junk")

    fun describe(intent: StoredIntent): JSONObject = JSONObject()
        .put("account", intent.account).put("request", intent.request).put("kind", intent.kind)
        .put("key", JSONObject(intent.key)).put("state", intent.state)
        .put("revision", intent.revision).put("token", intent.token)
        .put(if (intent.kind == "move") "destination" else "flag", intent.action)
        .put("desired", intent.desired).put("prior", intent.prior)

    /** A new intent for an IMAP message; a request id is used once, and a message has one queued change at a time. */
    private fun prepare(store: CoreStore, command: JSONObject, kind: String, action: String, desired: Boolean): StoredIntent {
        val request = command.text("request")
        val message = store.message(command.getJSONObject("key"))
        if (message.provider != "imap" || store.state.intents.any { it.request == request }) refuse(INPUT)
        if (store.state.intents.any { it.state == "queued" && it.account == message.account && it.key == message.keyText }) refuse(CONFLICT)
        val prior = if (action == "flagged") message.flagged else !message.unread
        val intent = StoredIntent(
            message.account, request, kind, message.keyText, action, desired, prior, message.folder,
            sha256(request + now()).take(32), created = now(),
        )
        store.state.intents += intent
        return intent
    }

    private fun prepareMove(store: CoreStore, command: JSONObject): String {
        val destination = folders[command.text("role")] ?: refuse(INPUT)
        val intent = prepare(store, command, "move", destination, true)
        val message = store.message(JSONObject(intent.key))
        message.folder = destination
        intent.key = message.keyText
        store.save()
        return describe(intent).toString()
    }

    private fun prepareFlag(store: CoreStore, command: JSONObject): String {
        val flag = command.text("flag")
        if (flag != "seen" && flag != "flagged") refuse(INPUT)
        val desired = command.getBoolean("desired")
        val intent = prepare(store, command, "flag", flag, desired)
        setFlag(store.message(JSONObject(intent.key)), flag, desired)
        store.save()
        return describe(intent).toString()
    }

    private fun setFlag(message: CachedMessage, flag: String, on: Boolean) {
        if (flag == "seen") message.unread = !on else message.flagged = on
    }

    fun intent(store: CoreStore, account: String, request: String): StoredIntent? =
        store.state.intents.firstOrNull { it.account == account && it.request == request }

    private fun flagIntent(store: CoreStore, command: JSONObject): String =
        intent(store, command.text("account"), command.text("request"))?.takeIf { it.kind == "flag" }
            ?.let { describe(it).toString() } ?: "null"

    /** Takes a queued intent back in the store; one already carried out is refused with ANDROID-CORE-CONFLICT. */
    private fun cancel(store: CoreStore, intent: StoredIntent) {
        if (intent.state != "queued") refuse(CONFLICT)
        val message = store.message(JSONObject(intent.key))
        if (intent.kind == "move") {
            message.folder = intent.origin
            intent.key = message.keyText
        } else {
            setFlag(message, intent.action, intent.prior)
        }
        intent.state = "cancelled"
        store.save()
    }

    private fun cancelMove(store: CoreStore, command: JSONObject): String {
        val intent = intent(store, command.text("account"), command.text("request"))?.takeIf { it.kind == "move" } ?: refuse(INPUT)
        cancel(store, intent)
        return "true"
    }

    private fun cancelFlag(store: CoreStore, command: JSONObject): String {
        val intent = intent(store, command.text("account"), command.text("request"))?.takeIf { it.kind == "flag" } ?: refuse(INPUT)
        if (intent.revision != command.getLong("revision") || intent.token != command.text("token")) refuse(CONFLICT)
        cancel(store, intent)
        return "true"
    }

    /** executeMoveNative / executeFlagNative: {config, request, verify_only} in, the intent out. */
    fun execute(handle: Long, token: Long, payload: JSONObject, password: String, kind: String): String {
        HostCore.token(handle, token, HostCore.Kind.NETWORK)
        val store = HostCore.store(handle)
        val config = payload.getJSONObject("config")
        return synchronized(store) {
            val intent = intent(store, config.text("id"), payload.text("request"))?.takeIf { it.kind == kind } ?: refuse(INPUT)
            val address = MailServers.imapLogin(JSONObject(store.account(intent.account).config), password)
            if (intent.state == "queued" && !payload.getBoolean("verify_only")) {
                val message = store.message(JSONObject(intent.key))
                MailServers.mailbox(address) { box ->
                    val origin = box.folder(intent.origin)?.takeIf { it.uidValidity == message.uidValidity } ?: refuse(CONFLICT)
                    val server = origin.messages.firstOrNull { it.uid == message.uid } ?: refuse(CONFLICT)
                    if (kind == "move") {
                        origin.messages -= server
                        val moved = box.append(intent.action, server.raw, server.flags, server.internalDate)
                        val destination = box.folder(intent.action)!!
                        store.state.messages -= message
                        store.state.messages += CachedMessage(
                            message.account, message.provider, destination.name, destination.uidValidity, moved.uid,
                            subject = message.subject, from = message.from, to = message.to, cc = message.cc,
                            toList = message.toList, ccList = message.ccList, replyToList = message.replyToList,
                            dateMs = message.dateMs, internalDate = message.internalDate, unread = message.unread,
                            flagged = message.flagged, hasAttachments = message.hasAttachments, size = message.size, raw = message.raw,
                        ).also { intent.key = it.keyText }
                    } else {
                        val name = if (intent.action == "seen") "\\Seen" else "\\Flagged"
                        server.flags.remove(name)
                        if (intent.desired) server.flags += name
                    }
                }
                intent.state = "applied"
                store.save()
            }
            describe(intent).toString()
        }
    }
}
