// Stands for the native core's generic request channel (requestNative): one JSON command
// {"operation": …} in, JSON text or a raw literal (true, false, null, a number) out. Operations are
// looked up by name in the tables of the area files (accounts and arrivals here, inbox and reading in
// CoreInbox.kt, compose and outbox in CoreCompose.kt); an unknown operation is refused with
// ANDROID-CORE-INPUT. New areas add a table to [CoreRequests.operations].
package app.garrania.host

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** One request operation: the open store and the command in, the reply text out. */
typealias Operation = (CoreStore, JSONObject) -> String

object CoreRequests {
    private val operations: Map<String, Operation> by lazy {
        AccountOperations.table + InboxOperations.table + ComposeOperations.table + DraftOperations.table +
            CalendarOperations.table + AccountSetupOperations.table + MoveOperations.table +
            ReadingOperations.table + GmailReading.table +
            SearchOperations.table + GmailActionOperations.table +
            InvitationOperations.table + GoogleCalendarOperations.table + GoogleCreationOperations.table + GoogleUpdateOperations.table +
            TemplateOperations.table +
            NotifyOperations.table +
            TransferOperations.table
    }

    fun request(handle: Long, payload: ByteArray): ByteArray {
        val store = HostCore.store(handle)
        return guarded {
            val command = JSONObject(String(payload, Charsets.UTF_8))
            val operation = operations[command.optString("operation")] ?: refuse(INPUT)
            synchronized(store) { operation(store, command) }
        }.toByteArray(Charsets.UTF_8)
    }
}

/** Runs [block]; malformed JSON input becomes ANDROID-CORE-INPUT. */
fun <T> guarded(block: () -> T): T = try {
    block()
} catch (_: JSONException) {
    refuse(INPUT)
}

fun JSONObject.text(name: String): String = (opt(name) as? String) ?: refuse(INPUT)

fun JSONObject.textOrNull(name: String): String? = if (isNull(name)) null else text(name)

fun JSONObject.longOrNull(name: String): Long? = if (isNull(name)) null else getLong(name)

fun now(): Long = System.currentTimeMillis()

fun sha256(text: String): String =
    CoreStore.hex(java.security.MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)))

/** Accounts, cache settings and new-mail arrivals (NATIVE.md §2.1). */
object AccountOperations {
    val table: Map<String, Operation> = mapOf(
        "register_imap" to ::registerImap,
        "register_gmail_local" to ::registerGmail,
        "inbox_sync_status" to ::syncStatus,
        "cache_settings" to ::cacheSettings,
        "set_cache_quota" to ::setCacheQuota,
        "pending_arrivals" to ::pendingArrivals,
        "acknowledge_arrivals" to ::acknowledgeArrivals,
        "dismiss_arrivals" to ::dismissArrivals,
    )

    private fun registerImap(store: CoreStore, command: JSONObject): String {
        val config = command.getJSONObject("config")
        for (name in listOf("id", "email", "username", "imap_host", "imap_security", "smtp_host", "smtp_security")) config.text(name)
        config.getInt("imap_port")
        config.getInt("smtp_port")
        return register(store, config, "imap")
    }

    private fun registerGmail(store: CoreStore, command: JSONObject): String {
        val config = command.getJSONObject("config")
        config.text("id")
        config.text("email")
        return register(store, config, "gmail")
    }

    /** Registers or updates an account; a changed server identity drops what the store cached for it. */
    private fun register(store: CoreStore, config: JSONObject, provider: String): String {
        val id = config.text("id")
        val existing = store.state.accounts.firstOrNull { it.id == id }
        if (existing == null) {
            store.state.accounts += StoredAccount(id, provider, config.text("email"), config.toString())
        } else {
            val before = JSONObject(existing.config)
            val identity = listOf("email", "username", "imap_host")
            if (existing.provider != provider || identity.any { before.optString(it) != config.optString(it) }) {
                store.state.messages.removeAll { it.account == id }
                store.state.arrivals.removeAll { it.account == id }
                existing.state = "never"
                existing.checkedAt = null
            }
            existing.provider = provider
            existing.email = config.text("email")
            existing.config = config.toString()
        }
        store.save()
        return "true"
    }

    private fun syncStatus(store: CoreStore, command: JSONObject): String = JSONArray(store.state.accounts.map {
        JSONObject().put("account", it.id).put("state", it.state).put("checked_at", it.checkedAt ?: JSONObject.NULL)
    }).toString()

    private fun cacheSettings(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account"))
        val messages = store.state.messages.filter { it.account == account.id }
        val files = messages.flatMap { message -> message.parts.mapNotNull { part -> FilesCore.saved(message, part.section)?.let { part.mediaType to it.size.toLong() } } }
        val bytes = messages.sumOf { message -> (message.raw?.length?.toLong() ?: 0) + message.parts.sumOf { if (it.content != null) it.bytes else 0 } }
        val attachments = files.sumOf { it.second }.coerceAtMost(bytes)
        val images = files.filter { it.first.startsWith("image/") }.sumOf { it.second }.coerceAtMost(bytes)
        return JSONObject()
            .put("account", account.id)
            .put("policy", JSONObject().put("mode", account.mode).put("quota", account.quota))
            .put(
                "usage",
                JSONObject().put("quota", account.quota).put("bytes", bytes).put("protected_bytes", 0)
                    .put("attachment_bytes", attachments).put("image_bytes", images).put("over_quota", bytes > account.quota),
            )
            .put("removed_previews", 0)
            .toString()
    }

    private fun setCacheQuota(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account"))
        val quota = command.getLong("quota")
        if (quota !in 1_048_576L..107_374_182_400L) refuse(INPUT)
        account.quota = quota
        store.save()
        return cacheSettings(store, command)
    }

    /** Arrivals not yet acknowledged; replay is true when some were handed out before. */
    private fun pendingArrivals(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        store.state.arrivals.removeAll { arrival ->
            arrival.account == account && store.state.messages.none { it.account == account && it.keyText == arrival.key }
        }
        val pending = store.state.arrivals.filter { it.account == account }
        val replay = pending.any { it.handedOut }
        pending.forEach { it.handedOut = true }
        store.save()
        val rows = pending.map { arrival ->
            val message = store.state.messages.first { it.account == account && it.keyText == arrival.key }
            JSONObject().put("key", message.key()).put("focused", false).put("sender", message.from).put("subject", message.subject)
        }
        return JSONObject().put("arrivals", JSONArray(rows)).put("replay", replay)
            .put("receipt", sha256(pending.joinToString("\n") { it.key }).take(32)).toString()
    }

    private fun acknowledgeArrivals(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        val keys = command.getJSONArray("keys")
        val acknowledged = List(keys.length()) { keys.getJSONObject(it) }
        store.state.arrivals.removeAll { arrival ->
            arrival.account == account && acknowledged.any { CoreStore.sameKeys(JSONObject(arrival.key), it) }
        }
        store.save()
        return "true"
    }

    private fun dismissArrivals(store: CoreStore, command: JSONObject): String {
        val account = store.account(command.text("account")).id
        store.state.arrivals.removeAll { it.account == account }
        store.save()
        return "true"
    }
}
