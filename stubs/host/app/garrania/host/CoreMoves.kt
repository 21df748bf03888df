// Stands for the native core's moves and flags (NATIVE.md §1.2 executeMoveNative/executeFlagNative,
// §2.3) and its Gmail actions and label moves (§1.4 gmailActionNative, §2.4). A change is first
// recorded in the store as an intent under the caller's request id; the execute call then applies
// it on the played server and brings the saved copy in line, so a later check or search shows it.
// Moves: review -> queued -> done (or cancelled); an undo is a new move back. Flags show at once in
// the saved copy and stay pending until the server has them; a cancelled flag puts the old state back.
package app.garrania.host

import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject

@Serializable
class MoveIntent(
    val account: String,
    val request: String,
    val key: String,
    var current: String,
    val source: String,
    val destination: String,
    val inventory: String?,
    val subject: String,
    val created: Long,
    val undoOf: String? = null,
    var state: String = "review",
    var undoneBy: String? = null,
)

@Serializable
class FlagIntent(
    val account: String,
    val request: String,
    val key: String,
    val flag: String,
    val desired: Boolean,
    val previous: Boolean,
    val subject: String,
    val created: Long,
    var revision: Long = 1,
    var token: String = CoreStore.revision(),
    var state: String = "pending",
)

object MoveOperations {
    val table: Map<String, Operation> = mapOf(
        "prepare_move" to ::prepareMove,
        "prepare_folder_move" to ::prepareFolderMove,
        "review_move" to ::reviewMove,
        "prepare_move_undo" to ::prepareMoveUndo,
        "cancel_move" to ::cancelMove,
        "message_moves" to ::messageMoves,
        "move_history" to ::moveHistory,
        "prepare_flag" to ::prepareFlag,
        "flag_intent" to ::flagIntent,
        "resume_flag" to ::resumeFlag,
        "cancel_flag" to ::cancelFlag,
        "flag_history" to ::flagHistory,
        "flag_display" to ::flagDisplay,
    )

    private val roles = setOf("archive", "trash", "junk")

    private fun imapMessage(store: CoreStore, key: JSONObject): CachedMessage =
        store.message(key).takeIf { it.provider == "imap" } ?: refuse(INPUT)

    private fun json(intent: MoveIntent) = JSONObject()
        .put("account", intent.account).put("request", intent.request).put("key", JSONObject(intent.key))
        .put("current", JSONObject(intent.current)).put("source", intent.source).put("destination", intent.destination)
        .put("subject", intent.subject).put("state", intent.state).put("created", intent.created)
        .put("undo_of", intent.undoOf ?: JSONObject.NULL).put("undone_by", intent.undoneBy ?: JSONObject.NULL)

    private fun move(store: CoreStore, account: String, request: String): MoveIntent =
        store.state.moves.firstOrNull { it.account == account && it.request == request } ?: refuse(INPUT)

    private fun begin(store: CoreStore, message: CachedMessage, request: String, destination: String, inventory: String?, undoOf: String? = null): String {
        if (request.isBlank() || store.state.moves.any { it.account == message.account && it.request == request }) refuse(CONFLICT)
        if (destination == message.folder) refuse(INPUT)
        if (store.state.moves.any { it.current == message.keyText && it.state in setOf("review", "queued") }) refuse(CONFLICT)
        val intent = MoveIntent(message.account, request, message.keyText, message.keyText, message.folder, destination, inventory, message.subject, now(), undoOf)
        store.state.moves += intent
        store.save()
        return json(intent).toString()
    }

    private fun prepareMove(store: CoreStore, command: JSONObject): String {
        val role = command.text("role")
        val message = imapMessage(store, command.getJSONObject("key"))
        val destination = store.account(message.account).roles[role]?.takeIf { role in roles } ?: refuse(INPUT)
        return begin(store, message, command.text("request"), destination, null)
    }

    private fun prepareFolderMove(store: CoreStore, command: JSONObject): String {
        val inventory = command.text("expected_inventory").takeIf { it.matches(Regex("[0-9a-f]{32}")) } ?: refuse(INPUT)
        val destination = command.text("destination").takeIf { it.isNotBlank() } ?: refuse(INPUT)
        return begin(store, imapMessage(store, command.getJSONObject("key")), command.text("request"), destination, inventory)
    }

