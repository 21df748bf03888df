// Stands for the rest of the native core's compose side (NATIVE.md §2.5 and attachFileNative,
// checkSentCopyNative): the files attached to drafts, drafts kept aside and restored, replies and
// forwards prepared from saved mail, recipient suggestions from saved mail, the sanitizer of composed
// HTML, undo, cancel, restore and return of outbox rows, the messages sent from this device and the
// recheck of their Sent copies. The open draft, the outbox and delivery are in CoreCompose.kt and
// CoreNetwork.kt.
package app.garrania.host

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

object DraftOperations {
    val table: Map<String, Operation> = mapOf(
        "sanitize_compose_html" to ::sanitize,
        "recipient_suggestions" to ::suggestions,
        "compose_files" to ::files,
        "shelved_drafts" to ::shelved,
        "read_shelved_draft" to ::readShelved,
        "restore_shelved_draft" to ::restoreShelved,
        "undo_compose_queue" to ::undo,
        "cancel_compose_queue" to ::cancel,
        "restore_cancelled_compose" to ::restoreCancelled,
        "return_failed_compose" to ::returnFailed,
        "saved_sent_message" to ::savedSentMessage,
        "resolve_compose_handoff" to ::resolveHandoff,
        "prepare_reply" to ::prepareReply,
        "prepare_forward" to ::prepareForward,
    )

    private const val MAX_FILE_BYTES = 25L * 1024 * 1024

    /** A valid mailbox as typed: one address with a local part, an @ and a dotted domain. */
    fun validMailbox(entry: String): Boolean =
        Mime.addresses(entry).singleOrNull()?.matches(Regex("[^@\\s<>,;\"]+@[^@\\s<>,;\"]+\\.[^@\\s<>,;\"]+")) == true

    /** Every mailbox typed in a draft's recipient fields, valid or not. */
    fun typedMailboxes(draft: JSONObject): List<String> = listOf("to", "cc", "bcc").flatMap { field ->
        when (val value = draft.opt(field)) {
            is JSONArray -> List(value.length()) { value.getString(it) }.flatMap(Mime::split)
            is String -> Mime.split(value)
            else -> emptyList()
        }
    }.map { it.trim() }.filter { it.isNotEmpty() }

    /** Recipients that a played server would refuse: its own domain, but no mailbox of that address. */
    fun unknownRecipients(recipients: List<String>): List<String> {
        val settings = MailServers.settings()
        val domains = settings.hosts.flatMap { host -> host.mailboxes.map { it.address.substringAfter('@') } }.toSet() +
            listOfNotNull(settings.gmail?.domain)
        return recipients.filter { it.substringAfter('@').lowercase() in domains && !MailServers.receives(it) }
    }

    // Composed HTML: only the tags and attributes RichComposeBody writes stay; script and style lose their content.
    private fun sanitize(store: CoreStore, command: JSONObject): String {
        val html = command.text("html")
        if (html.length > 512 * 1024) refuse(INPUT)
        val dropped = html.replace(Regex("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>"), "")
        val clean = Regex("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>").replace(dropped) { match ->
            val closing = match.groupValues[1] == "/"
            val tag = match.groupValues[2].lowercase()
            val attributes = Regex("([a-zA-Z-]+)\\s*=\\s*\"([^\"]*)\"").findAll(match.groupValues[3])
                .associate { it.groupValues[1].lowercase() to it.groupValues[2] }
            when {
                tag in setOf("strong", "em", "u") -> "<${match.groupValues[1]}$tag>"
                tag == "br" && !closing -> "<br>"
                tag == "div" -> if (closing) "</div>" else if (attributes["style"]?.startsWith("white-space") == true) "<div style=\"white-space:pre-wrap\">" else "<div>"
                tag == "a" && closing -> "</a>"
                tag == "a" -> attributes["href"]?.takeIf { Regex("(?i)(https?://[^\\s/@]+|mailto:\\S).*").matches(it) }
                    ?.let { "<a href=\"$it\" rel=\"noreferrer noopener\">" } ?: ""
                tag == "img" && !closing -> attributes["src"]?.takeIf { it.startsWith("cid:") }
                    ?.let { src -> "<img src=\"$src\" alt=\"${attributes["alt"] ?: "Image"}\">" } ?: ""
                else -> ""
            }
        }
        return JSONObject.quote(clean)
    }

