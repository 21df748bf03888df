// Stands for the native core's reading extras (NATIVE.md §2.2, remoteImagesNative, syncFolderNative):
// remote images of a saved HTML message, the Priority/Other category of a message with the choices
// and sender rules behind it, and saved and refreshed IMAP folders other than the inbox. The web
// that remote images come from is played here: each http(s) image address answers with a small
// PNG whose colour is drawn from the address.
package app.garrania.host

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object ReadingOperations {
    val table: Map<String, Operation> = mapOf(
        "priority_context" to ::priorityContext,
        "set_priority_choice" to ::setPriorityChoice,
        "priority_sender_rules" to ::senderRules,
        "remove_priority_sender_rule" to ::removeSenderRule,
        "cached_folder" to ::cachedFolder,
    )

    private val images = Regex("(<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']?)(https?://[^\"'\\s>]+)", RegexOption.IGNORE_CASE)

    /** {key, expected_html} in; the HTML with the loaded images inlined, the images, and loaded/total counts out. */
    fun remoteImages(handle: Long, token: Long, payload: JSONObject, allowDownload: Boolean): String {
        HostCore.token(handle, token, HostCore.Kind.NETWORK)
        val store = HostCore.store(handle)
        val key = payload.getJSONObject("key")
        val html = synchronized(store) { store.message(key).raw?.let { Mime.parse(it).html() } }
        if (html == null || html != payload.text("expected_html")) refuse(CONFLICT)
        val addresses = images.findAll(html).map { it.groupValues[2] }.distinct().toList()
        val loaded = if (allowDownload) addresses.associateWith(::download) else emptyMap()
        val shown = images.replace(html) { match -> match.groupValues[1] + (loaded[match.groupValues[2]] ?: match.groupValues[2]) }
        return JSONObject().put("key", key).put("html", shown).put("images", JSONArray(loaded.values.toList()))
            .put("total", addresses.size).put("loaded", loaded.size).toString()
    }

    /** The played web's answer for an image address: a 16×16 PNG as a data URI. */
    private fun download(address: String): String {
        val colour = sha256(address).take(6).chunked(2).map { it.toInt(16).toByte() }
        val rows = ByteArrayOutputStream()
        repeat(16) {
            rows.write(0)
            repeat(16) { colour.forEach { rows.write(it.toInt()) } }
        }
        val packed = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(rows.toByteArray()) } }
        val png = ByteArrayOutputStream()
        png.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        fun chunk(type: String, data: ByteArray) {
            val body = type.toByteArray() + data
            png.write(int(data.size))
            png.write(body)
            png.write(int(CRC32().apply { update(body) }.value.toInt()))
        }
        chunk("IHDR", int(16) + int(16) + byteArrayOf(8, 2, 0, 0, 0))
        chunk("IDAT", packed.toByteArray())
        chunk("IEND", ByteArray(0))
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray())
    }

    private fun int(value: Int) = byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())

    private fun sender(message: CachedMessage): String = (Mime.addresses(message.from).firstOrNull() ?: message.from).trim().lowercase()

    private fun rule(store: CoreStore, message: CachedMessage, scope: String): PriorityRule? =
        store.state.priorityRules.firstOrNull {
            it.account == message.account && it.scope == scope &&
                it.target == if (scope == "message") message.keyText else sender(message)
        }

    /** A choice for the message wins over its sender's rule; without either a message is Other. */
    fun category(store: CoreStore, message: CachedMessage): String =
        (rule(store, message, "message") ?: rule(store, message, "sender"))?.category ?: "other"

    private fun context(store: CoreStore, message: CachedMessage): JSONObject {
        val own = rule(store, message, "message")
        val senderRule = rule(store, message, "sender")
        return JSONObject().put("key", message.key()).put("category", category(store, message))
            .put("source", if (own != null) "message" else if (senderRule != null) "sender" else "default")
            .put("sender", sender(message))
            .put("sender_rule", senderRule?.let(::ruleRow) ?: JSONObject.NULL)
            .put("source_revision", sha256(listOfNotNull(own, senderRule).joinToString { it.id + it.category }).take(32))
    }

    private fun ruleRow(rule: PriorityRule) = JSONObject().put("id", rule.id).put("account", rule.account)
        .put("sender", rule.target).put("category", rule.category).put("created", rule.created)

    private fun priorityContext(store: CoreStore, command: JSONObject): String =
        context(store, store.message(command.getJSONObject("key"))).toString()

    /** Sets or (category null) clears the choice for the message or its sender; a stale source_revision is a conflict. */
    private fun setPriorityChoice(store: CoreStore, command: JSONObject): String {
        val choice = command.getJSONObject("choice")
        val message = store.message(choice.getJSONObject("key"))
        val scope = choice.text("scope")
        val category = choice.textOrNull("category")
        if (scope !in setOf("message", "sender") || (category != null && category !in setOf("priority", "other"))) refuse(INPUT)
        if (choice.text("source_revision") != context(store, message).getString("source_revision")) refuse(CONFLICT)
        rule(store, message, scope)?.let { store.state.priorityRules -= it }
        if (category != null) {
            val target = if (scope == "message") message.keyText else sender(message)
            store.state.priorityRules += PriorityRule(UUID.randomUUID().toString(), message.account, scope, target, category, now())
        }
        store.save()
        return context(store, message).toString()
    }

    /** The account's sender rules by address, 20 a page after the address given. */
    private fun senderRules(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        val after = command.textOrNull("after")
        val rules = store.state.priorityRules.filter { it.account == account && it.scope == "sender" && (after == null || it.target > after) }
            .sortedBy { it.target }
        val page = rules.take(20)
        return JSONObject().put("account", account).put("rules", JSONArray(page.map(::ruleRow)))
            .put("next", if (rules.size > page.size) page.last().target else JSONObject.NULL).toString()
    }

    private fun removeSenderRule(store: CoreStore, command: JSONObject): String {
        val rule = command.getJSONObject("rule")
        val removed = store.state.priorityRules.removeAll {
            it.scope == "sender" && it.id == rule.text("id") && it.account == rule.text("account")
        }
        if (removed) store.save()
        return removed.toString()
    }

    /** The read and category filters of a listing command, checked; gives the test a message must pass. */
    fun filter(store: CoreStore, command: JSONObject): (CachedMessage) -> Boolean {
        val read = command.optString("read", "all")
        val category = command.optString("category", "all")
        if (read !in setOf("all", "read", "unread") || category !in setOf("all", "priority", "other")) refuse(INPUT)
        return { (read == "all" || (read == "unread") == it.unread) && (category == "all" || category(store, it) == category) }
    }

    /** Folder names the store knows for an account: the inbox and every folder it saved mail of. */
    private fun knownFolders(store: CoreStore, account: String): List<String> =
        (listOf("INBOX") + store.state.messages.filter { it.account == account }.map { it.folder }).distinct()

    private fun cachedFolder(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account"))
        if (account.provider != "imap") refuse(INPUT)
        val folder = command.text("folder")
        val passes = filter(store, command)
        val rows = store.state.messages.filter { it.account == account.id && it.folder == folder && passes(it) }
        return InboxOperations.page(rows, command.optJSONObject("cursor"), 50)
            .put("account", account.id).put("folder", folder).put("folders", JSONArray(knownFolders(store, account.id))).toString()
    }

    /** syncFolderNative: {account, folder} in; brings the saved copy of that server folder up to date. */
    fun syncFolder(handle: Long, token: Long, payload: JSONObject, password: String): String {
        val account = payload.text("account")
        val live = HostCore.token(handle, token, HostCore.Kind.NETWORK, HostCore.Kind.INBOX)
        if (live.kind == HostCore.Kind.INBOX && live.account != account) refuse(INPUT)
        val store = HostCore.store(handle)
        return synchronized(store) {
            val stored = store.account(account).takeIf { it.provider == "imap" } ?: refuse(INPUT)
            val address = MailServers.imapLogin(JSONObject(stored.config), password)
            val name = payload.text("folder")
            val (added, folders) = MailServers.mailbox(address) { box ->
                val folder = box.folder(name) ?: refuse(INPUT)
                MailNetwork.syncFolder(store, stored, folder) to box.folders.map { it.name }
            }
            store.save()
            val total = store.state.messages.count { it.account == account && it.folder == name }
            JSONObject().put("account", account).put("folder", name).put("new", added).put("messages", total)
                .put("folders", JSONArray(folders)).toString()
        }
    }
}