    /** With reviewed true a move under review is queued for the server; false leaves it as it is. */
    private fun reviewMove(store: CoreStore, command: JSONObject): String {
        val intent = move(store, command.text("account"), command.text("request"))
        if (command.getBoolean("reviewed")) {
            if (intent.state != "review") refuse(CONFLICT)
            intent.state = "queued"
            store.save()
        }
        return json(intent).toString()
    }

    /** A move back to where a done move took the message from, under review like any move. */
    private fun prepareMoveUndo(store: CoreStore, command: JSONObject): String {
        val original = move(store, command.text("account"), command.text("original"))
        if (original.state != "done" || original.undoneBy != null) refuse(CONFLICT)
        val message = store.state.messages.firstOrNull { it.keyText == original.current } ?: refuse(CONFLICT)
        val reply = begin(store, message, command.text("request"), original.source, original.inventory, original.request)
        original.undoneBy = command.text("request")
        store.save()
        return reply
    }

    private fun cancelMove(store: CoreStore, command: JSONObject): String {
        val intent = move(store, command.text("account"), command.text("request"))
        if (intent.state !in setOf("review", "queued")) refuse(CONFLICT)
        intent.state = "cancelled"
        store.state.moves.firstOrNull { it.account == intent.account && it.request == intent.undoOf }?.undoneBy = null
        store.save()
        return "true"
    }

    private fun messageMoves(store: CoreStore, command: JSONObject): String {
        val key = command.getJSONObject("key")
        return JSONArray(store.state.moves.filter { intent ->
            listOf(intent.key, intent.current).any { CoreStore.sameKeys(JSONObject(it), key) }
        }.map(::json)).toString()
    }

    /** Newest first, 20 a page; a cursor is {created, request}. */
    private fun <T> history(rows: List<T>, command: JSONObject, created: (T) -> Long, request: (T) -> String, pending: (T) -> Boolean, json: (T) -> JSONObject): String {
        val account = command.text("account")
        val before = command.optJSONObject("before")
        val all = rows.sortedWith(compareByDescending(created).thenByDescending(request)).filter { row ->
            (!command.getBoolean("pending_only") || pending(row)) && (before == null || created(row) < before.getLong("created") ||
                (created(row) == before.getLong("created") && request(row) < before.text("request")))
        }
        val page = all.take(20)
        val next = page.lastOrNull()?.takeIf { all.size > page.size }
            ?.let { JSONObject().put("created", created(it)).put("request", request(it)) }
        return JSONObject().put("account", account).put("rows", JSONArray(page.map(json))).put("next", next ?: JSONObject.NULL).toString()
    }

    private fun moveHistory(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        return history(store.state.moves.filter { it.account == account }, command, { it.created }, { it.request },
            { it.state in setOf("review", "queued") }, ::json)
    }

    /** Carries a queued move out on the server; verify_only only looks whether the server already shows it done. */
    fun executeMove(handle: Long, token: Long, payload: JSONObject, password: String): String {
        HostCore.token(handle, token, HostCore.Kind.NETWORK)
        val store = HostCore.store(handle)
        val config = payload.getJSONObject("config")
        return synchronized(store) {
            val intent = move(store, config.text("id"), payload.text("request"))
            if (intent.state == "done") return@synchronized json(intent).toString()
            if (intent.state != "queued") refuse(CONFLICT)
            val message = store.state.messages.firstOrNull { it.keyText == intent.current } ?: refuse(CONFLICT)
            val account = store.account(intent.account)
            val address = MailServers.imapLogin(JSONObject(account.config), password)
            val verifyOnly = payload.getBoolean("verify_only")
            MailServers.mailbox(address) { box ->
                if (intent.inventory != null && intent.inventory != sha256(box.folders.joinToString("\n") { it.name }).take(32)) refuse(CONFLICT)
                val source = box.folder(intent.source)?.takeIf { it.uidValidity == message.uidValidity } ?: refuse(CONFLICT)
                val target = box.folder(intent.destination) ?: refuse(CONFLICT)
                val server = source.messages.firstOrNull { it.uid == message.uid }
                if (server == null || verifyOnly) return@mailbox
                source.messages -= server
                val moved = box.append(target.name, server.raw, server.flags, server.internalDate)
                message.folder = target.name
                store.state.messages -= message
                val copy = MailNetwork.summary(account, target, moved).also { it.raw = message.raw; it.parts = message.parts }
                store.state.messages += copy
                store.state.flags.filter { it.key == intent.current }.forEach { it.state = if (it.state == "pending") "cancelled" else it.state }
                intent.current = copy.keyText
                intent.state = "done"
            }
            store.save()
            json(intent).toString()
        }
    }