    /** Saved correspondents of the account whose name or address contains the query. */
    private fun suggestions(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account"))
        val query = command.text("query").trim().lowercase()
        if (query.isEmpty() || query.length > 320) return "[]"
        val typed = store.state.messages.filter { it.account == account.id }.flatMap { Mime.split(it.from) + Mime.split(it.to) + Mime.split(it.cc) } +
            store.state.outbox.filter { it.account == account.id }.flatMap { typedMailboxes(JSONObject(it.draft)) }
        val rows = typed.filter(::validMailbox).map { entry ->
            val address = Mime.addresses(entry).single().lowercase()
            address to if ('<' in entry) Mime.decodeWords(entry.substringBefore('<').trim().removeSurrounding("\"")) else ""
        }.filter { (address, name) ->
            !address.equals(account.email, true) && (query in address || query in name.lowercase())
        }.groupBy({ it.first }, { it.second }).map { (address, names) ->
            JSONObject().put("email", address).put("name", names.firstOrNull { it.isNotEmpty() }.orEmpty())
        }
        return JSONArray(rows.take(8)).toString()
    }

    private fun fileJson(file: ComposeFile) = JSONObject().put("id", file.id).put("name", file.name)
        .put("media_type", file.mediaType).put("bytes", file.bytes).put("inline", file.inline)

    private fun files(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        val ids = command.getJSONArray("ids").let { list -> List(list.length()) { list.getString(it) } }
        val inline = command.optBoolean("include_inline")
        return JSONArray(ids.mapNotNull { id -> store.state.files.firstOrNull { it.account == account && it.id == id } }
            .filter { inline || !it.inline }.map(::fileJson)).toString()
    }

    /** The files of a draft as the MIME parts the sent message carries. */
    fun attachments(store: CoreStore, account: String, draft: JSONObject): List<ComposeFile> {
        val ids = draft.optJSONArray("attachments") ?: return emptyList()
        return List(ids.length()) { ids.getString(it) }.mapNotNull { id -> store.state.files.firstOrNull { it.account == account && it.id == id } }
    }

    /** [raw] as multipart/mixed with [files] after its body; [raw] as it is when there are none. */
    fun withAttachments(raw: String, files: List<ComposeFile>): String {
        if (files.isEmpty()) return raw
        val head = raw.substringBefore("\r\n\r\n")
        val body = raw.substringAfter("\r\n\r\n")
        val lines = head.split("\r\n")
        val content = lines.dropWhile { !it.startsWith("Content-Type:") }
        val boundary = "=_mixed_" + UUID.randomUUID().toString().replace("-", "")
        val parts = mutableListOf<String>()
        parts += lines.takeWhile { !it.startsWith("Content-Type:") }
        parts += "Content-Type: multipart/mixed; boundary=\"$boundary\""
        parts += ""
        parts += "--$boundary"
        parts += content
        parts += ""
        parts += body.trimEnd('\r', '\n')
        files.forEach { file ->
            parts += "--$boundary"
            parts += "Content-Type: ${file.mediaType}; name=\"${Mime.encodeWord(file.name)}\""
            parts += "Content-Disposition: ${if (file.inline) "inline" else "attachment"}; filename=\"${Mime.encodeWord(file.name)}\""
            if (file.inline) parts += "Content-ID: <${file.id}>"
            parts += "Content-Transfer-Encoding: base64"
            parts += ""
            parts += Base64.getMimeEncoder(76, "\r\n".toByteArray()).encodeToString(Base64.getDecoder().decode(file.content)).split("\r\n")
        }
        parts += "--$boundary--"
        return parts.joinToString("\r\n") + "\r\n"
    }

    /**
     * attachFileNative: (a) {operation: normalize_inline_images, files} gives the images marked inline;
     * (b) {account, expected, preserve_active, draft, files: [{id, name, media_type, bytes, inline}]} with the
     * files' bytes one after another, or (c) {account, expected, draft, id, name, media_type} with one
     * file's bytes, add the files to the account's open draft, saved with them under a new revision.
     */
    fun attachFile(handle: Long, metadata: JSONObject, content: ByteArray): String {
        val store = HostCore.store(handle)
        return synchronized(store) {
            if (metadata.optString("operation") == "normalize_inline_images") {
                return@synchronized ComposeParts.normalizeInlineImages(metadata.getJSONArray("files"), content)
            }
            val account = store.account(metadata.text("account")).id
            val listed = metadata.optJSONArray("files")?.let { list -> List(list.length()) { list.getJSONObject(it) } }
                ?: listOf(JSONObject().put("id", metadata.text("id")).put("name", metadata.text("name"))
                    .put("media_type", metadata.text("media_type")).put("bytes", content.size))
            if (listed.isEmpty() || listed.sumOf { it.getLong("bytes") } != content.size.toLong() || content.size > MAX_FILE_BYTES) refuse(INPUT)
            val current = store.state.drafts.firstOrNull { it.account == account }
            if (current?.revision != metadata.textOrNull("expected")) refuse(CONFLICT)
            val draft = metadata.getJSONObject("draft")
            val ids = draft.optJSONArray("attachments") ?: JSONArray()
            var offset = 0
            val added = listed.map { file ->
                val id = file.text("id")
                val name = file.text("name")
                if (name.isBlank() || name.length > 255 || store.state.files.any { it.account == account && it.id == id }) refuse(INPUT)
                val bytes = content.copyOfRange(offset, offset + file.getInt("bytes"))
                offset += bytes.size
                ids.put(id)
                ComposeFile(account, id, name, file.text("media_type"), bytes.size.toLong(), Base64.getEncoder().encodeToString(bytes), file.optBoolean("inline"))
            }
            store.state.files += added
            val saved = StoredDraft(account, CoreStore.revision(), draft.put("attachments", ids).toString(), savedAt = now())
            store.state.drafts.removeAll { it.account == account }
            store.state.drafts += saved
            store.save()
            JSONObject().put("revision", saved.revision).put("files", JSONArray(added.map(::fileJson))).toString()
        }
    }

