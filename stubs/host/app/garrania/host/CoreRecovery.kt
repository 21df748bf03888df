// Stands for the native core's workspace recovery (NATIVE.md §1.11, §3.1) and its read-only view of a
// recovered workspace (§3.2). A saved backup is a copy of mail.db in the mail folder's backups/
// subfolder (backups/<id>.db); it must have been saved under the same device key. A confirmed restore
// is recorded in recovery/<request>.json; settling it moves the current mail.db to
// backups/before-<request>.db (when there was one), puts the chosen copy in its place and checks that
// it opens with the key. The recovered workspace's mail and drafts are read from that mail.db.
package app.garrania.host

import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

object RecoveryOperations {
    private const val RECOVERY = "ANDROID-CORE-RECOVERY"
    private val json = Json { ignoreUnknownKeys = true }

    private class Owner(val directory: File, val keyHash: String, val missing: Boolean) {
        val reviews = HashMap<Long, String>()
    }

    private val owners = ConcurrentHashMap<Long, Owner>()
    private val recovered = ConcurrentHashMap<Long, StoreState>()

    private fun hash(key: ByteArray) = CoreStore.hex(MessageDigest.getInstance("SHA-256").digest(key))
    private fun backups(directory: File) = File(directory, "backups")
    private fun records(directory: File) = File(directory, "recovery")
    private fun text(bytes: ByteArray) = String(bytes, Charsets.UTF_8)

    /** Opens a recovery owner on the mail folder; [missing] is the missing-primary opener. */
    fun begin(directory: ByteArray, key: ByteArray, missing: Boolean): Long {
        if (key.size != 32) refuse(INPUT)
        val folder = File(text(directory))
        if (!folder.isDirectory) refuse(RECOVERY)
        val id = HostCore.nextId()
        owners[id] = Owner(folder, hash(key), missing)
        return id
    }

    fun close(owner: Long) {
        owners.remove(owner)
    }

    private fun load(file: File, keyHash: String): StoreState {
        val state = try {
            json.decodeFromString(StoreState.serializer(), file.readText())
        } catch (_: Exception) {
            refuse(RECOVERY)
        }
        if (state.keyHash != keyHash) refuse(RECOVERY)
        return state
    }

    private fun record(directory: File, request: String): JSONObject {
        if (!request.matches(Regex("[a-f0-9]{32}"))) refuse(INPUT)
        val file = File(records(directory), "$request.json")
        if (!file.isFile) refuse(RECOVERY)
        return JSONObject(file.readText())
    }

