// Stands for the native core's local mail store: the encrypted database that the real core keeps in
// the app's mail.v1 folder (the directory given to openNative). Here it is one plain JSON file in
// that folder, mail.db (JSON text; the app checks that this file exists), rewritten atomically after each change so that a restart of the app
// finds it again. The 32-byte key is not used to encrypt; its SHA-256 is stored on first open and a
// later open with another key is refused with ANDROID-CORE-STORE.
package app.garrania.host

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom

@Serializable
class StoreState(
    val keyHash: String,
    var nextRow: Long = 1,
    val accounts: MutableList<StoredAccount> = mutableListOf(),
    val messages: MutableList<CachedMessage> = mutableListOf(),
    val arrivals: MutableList<Arrival> = mutableListOf(),
    val drafts: MutableList<StoredDraft> = mutableListOf(),
    val shelved: MutableList<StoredDraft> = mutableListOf(),
    val outbox: MutableList<OutboxEntry> = mutableListOf(),
    val files: MutableList<ComposeFile> = mutableListOf(),
    val calendar: CalendarStoreState = CalendarStoreState(),
    val priorityRules: MutableList<PriorityRule> = mutableListOf(),
    val gmailLabels: MutableList<StoredLabel> = mutableListOf(),
    val moves: MutableList<MoveIntent> = mutableListOf(),
    val flags: MutableList<FlagIntent> = mutableListOf(),
    val gmailActions: MutableList<GmailIntent> = mutableListOf(),
    val templates: MutableList<StoredTemplate> = mutableListOf(),
    // Workspace transfer (CoreTransfer.kt): the signatures imports applied, as JSON text by account id, and their receipts.
    val signatures: MutableMap<String, String> = mutableMapOf(),
    val receipts: MutableList<String> = mutableListOf(),
    // Saved Gmail attachment parts (CoreGmailFiles.kt).
    val gmailParts: MutableList<SavedGmailPart> = mutableListOf(),
)

/** A message template ([template] is its JSON text: name, subject, body, html, scope) under a 32-hex revision. */
@Serializable
class StoredTemplate(val account: String, val id: String, val revision: String, val template: String)

/** A file attached to a draft ([content] in base64); it goes out with the message that names its id. */
@Serializable
class ComposeFile(val account: String, val id: String, val name: String, val mediaType: String, val bytes: Long, val content: String, val inline: Boolean = false)

/** A Priority/Other choice (CoreReading.kt) for one message (target = its key text) or for a sender's address. */
@Serializable
class PriorityRule(val id: String, val account: String, val scope: String, val target: String, val category: String, val created: Long)

/** A Gmail label the last label refresh listed (CoreGmail.kt). */
@Serializable
class StoredLabel(val account: String, val id: String, val name: String, val updated: Long)

/**
 * A registered account; [config] is the JSON text register_imap/register_gmail_local gave, [folders]
 * the folders its last discovery found and [roles] the folder chosen for sent, archive, trash or junk.
 */
@Serializable
class StoredAccount(
    val id: String,
    var provider: String,
    var email: String,
    var config: String,
    var state: String = "never",
    var checkedAt: Long? = null,
    var mode: String = "Recent",
    var quota: Long = 268_435_456,
    var folders: List<String> = emptyList(),
    val roles: MutableMap<String, String> = mutableMapOf(),
)

/** An attachment part of a message as its header sync lists it; [content] holds its bytes (base64) once downloaded. */
@Serializable
class MessagePart(val section: List<Int>, val name: String, val mediaType: String, val bytes: Long, val inline: Boolean, var content: String? = null)

/** One message the store knows: its header summary and attachment parts always, its RFC 822 text once fetched. */
@Serializable
class CachedMessage(
    val account: String,
    val provider: String,
    var folder: String,
    val uidValidity: Long = 0,
    val uid: Long = 0,
    val messageId: String = "",
    val threadId: String = "",
    var subject: String,
    var from: String,
    var to: String,
    var cc: String,
    var toList: List<String>,
    var ccList: List<String>,
    var replyToList: List<String>,
    var dateMs: Long?,
    var internalDate: Long,
    var unread: Boolean,
    var flagged: Boolean,
    var hasAttachments: Boolean,
    var size: Long,
    var raw: String? = null,
    var labels: MutableList<String> = mutableListOf(),
    var parts: List<MessagePart> = emptyList(),
) {
    val keyText: String get() = key().toString()

    fun key(): org.json.JSONObject = if (provider == "gmail") {
        org.json.JSONObject().put("account", account).put("provider", "gmail").put("message_id", messageId)
    } else {
        org.json.JSONObject().put("account", account).put("provider", "imap").put("folder", folder)
            .put("uid_validity", uidValidity).put("uid", uid)
    }
}

@Serializable
class Arrival(val account: String, val key: String, var handedOut: Boolean = false)

/** A draft as save_draft got it ([draft] is its JSON text), under a 32-hex revision. */
@Serializable
class StoredDraft(val account: String, val revision: String, val draft: String, val id: String = "", val savedAt: Long = 0)

/** One queued message and, after delivery, its Sent copy filing. */
@Serializable
class OutboxEntry(
    val row: Long,
    val account: String,
    val provider: String,
    val request: String,
    val revision: String,
    val draft: String,
    val config: String,
    val queuedAt: Long,
    var state: String = "queued",
    var sentAt: Long? = null,
    var message: String? = null,
    var failure: String? = null,
    var filing: String? = null,
    var filingRevision: Long = 0,
    var filingAttempts: Int = 0,
)

class CoreStore private constructor(val directory: File, val state: StoreState) {
    fun account(id: String): StoredAccount = state.accounts.firstOrNull { it.id == id } ?: refuse(INPUT)

    fun message(key: org.json.JSONObject): CachedMessage {
        val account = key.optString("account")
        return state.messages.firstOrNull { it.account == account && sameKey(it, key) } ?: refuse(INPUT)
    }

    /** Writes the state to mail.db through a temporary file and an atomic rename. */
    fun save() {
        val target = File(directory, FILE)
        val temporary = File(directory, "$FILE.new")
        temporary.writeText(json.encodeToString(StoreState.serializer(), state))
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    companion object {
        private const val FILE = "mail.db"
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }
        private val random = SecureRandom()

        fun open(directory: File, key: ByteArray): CoreStore {
            val hash = hex(MessageDigest.getInstance("SHA-256").digest(key))
            val file = File(directory, FILE)
            if (!file.exists()) return CoreStore(directory, StoreState(hash)).also(CoreStore::save)
            val state = try {
                json.decodeFromString(StoreState.serializer(), file.readText())
            } catch (_: Exception) {
                refuse(STORE)
            }
            if (state.keyHash != hash) refuse(STORE)
            return CoreStore(directory, state)
        }

        fun sameKey(message: CachedMessage, key: org.json.JSONObject): Boolean =
            message.provider == key.optString("provider") && if (message.provider == "gmail") {
                message.messageId == key.optString("message_id")
            } else {
                message.folder == key.optString("folder") &&
                    message.uidValidity == key.optLong("uid_validity") && message.uid == key.optLong("uid")
            }

        fun sameKeys(left: org.json.JSONObject, right: org.json.JSONObject): Boolean =
            listOf("account", "provider", "folder", "uid_validity", "uid", "message_id").all { left.opt(it)?.toString() == right.opt(it)?.toString() }

        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

        /** 32 lower-hex characters, the revision form drafts use. */
        fun revision(): String = hex(ByteArray(16).also(random::nextBytes))
    }
}
