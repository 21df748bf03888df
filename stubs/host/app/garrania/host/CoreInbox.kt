// Stands for the native core's reading side of the local store (NATIVE.md §2.2): the unified inbox
// and the saved message, body and conversation of a message key. Pages are newest first by internal
// date; a cursor is {before_ms, before_key}. A message's category (priority or other) comes from the
// choices and sender rules of CoreReading.kt.
package app.garrania.host

import org.json.JSONArray
import org.json.JSONObject

object InboxOperations {
    val table: Map<String, Operation> = mapOf(
        "inbox" to ::inbox,
        "cached_message" to ::cachedMessage,
        "cached_body_available" to ::cachedBodyAvailable,
        "cached_conversation" to ::cachedConversation,
    )

    private const val PAGE = 50

    private fun inbox(store: CoreStore, command: JSONObject): String =
        page(filtered(store, command).filter { it.folder == "INBOX" }, command.optJSONObject("cursor"), command.optInt("limit", PAGE)).toString()

    /** Messages of the registered accounts (or the one named) that pass the read and category filters. */
    fun filtered(store: CoreStore, command: JSONObject): List<CachedMessage> {
        val account = command.textOrNull("account")
        val accounts = store.state.accounts.map { it.id }.filter { account == null || it == account }
        val read = command.optString("read", "all")
        val category = command.optString("category", "all")
        if (read !in setOf("all", "read", "unread") || category !in setOf("all", "priority", "other")) refuse(INPUT)
        return store.state.messages.filter { message ->
            message.account in accounts &&
                (read == "all" || (read == "unread") == message.unread) &&
                (category == "all" || ReadingOperations.category(store, message) == category)
        }
    }

    fun page(messages: List<CachedMessage>, cursor: JSONObject?, limit: Int): JSONObject {
        val order = compareByDescending<CachedMessage> { it.internalDate }.thenByDescending { it.keyText }
        var rest = messages.sortedWith(order)
        if (cursor != null) {
            val beforeMs = cursor.getLong("before_ms")
            val beforeKey = cursor.text("before_key")
            rest = rest.filter { it.internalDate < beforeMs || (it.internalDate == beforeMs && it.keyText < beforeKey) }
        }
        val page = rest.take(limit.coerceIn(1, 500))
        val next = if (rest.size > page.size) {
            JSONObject().put("before_ms", page.last().internalDate).put("before_key", page.last().keyText)
        } else {
            JSONObject.NULL
        }
        return JSONObject().put("headers", JSONArray(page.map(::header))).put("next", next)
    }

    fun header(message: CachedMessage): JSONObject = JSONObject()
        .put("key", message.key())
        .put("subject", message.subject)
        .put("from", message.from)
        .put("unread", message.unread)
        .put("sort_timestamp_ms", message.internalDate)
        .put("timestamp_source", "internal_date")
        .put("has_attachments", message.hasAttachments)

    private fun cachedMessage(store: CoreStore, command: JSONObject): String {
        val message = store.message(command.getJSONObject("key"))
        val parsed = message.raw?.let(Mime::parse)
        val plain = parsed?.plain()
        val files = message.parts.filter { message.provider == "imap" || message.raw != null }.map { part ->
            JSONObject().put("name", part.name).put("media_type", part.mediaType)
                .put("bytes", part.bytes).put("inline", part.inline).put("cached", FilesCore.saved(message, part.section) != null)
                .put("section", JSONArray(part.section))
        }
        val source = plain?.let(::aiBody)?.takeIf { it.isNotBlank() }?.let { body ->
            JSONObject().put("message", message.keyText).put("message_revision", sha256(message.raw!!)).put("body", body)
        }
        return JSONObject()
            .put("key", message.key())
            .put("subject", message.subject)
            .put("from", message.from)
            .put("to", message.to)
            .put("cc", message.cc)
            .put("date_ms", message.dateMs ?: message.internalDate)
            .put("plain", plain ?: JSONObject.NULL)
            .put("html", parsed?.html() ?: JSONObject.NULL)
            .put("offline_available", message.raw != null)
            .put("body_complete", message.raw != null)
            .put("files", JSONArray(files))
            .put(
                "recipient_headers",
                JSONObject().put("to", JSONArray(message.toList)).put("cc", JSONArray(message.ccList))
                    .put("reply_to", JSONArray(message.replyToList)),
            )
            .put("ai_source", source ?: JSONObject.NULL)
            .toString()
    }

    /** The body as the local AI reads it: no control characters but line breaks and tabs, at most 64 KiB. */
    private fun aiBody(plain: String): String {
        var body = plain.filter { !it.isISOControl() || it == '\n' || it == '\r' || it == '\t' }
        while (body.toByteArray(Charsets.UTF_8).size > 65_536) body = body.dropLast(maxOf(1, body.length / 10))
        return body
    }

    private fun cachedBodyAvailable(store: CoreStore, command: JSONObject): String =
        (store.message(command.getJSONObject("key")).raw != null).toString()

    /** The saved messages of the same thread (Gmail thread, else the same subject without Re:/Fwd:), oldest first. */
    private fun cachedConversation(store: CoreStore, command: JSONObject): String {
        val message = store.message(command.getJSONObject("key"))
        fun topic(subject: String) = subject.replace(Regex("^(\\s*(re|fwd?|aw|wg)\\s*:\\s*)+", RegexOption.IGNORE_CASE), "").trim().lowercase()
        val thread = store.state.messages.filter { other ->
            other.account == message.account && if (message.provider == "gmail") {
                other.threadId == message.threadId
            } else {
                topic(other.subject) == topic(message.subject)
            }
        }.sortedWith(compareBy<CachedMessage> { it.internalDate }.thenBy { it.keyText })
        return JSONObject().put("key", message.key())
            .put("messages", JSONArray(thread.map { header(it).put("offline_available", it.raw != null) })).toString()
    }
}
