// Stands for the native core's workspace transfer (NATIVE.md §1.10, §2.6): sealing and opening
// transfer files, the workspace and template export sources, the review of an imported bundle and
// the staged template and focused-inbox imports that the core keeps per account. The files are
// sealed and opened for real by the app's transfer/EncryptedTransfer.kt; an import's templates join
// the account's templates and its focused rules become the account's sender rules, which exports carry.
package app.garrania.host

import app.garrania.transfer.Account
import app.garrania.transfer.Connection
import app.garrania.transfer.EncryptedTransfer
import app.garrania.transfer.Endpoint
import app.garrania.transfer.FolderMapping
import app.garrania.transfer.Manifest
import app.garrania.transfer.PortableCategory
import app.garrania.transfer.PortableTemplate
import app.garrania.transfer.PortableTemplateGroup
import app.garrania.transfer.SenderRule
import app.garrania.transfer.Signature
import app.garrania.transfer.SignatureDefaults
import app.garrania.transfer.TransferBundle
import app.garrania.transfer.TransportSecurity
import app.garrania.transfer.WorkspaceBundle
import app.garrania.transfer.WorkspaceExportSource
import app.garrania.transfer.FocusedGroup
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.security.GeneralSecurityException

object TransferOperations {
    val table: Map<String, Operation> = mapOf(
        "workspace_export" to ::workspaceExport,
        "template_export" to ::templateExport,
        "template_export_gmail" to ::templateExport,
    )

    private val json = Json { encodeDefaults = true; explicitNulls = true; classDiscriminator = "provider" }

    /** Seals [payload] (a Manifest, TransferBundle or WorkspaceBundle by [version]) under [password]. */
    fun seal(
        version: Int,
        payload: ByteArray,
        password: ByteArray,
        credentials: Boolean,
        templates: Boolean,
        focused: Boolean,
        preferences: Boolean,
    ): ByteArray = withPassword(password) { secret ->
        when (version) {
            1 -> {
                if (templates || focused || preferences) refuse(INPUT)
                EncryptedTransfer.seal(Manifest.decodeAuthenticated(payload), secret, credentials)
            }
            2 -> {
                if (focused || preferences) refuse(INPUT)
                EncryptedTransfer.sealBundle(TransferBundle.decodeAuthenticated(payload), secret, credentials, templates)
            }
            3 -> EncryptedTransfer.sealWorkspace(
                WorkspaceBundle.decodeAuthenticated(payload), secret, credentials, templates, focused, preferences,
            )
            else -> refuse(INPUT)
        }
    }

    /** Opens a transfer file of any version and answers the plaintext WorkspaceBundle. */
    fun open(file: ByteArray, password: ByteArray): ByteArray = withPassword(password) { secret ->
        EncryptedTransfer.openWorkspace(file, secret).encode(true, true, true, true)
    }

    /** A review refuses a bundle whose accounts or parts do not hold together. */
    fun review(handle: Long, payload: ByteArray): ByteArray {
        HostCore.store(handle)
        val bundle = try {
            WorkspaceBundle.decodeAuthenticated(payload)
        } catch (_: Exception) {
            refuse(INPUT)
        }
        return JSONObject().put("accounts", bundle.manifest.accounts.size).toString().toByteArray()
    }

    fun applyStagedWorkspace(handle: Long, payload: ByteArray): ByteArray = applyStaged(handle, payload) { store, account, staged ->
        staged.optJSONObject("templates")?.let { keepTemplates(store, account, it.getJSONObject("group")) }
        staged.optJSONObject("focused")?.let { keepSenderRules(store, account, it) }
    }

    fun applyStagedTemplates(handle: Long, payload: ByteArray): ByteArray = applyStaged(handle, payload) { store, account, staged ->
        keepTemplates(store, account, staged.getJSONObject("group"))
    }

    /** Applies a staged import to its registered account; a repeat with the same receipt applies nothing new. */
    private fun applyStaged(
        handle: Long,
        payload: ByteArray,
        apply: (CoreStore, String, JSONObject) -> Unit,
    ): ByteArray {
        val store = HostCore.store(handle)
        val command = guarded { JSONObject(String(payload, Charsets.UTF_8)) }
        val config = guarded { command.optJSONObject("config") ?: command.getJSONObject("gmail") }
        val staged = guarded { command.getJSONObject("staged") }
        val receipt = staged.text("receipt")
        val applied = synchronized(store) {
            val account = store.account(config.text("id"))
            if (!account.email.equals(config.text("email"), ignoreCase = true)) refuse(INPUT)
            if (receipt in store.state.receipts) return@synchronized false
            store.state.signatures[account.id] = command.getJSONArray("signatures").toString()
            guarded { apply(store, account.id, staged) }
            store.state.receipts += receipt
            store.save()
            true
        }
        return JSONObject().put("receipt", receipt).put("applied", applied).toString().toByteArray()
    }