    // Flags

    private fun json(intent: FlagIntent) = JSONObject()
        .put("account", intent.account).put("request", intent.request).put("key", JSONObject(intent.key))
        .put("flag", intent.flag).put("desired", intent.desired).put("subject", intent.subject)
        .put("state", intent.state).put("created", intent.created).put("revision", intent.revision).put("token", intent.token)

    private fun flag(store: CoreStore, account: String, request: String): FlagIntent =
        store.state.flags.firstOrNull { it.account == account && it.request == request } ?: refuse(INPUT)

    private fun apply(message: CachedMessage, flag: String, value: Boolean) {
        if (flag == "seen") message.unread = !value else message.flagged = value
    }

    private fun value(message: CachedMessage, flag: String) = if (flag == "seen") !message.unread else message.flagged

    /** Records the change and shows it in the saved copy at once; an older pending change of the same flag is replaced. */
    private fun prepareFlag(store: CoreStore, command: JSONObject): String {
        val message = imapMessage(store, command.getJSONObject("key"))
        val flag = command.text("flag").takeIf { it == "seen" || it == "flagged" } ?: refuse(INPUT)
        val request = command.text("request")
        if (request.isBlank() || store.state.flags.any { it.account == message.account && it.request == request }) refuse(CONFLICT)
        store.state.flags.filter { it.key == message.keyText && it.flag == flag && it.state == "pending" }.forEach { it.state = "replaced" }
        val intent = FlagIntent(message.account, request, message.keyText, flag, command.getBoolean("desired"), value(message, flag), message.subject, now())
        apply(message, flag, intent.desired)
        store.state.flags += intent
        store.save()
        return json(intent).toString()
    }

    private fun flagIntent(store: CoreStore, command: JSONObject): String =
        store.state.flags.firstOrNull { it.account == command.text("account") && it.request == command.text("request") }
            ?.let { json(it).toString() } ?: "null"

    /** The intent as the caller last saw it, by revision and token; anything else is a conflict. */
    private fun seen(store: CoreStore, command: JSONObject): FlagIntent {
        val intent = flag(store, command.text("account"), command.text("request"))
        if (intent.revision != command.getLong("revision") || intent.token != command.text("token")) refuse(CONFLICT)
        return intent
    }

    /** A failed change goes back to pending under a new revision, so that it can be sent again. */
    private fun resumeFlag(store: CoreStore, command: JSONObject): String {
        val intent = seen(store, command)
        if (intent.state !in setOf("pending", "failed")) refuse(CONFLICT)
        val message = store.state.messages.firstOrNull { it.keyText == intent.key } ?: refuse(CONFLICT)
        apply(message, intent.flag, intent.desired)
        intent.state = "pending"
        intent.revision += 1
        intent.token = CoreStore.revision()
        store.save()
        return json(intent).toString()
    }

    private fun cancelFlag(store: CoreStore, command: JSONObject): String {
        val intent = seen(store, command)
        if (intent.state !in setOf("pending", "failed")) refuse(CONFLICT)
        intent.state = "cancelled"
        store.state.messages.firstOrNull { it.keyText == intent.key }?.let { apply(it, intent.flag, intent.previous) }
        store.save()
        return "true"
    }

    private fun flagHistory(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        return history(store.state.flags.filter { it.account == account }, command, { it.created }, { it.request },
            { it.state in setOf("pending", "failed") }, ::json)
    }

    private fun flagDisplay(store: CoreStore, command: JSONObject): String {
        val message = store.message(command.getJSONObject("key"))
        val pending = store.state.flags.filter { it.key == message.keyText && it.state in setOf("pending", "failed") }
        return JSONObject().put("key", message.key()).put("unread", message.unread).put("flagged", message.flagged)
            .put("pending", JSONArray(pending.map(::json))).toString()
    }