    private fun write(directory: File, value: JSONObject) {
        val folder = records(directory).also { it.mkdirs() }
        val temporary = File(folder, "${value.getString("request")}.new")
        temporary.writeText(value.toString())
        Files.move(temporary.toPath(), File(folder, "${value.getString("request")}.json").toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    private fun terminal(value: JSONObject): JSONObject {
        if (value.getString("state") == "approved") refuse(RECOVERY)
        return JSONObject().put("request", value.getString("request")).put("state", value.getString("state"))
            .put("resolution", JSONObject().put("source_copy", value.getString("copy"))
                .put("before_copy", value.opt("before_copy") ?: JSONObject.NULL))
    }

    fun request(owner: Long, payload: ByteArray): ByteArray {
        val entry = owners[owner] ?: refuse(CLOSED)
        val input = try { JSONObject(text(payload)) } catch (_: Exception) { refuse(INPUT) }
        val directory = entry.directory
        val copies = backups(directory).listFiles { file -> file.isFile && file.name.endsWith(".db") }
            .orEmpty().sortedBy { it.name }
        val out = synchronized(entry) {
            when (input.optString("operation")) {
                "status" -> {
                    val all = records(directory).listFiles { file -> file.name.endsWith(".json") }.orEmpty()
                        .map { JSONObject(it.readText()) }.sortedBy { it.getLong("at") }
                    val pending = all.lastOrNull { it.getString("state") == "approved" }
                    val current = all.lastOrNull { it.getString("state") != "approved" }
                    JSONObject().put("state", "startup_custody")
                        .put("pending_request", pending?.getString("request") ?: JSONObject.NULL)
                        .put("current_request", if (pending == null) current?.getString("request") ?: JSONObject.NULL else JSONObject.NULL)
                }
                "catalog" -> JSONObject().put("copies", JSONArray(copies.map {
                    JSONObject().put("id", it.name.removeSuffix(".db")).put("created_at", it.lastModified() / 1000)
                        .put("schema", 1).put("kind", if (it.name.startsWith("before-")) "before_recovery" else "saved")
                }))
                "review" -> {
                    val copy = input.getString("copy")
                    val file = copies.firstOrNull { it.name == "$copy.db" } ?: refuse(RECOVERY)
                    val state = load(file, entry.keyHash)
                    val token = HostCore.nextId()
                    entry.reviews[token] = copy
                    val missing = !File(directory, "mail.db").isFile
                    JSONObject().put("snapshot", JSONObject()
                        .put("copy", JSONObject().put("id", copy).put("schema", 1).put("created_at", file.lastModified() / 1000))
                        .put("pending_sends", state.outbox.count { it.state != "sent" }.toString())
                        .put("mail_actions", (state.moves.size + state.flags.size + state.gmailActions.size).toString())
                        .put("calendar_changes", (state.calendar.forms.size + state.calendar.creations.size).toString())
                        .put("merge_jobs", "0").put("merge_deliveries", "0").put("credential_jobs", "0").put("model_downloads", "0"))
                        .put("missing_primary", missing)
                        .put("required_confirmation", if (missing) "restore_missing_primary" else "restore_existing_workspace")
                        .put("token", token)
                }
                "cancel_review" -> JSONObject().put("cancelled", entry.reviews.remove(input.getLong("token")) != null)
                "approve", "approve_missing_primary" -> {
                    if (entry.missing != (input.getString("operation") == "approve_missing_primary")) refuse(RECOVERY)
                    val copy = entry.reviews.remove(input.getLong("token")) ?: refuse(RECOVERY)
                    val request = CoreStore.revision()
                    write(directory, JSONObject().put("request", request).put("copy", copy).put("state", "approved")
                        .put("at", System.currentTimeMillis()))
                    JSONObject().put("request", request).put("source_copy", copy)
                }
                "settle" -> {
                    val value = record(directory, input.getString("request"))
                    if (value.getString("state") == "approved") {
                        val request = value.getString("request")
                        val source = File(backups(directory), "${value.getString("copy")}.db")
                        load(source, entry.keyHash)
                        val primary = File(directory, "mail.db")
                        if (primary.isFile) {
                            Files.copy(primary.toPath(), File(backups(directory), "before-$request.db").toPath(),
                                StandardCopyOption.REPLACE_EXISTING)
                            value.put("before_copy", "before-$request")
                        }
                        val temporary = File(directory, "mail.db.new")
                        Files.copy(source.toPath(), temporary.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        Files.move(temporary.toPath(), primary.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                        val verified = runCatching { load(primary, entry.keyHash) }.isSuccess
                        if (!verified) {
                            File(backups(directory), "before-$request.db").takeIf { it.isFile }?.let {
                                Files.copy(it.toPath(), primary.toPath(), StandardCopyOption.REPLACE_EXISTING)
                            }
                        }
                        value.put("state", if (verified) "verified_recovered" else "verified_rolled_back")
                        write(directory, value)
                    }
                    terminal(value)
                }
                "terminal" -> terminal(record(directory, input.getString("request")))
                else -> refuse(INPUT)
            }
        }
        return out.toString().toByteArray(Charsets.UTF_8)
    }

    /** Opens the workspace a settled request recovered, read-only. */
    fun openRecovered(directory: ByteArray, key: ByteArray, request: ByteArray): Long {
        if (key.size != 32) refuse(INPUT)
        val folder = File(text(directory))
        val value = record(folder, text(request))
        if (value.getString("state") != "verified_recovered") refuse(RECOVERY)
        val id = HostCore.nextId()
        recovered[id] = load(File(folder, "mail.db"), hash(key))
        return id
    }

    /** Closes a recovered workspace; false when [handle] is none. */
    fun closeRecovered(handle: Long): Boolean = recovered.remove(handle) != null

    fun mail(handle: Long, payload: ByteArray): ByteArray {
        val state = recovered[handle] ?: refuse(CLOSED)
        val input = try { JSONObject(text(payload)) } catch (_: Exception) { refuse(INPUT) }
        fun account() = state.accounts.firstOrNull { it.id == input.getString("account") } ?: refuse(INPUT)
        val data = when (input.optString("operation")) {
            "accounts", "draft_accounts" -> JSONObject().put("accounts", JSONArray(state.accounts.take(64).map {
                JSONObject().put("id", it.id).put("email", it.email)
                    .put("cached_browser", if (it.provider == "imap") "imap" else "unavailable")
            })).put("truncated", state.accounts.size > 64)
            "drafts" -> {
                val account = account()
                JSONObject().put("account", account.id).put("drafts", JSONArray(state.drafts.filter { it.account == account.id }.map {
                    JSONObject().put("id", it.id.ifEmpty { JSONObject.NULL }).put("subject", JSONObject(it.draft).optString("subject"))
                }))
            }
            "draft" -> {
                val account = account()
                val id = if (input.isNull("id")) "" else input.getString("id")
                val draft = state.drafts.firstOrNull { it.account == account.id && it.id == id }?.let { JSONObject(it.draft) }
                JSONObject().put("account", account.id).put("id", if (input.isNull("id")) JSONObject.NULL else id).apply {
                    if (draft != null) put("draft", JSONObject().put("subject", draft.optString("subject"))
                        .put("body", draft.optString("body")).put("truncated", false)
                        .put("to", JSONArray(ComposeOperations.mailboxes(draft, "to"))).put("cc", JSONArray(ComposeOperations.mailboxes(draft, "cc")))
                        .put("bcc", JSONArray(ComposeOperations.mailboxes(draft, "bcc"))))
                }
            }
            "folders" -> {
                val account = account()
                val names = (account.folders + state.messages.filter { it.account == account.id }.map { it.folder }).distinct()
                JSONObject().put("account", account.id).put("folders", JSONArray(names.map {
                    JSONObject().put("name", it).put("selectable", true)
                })).put("inventory_known", names.isNotEmpty()).put("truncated", false)
            }
            "page" -> {
                val account = account()
                val folder = input.getString("folder")
                val start = if (input.isNull("cursor")) 0 else input.getJSONObject("cursor").getInt("offset")
                val rows = state.messages.filter { it.account == account.id && it.folder == folder && it.provider == "imap" }
                    .sortedByDescending { it.internalDate }
                val page = rows.drop(start).take(PAGE)
                JSONObject().put("account", account.id).put("folder", folder).put("page", JSONObject()
                    .put("headers", JSONArray(page.map { JSONObject().put("key", it.key()).put("subject", it.subject).put("from", it.from) }))
                    .put("next", if (start + PAGE < rows.size) JSONObject().put("offset", start + PAGE) else JSONObject.NULL))
            }
            "message" -> {
                val account = account()
                val folder = input.getString("folder")
                val key = input.getJSONObject("key")
                val message = state.messages.firstOrNull { it.account == account.id && it.folder == folder && CoreStore.sameKey(it, key) }
                val out = JSONObject().put("account", account.id).put("folder", folder).put("key", key)
                if (message == null) out.put("state", "unavailable") else {
                    val parsed = message.raw?.let(Mime::parse)
                    out.put("state", "available").put("subject", message.subject).put("from", message.from)
                        .put("body_state", if (parsed == null) "unavailable" else "cached")
                        .put("body", parsed?.let { it.plain() ?: it.html() ?: "" } ?: JSONObject.NULL)
                        .put("attachments", JSONArray(parsed?.attachments().orEmpty().map {
                            JSONObject().put("availability", if (FilesCore.saved(message, it.section) != null) "cached" else "unavailable")
                                .put("name", it.fileName ?: "attachment")
                                .put("media_type", it.type)
                        })).put("attachment_inventory_known", parsed != null)
                }
            }
            else -> refuse(INPUT)
        }
        return JSONObject().put("local_only", true).put("provider_work", "reauthorization_required").put("data", data)
            .toString().toByteArray(Charsets.UTF_8)
    }

    private const val PAGE = 25
}