    private fun shelved(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        return JSONArray(store.state.shelved.filter { it.account == account }.sortedByDescending { it.savedAt }.map { shelf ->
            val draft = JSONObject(shelf.draft)
            JSONObject().put("id", shelf.id).put("subject", draft.optString("subject"))
                .put("recipients", typedMailboxes(draft).joinToString(", "))
                .put("attachments", draft.optJSONArray("attachments")?.length() ?: 0)
                .put("saved_at", shelf.savedAt)
        }).toString()
    }

    private fun shelf(store: CoreStore, command: JSONObject): StoredDraft {
        val account = store.account(command.text("account")).id
        val id = command.text("id")
        return store.state.shelved.firstOrNull { it.account == account && it.id == id } ?: refuse(INPUT)
    }

    private fun readShelved(store: CoreStore, command: JSONObject): String {
        val shelf = shelf(store, command)
        return JSONObject().put("id", shelf.id).put("revision", shelf.revision).put("draft", JSONObject(shelf.draft)).toString()
    }

    /** Makes [draft] the account's open draft under a new revision; an open draft goes to Saved drafts. */
    private fun reopen(store: CoreStore, account: String, draft: JSONObject): String {
        store.state.drafts.filter { it.account == account }.forEach { open ->
            store.state.shelved += StoredDraft(account, open.revision, open.draft, UUID.randomUUID().toString(), now())
        }
        store.state.drafts.removeAll { it.account == account }
        val saved = StoredDraft(account, CoreStore.revision(), draft.toString(), savedAt = now())
        store.state.drafts += saved
        store.save()
        return JSONObject().put("revision", saved.revision).put("draft", draft).toString()
    }

    private fun restoreShelved(store: CoreStore, command: JSONObject): String {
        val shelf = shelf(store, command)
        val current = store.state.drafts.firstOrNull { it.account == shelf.account }
        if (current?.revision != command.textOrNull("expected")) refuse(CONFLICT)
        val draft = JSONObject(shelf.draft)
        command.textOrNull("reviewed_html")?.let { draft.put("html", it) }
        store.state.shelved.remove(shelf)
        return reopen(store, shelf.account, draft)
    }

    private fun entry(store: CoreStore, command: JSONObject): OutboxEntry {
        val account = command.text("account")
        val row = command.getLong("row")
        val request = command.text("request")
        return store.state.outbox.firstOrNull { it.account == account && it.row == row && it.request == request } ?: refuse(INPUT)
    }

    /** Takes a queued row back as the open draft, before its delivery starts. */
    private fun undo(store: CoreStore, command: JSONObject): String {
        val entry = entry(store, command)
        if (entry.state != "queued") refuse(CONFLICT)
        store.state.outbox.remove(entry)
        return reopen(store, entry.account, JSONObject(entry.draft))
    }

    private fun cancel(store: CoreStore, command: JSONObject): String {
        val entry = entry(store, command)
        if (entry.state != "queued") refuse(CONFLICT)
        entry.state = "cancelled"
        store.save()
        return "true"
    }

    private fun restoreCancelled(store: CoreStore, command: JSONObject): String {
        val entry = entry(store, command)
        if (entry.state != "cancelled") refuse(CONFLICT)
        entry.state = "queued"
        store.save()
        return JSONObject().put("row", entry.row).put("request", entry.request).put("state", entry.state).toString()
    }

    private fun returnFailed(store: CoreStore, command: JSONObject): String {
        val entry = entry(store, command)
        if (entry.state != "failed") refuse(CONFLICT)
        store.state.outbox.remove(entry)
        return reopen(store, entry.account, JSONObject(entry.draft))
    }