    /** Sets or clears the flag on the server; a message the server no longer has fails the change. */
    fun executeFlag(handle: Long, token: Long, payload: JSONObject, password: String): String {
        HostCore.token(handle, token, HostCore.Kind.NETWORK, HostCore.Kind.INBOX)
        val store = HostCore.store(handle)
        val config = payload.getJSONObject("config")
        return synchronized(store) {
            val intent = flag(store, config.text("id"), payload.text("request"))
            if (intent.state != "pending") return@synchronized json(intent).toString()
            val message = store.state.messages.firstOrNull { it.keyText == intent.key } ?: refuse(CONFLICT)
            val address = MailServers.imapLogin(JSONObject(store.account(intent.account).config), password)
            val name = if (intent.flag == "seen") "\\Seen" else "\\Flagged"
            val applied = MailServers.mailbox(address) { box ->
                val server = box.folder(message.folder)?.takeIf { it.uidValidity == message.uidValidity }
                    ?.messages?.firstOrNull { it.uid == message.uid } ?: return@mailbox false
                if (!payload.getBoolean("verify_only")) {
                    server.flags.remove(name)
                    if (intent.desired) server.flags += name
                }
                (name in server.flags) == intent.desired
            }
            if (!applied && !payload.getBoolean("verify_only")) {
                intent.state = "failed"
            } else if (applied) {
                intent.state = "done"
            }
            store.save()
            json(intent).toString()
        }
    }
}

@Serializable
class GmailIntent(
    val account: String,
    val request: String,
    val key: String,
    val action: String,
    val subject: String,
    val created: Long,
    val seq: Long,
    val source: String? = null,
    val destination: String? = null,
    val batch: String? = null,
    var state: String = "queued",
)

/** Gmail actions and label moves (NATIVE.md §2.4): intents in the store, carried out by gmailActionNative. */
object GmailActionOperations {
    val table: Map<String, Operation> = mapOf(
        "gmail_action_snapshot" to ::snapshot,
        "gmail_prepare_action" to ::prepareAction,
        "gmail_review_action" to ::reviewAction,
        "gmail_cancel_action" to ::cancelAction,
        "gmail_prepare_action_batch" to ::prepareBatch,
        "gmail_action_page" to ::actionPage,
        "gmail_move_choices" to ::moveChoices,
        "gmail_check_label_move" to ::checkLabelMove,
        "gmail_prepare_label_move" to ::prepareLabelMove,
        "gmail_prepare_label_move_batch" to ::prepareLabelMoveBatch,
    )

    private val actions = setOf(
        "move_label", "mark_read", "mark_unread", "archive", "trash", "restore_from_trash", "star", "unstar", "mark_spam", "mark_not_spam",
    )

    /** Where a message with no label left is kept on the played server; it is no label. */
    const val ALL_MAIL = "ALL_MAIL"
    private val system = mapOf("INBOX" to "Inbox", "TRASH" to "Trash", "SPAM" to "Spam")

    private fun gmailMessage(store: CoreStore, key: JSONObject): CachedMessage =
        store.message(key).takeIf { it.provider == "gmail" } ?: refuse(INPUT)

    /** The message's label ids as Gmail gives them: its labels, STARRED and UNREAD. */
    fun labels(message: CachedMessage): List<String> = message.labels.ifEmpty { listOf(message.folder) }.filter { it != ALL_MAIL } +
        listOfNotNull("STARRED".takeIf { message.flagged }, "UNREAD".takeIf { message.unread })

    private fun name(store: CoreStore, account: String, id: String?): String = id?.let { system[it] ?: it } ?: ""

    private fun json(store: CoreStore, intent: GmailIntent) = JSONObject()
        .put("account", intent.account).put("request", intent.request).put("key", JSONObject(intent.key))
        .put("action", intent.action).put("subject", intent.subject).put("state", intent.state).put("created", intent.created)
        .put("id", intent.seq).put("readback_ready", intent.state == "confirmed")
        .put("label_move", if (intent.action != "move_label") JSONObject.NULL else JSONObject()
            .put("source", intent.source ?: JSONObject.NULL).put("source_name", name(store, intent.account, intent.source))
            .put("destination", intent.destination).put("destination_name", name(store, intent.account, intent.destination)))

