// Stands for the native core's search (NATIVE.md §1.1, §2.2): search over saved mail with the filter
// words CachedSearchFilters writes (from:"…", after:YYYY-MM-DD, before:YYYY-MM-DD, has:attachment),
// the refresh of a shown selection, the background search index and the server search of an IMAP
// folder (searchProviderNative), whose matching headers are saved in the store.
package app.garrania.host

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneId

object SearchOperations {
    val table: Map<String, Operation> = mapOf(
        "search" to ::search,
        "cached_selection" to ::cachedSelection,
        "validate_server_search" to ::validateServerSearch,
    )

    /** A parsed query: free words plus the filters; all must hold. */
    class Query(val words: List<String>, val from: String?, val after: Long?, val before: Long?, val attachments: Boolean) {
        fun matches(subject: String, from: String, to: String, cc: String, body: () -> String?, date: Long, attachments: Boolean): Boolean {
            val header = listOf(subject, from, to, cc).joinToString("\n").lowercase()
            return (this.from == null || this.from in from.lowercase()) &&
                (after == null || date >= after) && (before == null || date < before) &&
                (!this.attachments || attachments) &&
                words.all { word -> word in header || body()?.lowercase()?.contains(word) == true }
        }

        fun matches(server: ServerMessage): Boolean {
            val parsed = Mime.parse(server.raw)
            fun header(name: String) = Mime.decodeWords(parsed.header(name) ?: "")
            return matches(header("Subject"), header("From"), header("To"), header("Cc"), { parsed.plain() },
                Mime.date(parsed.header("Date")) ?: server.internalDate, parsed.attachments().isNotEmpty())
        }

        fun matches(message: CachedMessage): Boolean = matches(
            message.subject, message.from, message.to, message.cc,
            { message.raw?.let { Mime.parse(it).plain() } }, message.dateMs ?: message.internalDate, message.hasAttachments,
        )
    }

    fun parse(text: String): Query {
        val query = text.trim()
        if (query.isEmpty() || query.codePointCount(0, query.length) > 512 || query.any { it.isISOControl() }) refuse(INPUT)
        val words = mutableListOf<String>()
        var from: String? = null
        var after: Long? = null
        var before: Long? = null
        var attachments = false
        fun day(value: String): Long = runCatching { LocalDate.parse(value) }.getOrNull()
            ?.atStartOfDay(ZoneId.systemDefault())?.toInstant()?.toEpochMilli() ?: refuse(INPUT)
        Regex("from:\"((?:\\\\.|[^\"\\\\])*)\"|from:(\\S+)|(after|before):(\\S+)|has:attachment|\"([^\"]*)\"|(\\S+)").findAll(query).forEach { match ->
            val (quoted, plain, dateWord, date, phrase, word) = match.destructured
            when {
                match.value.startsWith("from:") ->
                    from = (quoted.replace(Regex("\\\\(.)"), "$1").ifEmpty { plain }).lowercase()
                dateWord == "after" -> after = day(date)
                dateWord == "before" -> before = day(date)
                match.value == "has:attachment" -> attachments = true
                phrase.isNotEmpty() -> words += phrase.lowercase()
                word.isNotEmpty() -> words += word.lowercase()
            }
        }
        return Query(words, from, after, before, attachments)
    }

    /** Saved mail of the registered accounts (or the one named) matching the query, newest first. */
    private fun search(store: CoreStore, command: JSONObject): String {
        val query = parse(command.text("query"))
        val hits = InboxOperations.filtered(store, command).filter(query::matches)
        return InboxOperations.page(hits, command.optJSONObject("cursor"), 50).toString()
    }

    /** The shown rows again, as they are now; rows that no longer match the query or the filters are left out. */
    private fun cachedSelection(store: CoreStore, command: JSONObject): String {
        val keys = command.getJSONArray("keys")
        val query = command.text("query").takeIf { it.isNotBlank() }?.let(::parse)
        val shown = InboxOperations.filtered(store, command)
        val rows = List(keys.length()) { keys.getJSONObject(it) }.mapNotNull { key ->
            shown.firstOrNull { it.account == key.optString("account") && CoreStore.sameKey(it, key) }
        }.filter { query == null || query.matches(it) }
        return JSONObject().put("headers", JSONArray(rows.map(InboxOperations::header))).toString()
    }

    /** The query a server search will send, trimmed; one it cannot send is refused. */
    private fun validateServerSearch(store: CoreStore, command: JSONObject): String {
        val query = command.text("query").trim()
        parse(query)
        if (query.toByteArray(Charsets.UTF_8).size > 1024) refuse(INPUT)
        return query
    }

    /** Index epochs and the saved messages each has indexed. */
    private val indexed = HashMap<Long, MutableSet<String>>()

    fun controlIndex(handle: Long, active: Boolean): Long {
        HostCore.store(handle)
        if (!active) return 0L
        return HostCore.nextId().also { synchronized(indexed) { indexed[it] = mutableSetOf() } }
    }

    /** Indexes up to 25 saved messages of the epoch a turn; pending while saved messages are left. */
    fun advanceIndex(handle: Long, epoch: Long): String {
        val store = HostCore.store(handle)
        val keys = synchronized(store) { store.state.messages.map { it.keyText } }
        return synchronized(indexed) {
            val done = indexed[epoch] ?: refuse(INPUT)
            val next = keys.filter { it !in done }.take(25)
            done += next
            JSONObject().put("indexed", next.size).put("pending", keys.any { it !in done }).toString()
        }
    }

    /** The IMAP server search of one folder: matching headers are saved in the store; 25 a page, newest UID first. */
    fun searchProvider(handle: Long, token: Long, payload: JSONObject, password: String): String {
        HostCore.token(handle, token, HostCore.Kind.NETWORK)
        val store = HostCore.store(handle)
        return synchronized(store) {
            val account = store.account(payload.text("account")).takeIf { it.provider == "imap" } ?: refuse(INPUT)
            val folderName = payload.text("folder")
            val query = parse(payload.text("query"))
            val seen = if (payload.isNull("seen")) null else payload.getBoolean("seen")
            val after = payload.longOrNull("after")
            val address = MailServers.imapLogin(JSONObject(account.config), password)
            val (folder, hits) = MailServers.mailbox(address) { box ->
                val folder = box.folder(folderName) ?: refuse(INPUT)
                folder to folder.messages.filter { server ->
                    (seen == null || seen == ("\\Seen" in server.flags)) && (after == null || server.uid < after) && query.matches(server)
                }.sortedByDescending { it.uid }
            }
            val page = hits.take(25)
            saveHeaders(store, account, folder, page)
            store.save()
            val rows = page.map { server ->
                store.state.messages.first { it.account == account.id && it.folder == folder.name && it.uid == server.uid }
            }
            JSONObject().put("account", account.id).put("folder", folder.name)
                .put("headers", JSONArray(rows.map(InboxOperations::header)))
                .put("next", if (hits.size > page.size) page.last().uid else JSONObject.NULL).toString()
        }
    }
}

/** Saves the headers of [servers] of [folder] that the store lacks and takes over the flags of those it has. */
fun saveHeaders(store: CoreStore, account: StoredAccount, folder: ServerFolder, servers: List<ServerMessage>) {
    for (server in servers) {
        val cached = store.state.messages.firstOrNull {
            it.account == account.id && it.folder == folder.name && it.uidValidity == folder.uidValidity && it.uid == server.uid
        }
        if (cached == null) {
            store.state.messages += MailNetwork.summary(account, folder, server)
        } else {
            cached.unread = "\\Seen" !in server.flags
            cached.flagged = "\\Flagged" in server.flags
        }
    }
}