    private fun savedSentMessage(store: CoreStore, command: JSONObject): String {
        val entry = entry(store, command)
        if (entry.state != "sent") return "null"
        val draft = JSONObject(entry.draft)
        fun field(name: String) = ComposeOperations.mailboxes(draft, name).joinToString(", ")
        return JSONObject().put("account", entry.account).put("row", entry.row).put("request", entry.request)
            .put("to", field("to")).put("cc", field("cc")).put("bcc", field("bcc"))
            .put("subject", draft.optString("subject")).put("body", draft.optString("body"))
            .put("html", draft.opt("html") ?: JSONObject.NULL).put("sent_at", entry.sentAt)
            .put("attachments", JSONArray(attachments(store, entry.account, draft).map { it.name })).toString()
    }

    private fun resolveHandoff(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        val request = command.text("request")
        val entry = store.state.outbox.firstOrNull { it.account == account && it.request == request }
        return JSONObject().put("committed", entry != null).put("row", entry?.row ?: JSONObject.NULL).toString()
    }

    private fun prefixed(prefix: String, subject: String) =
        if (subject.startsWith(prefix.trim(), ignoreCase = true)) subject else prefix + subject

    /** To the sender (or Reply-To); reply all adds the other recipients, leaving out the account's own addresses. */
    private fun prepareReply(store: CoreStore, command: JSONObject): String {
        val key = command.getJSONObject("key")
        val message = store.message(key)
        val identities = command.getJSONArray("identities").let { list -> List(list.length()) { list.getString(it).lowercase() } }
        val own = identities + store.account(message.account).email.lowercase()
        val to = (if (message.replyToList.isNotEmpty()) Mime.split(message.replyToList.joinToString(", ")) else Mime.split(message.from))
            .filter { entry -> Mime.addresses(entry).none { it.lowercase() in own } }
        val cc = if (command.optBoolean("reply_all")) {
            (Mime.split(message.to) + Mime.split(message.cc)).filter { entry ->
                Mime.addresses(entry).none { it.lowercase() in own || to.any { other -> it in Mime.addresses(other) } }
            }
        } else emptyList()
        val context = JSONObject().put("source", message.key()).put("subject", message.subject)
            .put("message_id", message.raw?.let { Mime.parse(it).header("Message-ID")?.trim() } ?: JSONObject.NULL)
        return JSONObject().put("account", message.account).put("reply_context", context)
            .put("to", JSONArray(to.map(String::trim))).put("cc", JSONArray(cc.map(String::trim)))
            .put("subject", prefixed("Re: ", message.subject)).toString()
    }

    /** The saved message's text under a forward header; its saved attachments become draft files under the ids given. */
    private fun prepareForward(store: CoreStore, command: JSONObject): String {
        val key = command.getJSONObject("key")
        val message = store.message(key)
        val ids = command.getJSONArray("ids").let { list -> List(list.length()) { list.getString(it) } }
        val parsed = message.raw?.let(Mime::parse)
        val body = listOfNotNull(
            "", "", "---------- Forwarded message ----------", "From: ${message.from}",
            parsed?.header("Date")?.let { "Date: $it" }, "Subject: ${message.subject}", "To: ${message.to}", "",
            parsed?.plain() ?: parsed?.html()?.let(Mime::stripTags) ?: "",
        ).joinToString("\n")
        val files = message.parts.mapNotNull { part -> FilesCore.saved(message, part.section)?.let { part to it } }.take(ids.size)
            .mapIndexed { index, (part, content) ->
                ComposeFile(message.account, ids[index], part.name, part.mediaType, content.size.toLong(), Base64.getEncoder().encodeToString(content))
            }
        store.state.files += files
        store.save()
        return JSONObject().put("account", message.account).put("subject", prefixed(command.text("prefix"), message.subject))
            .put("body", body).put("attachments", JSONArray(files.map { it.id })).toString()
    }

    /** checkSentCopyNative: whether the sent row's message is in the Sent folder: {outcome: found|missing}. */
    fun checkSentCopy(handle: Long, token: Long, payload: JSONObject, password: String): String {
        HostCore.token(handle, token, HostCore.Kind.NETWORK)
        val store = HostCore.store(handle)
        val config = payload.getJSONObject("config")
        return synchronized(store) {
            val entry = store.state.outbox.firstOrNull { it.account == config.text("id") && it.row == payload.getLong("row") } ?: refuse(INPUT)
            if (entry.state != "sent" || payload.getLong("revision") != entry.filingRevision) refuse(CONFLICT)
            val messageId = Mime.parse(entry.message!!).header("Message-ID")
            val address = MailServers.imapLogin(config, password)
            val folder = ComposeOperations.sentFolder(store, entry)
            val found = MailServers.mailbox(address) { box -> (box.folder(folder) ?: refuse(INPUT)).messages.any { Mime.parse(it.raw).header("Message-ID") == messageId } }
            entry.filing = if (found) "filed" else "ready"
            store.save()
            JSONObject().put("outcome", if (found) "found" else "missing").toString()
        }
    }
}