    private fun snapshot(store: CoreStore, command: JSONObject): String {
        val message = gmailMessage(store, command.getJSONObject("key"))
        val intents = store.state.gmailActions.filter { it.key == message.keyText }.sortedBy { it.seq }
        // The history_id sent here is the message's internal date written as text, unlike Gmail,
        // whose historyId is a separate mailbox change counter that moves on each change to the
        // message and is unrelated to its internal date.
        return JSONObject().put("key", message.key()).put("intents", JSONArray(intents.map { json(store, it) }))
            .put("labels", JSONArray(labels(message))).put("thread_id", message.threadId)
            .put("history_id", message.internalDate.toString()).toString()
    }

    private fun intent(store: CoreStore, account: String, request: String): GmailIntent =
        store.state.gmailActions.firstOrNull { it.account == account && it.request == request } ?: refuse(INPUT)

    /** Records an action on one message; a message with an unsettled action takes no other. */
    private fun begin(store: CoreStore, item: JSONObject, action: String, batch: String?, source: String? = null, destination: String? = null): GmailIntent {
        val message = gmailMessage(store, item.getJSONObject("key"))
        val request = item.text("request")
        if (action !in actions || item.text("thread_id") != message.threadId || !item.text("history_id").matches(Regex("[0-9]{1,20}"))) refuse(INPUT)
        if (store.state.gmailActions.any { it.account == message.account && it.request == request }) refuse(CONFLICT)
        if (store.state.gmailActions.any { it.key == message.keyText && it.state in setOf("queued", "applying") }) refuse(CONFLICT)
        val seq = (store.state.gmailActions.maxOfOrNull { it.seq } ?: 0) + 1
        val intent = GmailIntent(message.account, request, message.keyText, action, message.subject, now(), seq, source, destination, batch)
        store.state.gmailActions += intent
        store.state.gmailActions.filter { it.account == message.account }.dropLast(500).forEach { store.state.gmailActions -= it }
        return intent
    }

    private fun prepareAction(store: CoreStore, command: JSONObject): String {
        val intent = begin(store, command, command.text("action").takeIf { it != "move_label" } ?: refuse(INPUT), null)
        store.save()
        return json(store, intent).toString()
    }

    /** The action's state now; a message whose labels already show a label move settles it. */
    private fun reviewAction(store: CoreStore, command: JSONObject): String {
        val message = gmailMessage(store, command.getJSONObject("key"))
        val intent = intent(store, message.account, command.text("request"))
        if (intent.state == "uncertain" && intent.action == "move_label" && moved(message, intent)) {
            intent.state = "confirmed"
            store.save()
        }
        return intent.state
    }

    private fun cancelAction(store: CoreStore, command: JSONObject): String {
        val message = gmailMessage(store, command.getJSONObject("key"))
        val intent = intent(store, message.account, command.text("request"))
        if (intent.state != "queued") refuse(CONFLICT)
        intent.state = "cancelled"
        store.save()
        return intent.state
    }

    private fun account(store: CoreStore, command: JSONObject): StoredAccount {
        val config = command.getJSONObject("config")
        val account = store.account(config.text("id"))
        if (account.provider != "gmail" || !account.email.equals(config.text("email"), true)) refuse(INPUT)
        return account
    }

    private fun batch(store: CoreStore, command: JSONObject, begin: (JSONObject, String) -> GmailIntent): String {
        val account = account(store, command)
        val items = command.getJSONArray("items")
        if (items.length() !in 1..100) refuse(INPUT)
        val batch = CoreStore.revision()
        val intents = List(items.length()) { items.getJSONObject(it) }.map { item ->
            if (item.getJSONObject("key").optString("account") != account.id) refuse(INPUT)
            begin(item, batch)
        }
        store.save()
        return JSONObject().put("account", account.id).put("email", account.email).put("batch", batch).put("pending_only", false)
            .put("entries", JSONArray(intents.map { json(store, it) })).put("next", JSONObject.NULL).toString()
    }