    private fun keepTemplates(store: CoreStore, account: String, group: JSONObject) {
        val imported = json.decodeFromString(PortableTemplateGroup.serializer(), group.toString())
        // The imported templates join the account's template list, each in place of one of its name.
        imported.templates.forEach { template ->
            store.state.templates.removeAll { it.account == account && JSONObject(it.template).optString("name").equals(template.name, true) }
            store.state.templates += StoredTemplate(account, java.util.UUID.randomUUID().toString(), CoreStore.revision(), JSONObject()
                .put("name", template.name).put("subject", template.subject).put("body", template.body)
                .put("html", template.html ?: JSONObject.NULL).put("scope", JSONObject.NULL).toString())
        }
    }

    /** The imported focused rules become the account's sender rules, each in place of one for its sender. */
    private fun keepSenderRules(store: CoreStore, account: String, focused: JSONObject) {
        json.decodeFromString(FocusedGroup.serializer(), focused.toString()).senders.forEach { rule ->
            val sender = rule.sender.trim().lowercase()
            store.state.priorityRules.removeAll { it.account == account && it.scope == "sender" && it.target == sender }
            store.state.priorityRules += PriorityRule(java.util.UUID.randomUUID().toString(), account, "sender", sender,
                if (rule.category == PortableCategory.PRIORITY) "priority" else "other", now())
        }
    }

    /** The account's own templates, as a portable group. */
    private fun templates(store: CoreStore, id: String, email: String) = PortableTemplateGroup(email,
        store.state.templates.filter { it.account == id }.map { JSONObject(it.template) }.sortedBy { it.optString("name").lowercase() }.map {
            PortableTemplate(it.getString("name"), it.getString("subject"), it.getString("body"), if (it.isNull("html")) null else it.getString("html"))
        })

    /** The account's sender rules, as a focused group. */
    private fun senderRules(store: CoreStore, id: String, email: String) = FocusedGroup(email,
        store.state.priorityRules.filter { it.account == id && it.scope == "sender" }.sortedBy { it.target }.map {
            SenderRule(it.target, if (it.category == "priority") PortableCategory.PRIORITY else PortableCategory.OTHER)
        })

    /** The accounts' settings as the store registered them, with their templates and sender rules. */
    private fun workspaceExport(store: CoreStore, command: JSONObject): String {
        val entries = command.getJSONArray("accounts").let { list -> List(list.length()) { list.getJSONObject(it) } }
        if (entries.isEmpty() || entries.size > 100) refuse(INPUT)
        val withTemplates = command.getBoolean("templates")
        val withFocused = command.getBoolean("focused")
        val accounts = entries.map { exported(store, it.getJSONObject("config"), it.text("provider")) }
        val templates = accounts.map { (id, account) -> templates(store, id, account.email) }.filter { withTemplates && it.templates.isNotEmpty() }
        val focused = accounts.map { (id, account) -> senderRules(store, id, account.email) }.filter { withFocused && it.senders.isNotEmpty() }
        val bundle = WorkspaceBundle(3, Manifest(1, accounts.map { it.second }), templates, focused, null)
        return json.encodeToString(WorkspaceExportSource.serializer(), WorkspaceExportSource(accounts.map { it.first }, bundle))
    }

    private fun templateExport(store: CoreStore, command: JSONObject): String {
        val (id, account) = exported(store, command.getJSONObject("config"), if (command.text("operation") == "template_export") "imap" else "gmail")
        val group = templates(store, id, account.email)
        return JSONObject()
            .put("account", id)
            .put("signatures", JSONArray(json.encodeToString(ListSerializer(Signature.serializer()), account.signatures)))
            .put("group", JSONObject(json.encodeToString(PortableTemplateGroup.serializer(), group)))
            .toString()
    }

    /** One registered account as a portable entry: its email and servers, no password, the signatures an import kept. */
    private fun exported(store: CoreStore, config: JSONObject, provider: String): Pair<String, Account> {
        val stored = store.account(config.text("id"))
        if (stored.provider != provider || !stored.email.equals(config.text("email"), ignoreCase = true)) refuse(INPUT)
        val connection = if (provider == "imap") {
            val registered = JSONObject(stored.config)
            fun endpoint(prefix: String) = Endpoint(
                registered.text("${prefix}_host"),
                registered.getInt("${prefix}_port"),
                if (registered.text("${prefix}_security") == "tls") TransportSecurity.TLS else TransportSecurity.START_TLS,
            )
            Connection.Imap(registered.text("username"), endpoint("imap"), endpoint("smtp"))
        } else {
            Connection.Gmail()
        }
        val signatures = store.state.signatures[stored.id]
            ?.let { json.decodeFromString(ListSerializer(Signature.serializer()), it) }.orEmpty()
        return stored.id to Account(stored.email, stored.email, connection, emptyList(), FolderMapping(), signatures, SignatureDefaults())
    }

    /** Hands the UTF-8 password on as characters, wiped after use; the transfer code's refusals keep their codes. */
    private fun <T> withPassword(password: ByteArray, run: (CharArray) -> T): T {
        val decoded = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(password))
        val secret = CharArray(decoded.remaining()).also(decoded::get)
        return try {
            run(secret)
        } catch (failure: IllegalArgumentException) {
            refuse(failure.message ?: INPUT)
        } catch (_: GeneralSecurityException) {
            refuse(AUTHENTICATION)
        } finally {
            secret.fill('\u0000')
            decoded.array().fill('\u0000')
        }
    }
}