    private fun prepareBatch(store: CoreStore, command: JSONObject): String {
        val action = command.text("action").takeIf { it != "move_label" } ?: refuse(INPUT)
        return batch(store, command) { item, batch -> begin(store, item, action, batch) }
    }

    /** Newest first; before is the id of the last entry shown. */
    private fun actionPage(store: CoreStore, command: JSONObject): String {
        val account = account(store, command)
        val limit = command.getInt("limit").takeIf { it in 1..100 } ?: refuse(INPUT)
        val before = command.longOrNull("before")
        val pendingOnly = command.getBoolean("pending_only")
        val all = store.state.gmailActions.filter { intent ->
            intent.account == account.id && (before == null || intent.seq < before) &&
                (!pendingOnly || intent.state in setOf("queued", "applying", "uncertain"))
        }.sortedByDescending { it.seq }
        val page = all.take(limit)
        return JSONObject().put("account", account.id).put("email", account.email).put("pending_only", pendingOnly)
            .put("entries", JSONArray(page.map { json(store, it) }))
            .put("next", if (all.size > page.size) page.last().seq else JSONObject.NULL).toString()
    }

    /** The labels a message can move between: those of the saved mail and the system ones; revision names the list. */
    private fun choices(store: CoreStore, account: String): Pair<List<String>, String> {
        val ids = (system.keys + store.state.messages.filter { it.account == account }.flatMap { labels(it) })
            .filter { it !in setOf("STARRED", "UNREAD", "SENT", "DRAFT") }.distinct().sorted()
        return ids to sha256(ids.joinToString("\n")).take(32)
    }

    private fun moveChoices(store: CoreStore, command: JSONObject): String {
        val account = account(store, command)
        val (ids, revision) = choices(store, account.id)
        return JSONObject().put("labels", JSONArray(ids.map { JSONObject().put("id", it).put("name", name(store, account.id, it)) }))
            .put("revision", revision).toString()
    }

    private fun moved(message: CachedMessage, intent: GmailIntent): Boolean {
        val labels = labels(message)
        return intent.destination in labels && (intent.source == null || intent.source !in labels)
    }

    private fun checkLabelMove(store: CoreStore, command: JSONObject): String {
        val message = gmailMessage(store, command.getJSONObject("key"))
        val intent = intent(store, message.account, command.text("request"))
        return (intent.action == "move_label" && intent.state == "confirmed" && moved(message, intent)).toString()
    }

    private fun labelMove(store: CoreStore, item: JSONObject, source: String?, destination: String, revision: String, batch: String?): GmailIntent {
        val message = gmailMessage(store, item.getJSONObject("key"))
        val (ids, current) = choices(store, message.account)
        if (revision != current) refuse(CONFLICT)
        val labels = labels(message)
        if (destination !in ids || (source == null && destination in labels) || (source != null && source !in labels) || source == destination) refuse(INPUT)
        return begin(store, item, "move_label", batch, source, destination)
    }

    private fun prepareLabelMove(store: CoreStore, command: JSONObject): String {
        val intent = labelMove(store, command, command.textOrNull("source"), command.text("destination"), command.text("revision"), null)
        store.save()
        return json(store, intent).toString()
    }

    private fun prepareLabelMoveBatch(store: CoreStore, command: JSONObject): String = batch(store, command) { item, batch ->
        labelMove(store, item, item.textOrNull("source"), command.text("destination"), command.text("revision"), batch)
    }

    /** Carries a queued action out on the played Gmail server and takes the message's labels and flags back into the store. */
    fun gmailAction(handle: Long, token: Long, payload: JSONObject, access: String): String {
        val gmail = GmailNetwork.signIn(handle, token, payload, access)
        val (store, account, address) = Triple(gmail.store, gmail.account, gmail.address)
        return synchronized(store) {
            val intent = intent(store, account.id, payload.text("request"))
            if (intent.state == "queued") {
                val message = store.state.messages.firstOrNull { it.keyText == intent.key }
                intent.state = if (message == null) "rejected" else MailServers.mailbox(address) { box -> apply(box, message, intent) }
                store.save()
            }
            JSONObject().put("account", account.id).put("email", account.email)
                .put("intent", json(store, intent)).toString()
        }
    }

    private fun apply(box: ServerMailbox, message: CachedMessage, intent: GmailIntent): String {
        val copies = box.folders.filter { folder -> folder.messages.any { it.id == message.messageId } }
        val first = copies.firstOrNull()?.messages?.first { it.id == message.messageId } ?: return "rejected"
        fun flag(name: String, on: Boolean) = copies.forEach { folder ->
            folder.messages.filter { it.id == message.messageId }.forEach { it.flags.remove(name); if (on) it.flags += name }
        }
        val labels = copies.map { it.name }.toMutableSet()
        when (intent.action) {
            "archive" -> labels -= "INBOX"
            "trash" -> { labels.clear(); labels += "TRASH" }
            "restore_from_trash" -> { labels -= "TRASH"; labels += "INBOX" }
            "mark_spam" -> { labels -= "INBOX"; labels += "SPAM" }
            "mark_not_spam" -> { labels -= "SPAM"; labels += "INBOX" }
            "star", "unstar" -> flag("\\Flagged", intent.action == "star")
            "mark_read", "mark_unread" -> flag("\\Seen", intent.action == "mark_read")
            "move_label" -> {
                intent.source?.let { labels -= it }
                if (box.folder(intent.destination!!) == null) return "rejected"
                labels += intent.destination
            }
        }
        labels -= ALL_MAIL
        if (labels.isEmpty()) labels += ALL_MAIL
        if (box.folder(ALL_MAIL) == null) box.folders += ServerFolder(ALL_MAIL, first.internalDate % 4_000_000_000L + 1)
        box.folders.forEach { folder ->
            val held = folder.messages.any { it.id == message.messageId }
            if (held && folder.name !in labels) folder.messages.removeAll { it.id == message.messageId }
            if (!held && folder.name in labels) {
                folder.messages += ServerMessage(folder.nextUid++, first.id, first.thread, first.flags.toMutableList(), first.internalDate, first.raw)
            }
        }
        message.labels = labels.filter { it != ALL_MAIL }.sorted().toMutableList()
        message.folder = if ("INBOX" in labels) "INBOX" else labels.first()
        message.unread = "\\Seen" !in first.flags
        message.flagged = "\\Flagged" in first.flags
        return "confirmed"
    }

    /** Gmail's server search over every label but Trash and Spam: 25 a page, newest first; the matching headers are saved. */
    fun gmailSearch(handle: Long, token: Long, payload: JSONObject, access: String): String {
        val gmail = GmailNetwork.signIn(handle, token, payload, access)
        val (store, account, address) = Triple(gmail.store, gmail.account, gmail.address)
        return synchronized(store) {
            val query = SearchOperations.parse(payload.text("query"))
            val seen = if (payload.isNull("seen")) null else payload.getBoolean("seen")
            val after = payload.longOrNull("after")
            val hits = MailServers.mailbox(address) { box ->
                box.folders.filter { it.name !in setOf("TRASH", "SPAM") }.flatMap { folder -> folder.messages.map { folder to it } }
                    .distinctBy { it.second.id }
                    .filter { (_, server) ->
                        (seen == null || seen == ("\\Seen" in server.flags)) && (after == null || server.internalDate < after) && query.matches(server)
                    }
                    .sortedByDescending { it.second.internalDate }
                    .map { (folder, server) -> Triple(folder, server, box.folders.filter { f -> f.messages.any { it.id == server.id } }.map { it.name }) }
            }
            val page = hits.take(25)
            val rows = page.map { (folder, server, labels) ->
                val cached = store.state.messages.firstOrNull { it.account == account.id && it.messageId == server.id }
                    ?: MailNetwork.summary(account, folder, server).also { store.state.messages += it }
                cached.labels = labels.filter { it != ALL_MAIL }.sorted().toMutableList()
                cached.folder = if ("INBOX" in labels) "INBOX" else labels.first()
                cached.unread = "\\Seen" !in server.flags
                cached.flagged = "\\Flagged" in server.flags
                cached
            }
            store.save()
            JSONObject().put("account", account.id).put("email", account.email)
                .put("headers", JSONArray(rows.map(InboxOperations::header)))
                .put("next", if (hits.size > page.size) page.last().second.internalDate else JSONObject.NULL).toString()
        }
    }
}
