package app.garrania.android

import android.content.Context
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import app.garrania.transfer.Connection
import app.garrania.transfer.Endpoint
import app.garrania.transfer.LocalAccount
import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device-encrypted record of the reply tickets that mail notifications issue, from the inline
 * reply slot through the captured text, unsent edits and the handoff to the native outbox.
 *
 * A ticket only moves forward: issued, captured, then context (headers must be restored first)
 * or frozen, then handoff, then acknowledged. Every call blocks on file and Keystore work, so it
 * must run off the main thread.
 */
class NotificationReplyStore(context: Context, name: String = "notification-replies.v1") {
    /**
     * Restricting the name to letters, digits, dots and hyphens (1 to 100 characters) keeps both
     * the file name and the Keystore alias free of path separators.
     */
    init { require(name.matches(Regex("[a-zA-Z0-9.-]{1,100}"))) }

    // The file lives in noBackupFilesDir, so reply text stays out of automatic backup.
    private val file = AtomicFile(File(context.noBackupFilesDir, "$name.enc"))
    private val lock = lockFor(file.baseFile.canonicalPath)
    private val alias = "app.garrania.android.$name"
    private val aad = "GarraNia Android notification replies v1"
        .toByteArray(Charsets.US_ASCII)

    /**
     * One notification reply. [id] is a canonical lowercase UUID, which is also the request id
     * handed to the native outbox. [text] is the captured reply; [body] and [identities] are
     * fixed when the ticket is frozen and are what the queue sends. [receipt] is the native
     * answer once the ticket is acknowledged.
     */
    class Ticket(
        val id: String,
        val key: String,
        val stage: String,
        val text: String?,
        val body: String?,
        val identities: List<String>,
        val created: Long,
        val receipt: Receipt?,
        val hasDraft: Boolean,
    )

    /**
     * An unsent edit of the input [original]. Each write gives a new [revision]; a write must name
     * the revision it continues from.
     */
    class Edit(
        val id: String,
        val original: String,
        val text: String,
        val revision: String,
    )

    /** The native outbox answer: whether the reply was committed, and to which row. */
    class Receipt(val committed: Boolean, val row: Long?) {
        companion object {
            /**
             * Reads the reply of queue_notification_reply or resolve_compose_handoff; "row" may be
             * missing or null.
             */
            fun read(json: JSONObject): Receipt =
                Receipt(json.getBoolean("committed"), if (json.isNull("row")) null else json.getLong("row"))
        }
    }

    /** The result of [withAccountRemoval]: the value its commit returned. */
    class Removal<T>(val value: T)

    private data class Record(
        val id: String,
        val account: String,
        val binding: String,
        val key: String,
        val stage: String,
        val created: Long,
        val text: String?,
        val body: String?,
        val identities: List<String>,
        val receipt: Receipt?,
        val edit: Edit?,
    ) {
        fun ticket() = Ticket(id, key, stage, text, body, identities, created, receipt, edit != null)
    }

    /**
     * Returns the account's ticket for the message [key], issuing a new one when none exists.
     * The key must name the account.
     */
    fun issueForNotification(account: LocalAccount, key: String): Ticket = locked {
        require(JSONObject(key).getString("account") == account.id)
        val records = read()
        records.firstOrNull { it.account == account.id && it.key == key }?.let { return@locked it.ticket() }
        val issued = Record(
            UUID.randomUUID().toString(),
            account.id,
            binding(account),
            key,
            ISSUED,
            System.currentTimeMillis(),
            null,
            null,
            emptyList(),
            null,
            null,
        )
        write(records + issued)
        issued.ticket()
    }

    /**
     * True while the stored ticket is still unused (issued, no draft) and was issued under the
     * account's current email and connection settings, so its inline reply may be offered again.
     */
    fun reusableFor(account: LocalAccount, ticket: Ticket): Boolean = locked {
        val stored = read().firstOrNull { it.id == ticket.id }
        stored != null && stored.account == account.id && stored.key == ticket.key &&
            stored.stage == ISSUED && stored.edit == null && stored.binding == binding(account)
    }

    /** Drops the account's unused tickets (issued, no draft) other than [keep]. */
    fun retireUnused(accountId: String, keep: String?) = locked {
        val records = read()
        val remaining = records.filterNot {
            it.account == accountId && it.stage == ISSUED && it.edit == null && it.id != keep
        }
        if (remaining.size != records.size) write(remaining)
    }

    fun get(id: String): Ticket? = locked { read().firstOrNull { it.id == id }?.ticket() }

    /** The tickets that hold a reply or an unsent edit, for the saved-replies screen. */
    fun saved(): List<Ticket> = locked { read().filter { it.stage != ISSUED || it.edit != null }.map { it.ticket() } }

    /**
     * Stores [text] as the ticket's reply. Capturing the same text again succeeds without a
     * write; a different text for an already captured ticket is refused, so the saved reply is
     * kept. A draft of another input blocks the capture.
     */
    fun capture(id: String, key: String, text: String): Ticket = locked {
        val records = read()
        val record = records.find(id, key)
        if (record.stage != ISSUED) {
            check(record.text == text) { "REPLY-ALREADY-CAPTURED" }
            return@locked record.ticket()
        }
        check(record.edit == null || record.edit.original == text) { "REPLY-DRAFT-PENDING" }
        val captured = record.copy(stage = CAPTURED, text = text, edit = null)
        write(records.replace(captured))
        captured.ticket()
    }

    /** The ticket's unsent edit, or null when it has none or is missing. */
    fun edit(id: String): Edit? = locked { read().firstOrNull { it.id == id }?.edit }

    /**
     * Saves [text] as the unsent edit of [original]. [revision] must be the stored edit's
     * revision, or null when there is none; anything else is stale and refused. Edits are only
     * kept for tickets that have no captured reply yet.
     */
    fun saveEdit(id: String, original: String, text: String, revision: String?): Edit = locked {
        val records = read()
        val record = records.firstOrNull { it.id == id } ?: error("REPLY-NOT-FOUND")
        check(record.stage == ISSUED) { "REPLY-ALREADY-CAPTURED" }
        checkRevision(record, original, revision)
        // Unchanged text keeps the stored revision and skips the write.
        if (record.edit != null && record.edit.text == text) return@locked record.edit
        val edit = Edit(id, original, text, UUID.randomUUID().toString())
        write(records.replace(record.copy(edit = edit)))
        edit
    }

    /**
     * Captures the edited [text] and ends the edit. [current] is checked under the store lock
     * just before the write. A ticket that already holds this exact text succeeds without a
     * write.
     */
    fun submitEdit(
        id: String,
        original: String,
        text: String,
        revision: String?,
        current: () -> Boolean,
    ): Ticket = locked {
        val records = read()
        val record = records.firstOrNull { it.id == id } ?: error("REPLY-NOT-FOUND")
        if (record.stage != ISSUED) {
            check(record.text == text) { "REPLY-ALREADY-CAPTURED" }
            return@locked record.ticket()
        }
        checkRevision(record, original, revision)
        if (!current()) error("REPLY-LOCKED")
        val captured = record.copy(stage = CAPTURED, text = text, edit = null)
        write(records.replace(captured))
        captured.ticket()
    }

    /**
     * Discards the input [original]: its edit, and a saved reply with exactly this text that has
     * not been handed to the outbox yet. A reply with different text, another input's edit and
     * anything already handed off are kept. A missing ticket is already discarded.
     */
    fun discardInput(id: String, key: String, original: String, revision: String?) = locked {
        val records = read()
        val record = records.firstOrNull { it.id == id } ?: return@locked
        check(record.key == key) { "REPLY-CONFLICT" }
        val own = record.edit?.takeIf { it.original == original }
        if (own != null) check(own.revision == revision) { "REPLY-EDIT-STALE" }
        if (record.stage in setOf(CAPTURED, CONTEXT, FROZEN) && record.text == original) {
            write(records.filterNot { it.id == id })
        } else if (own != null) {
            write(records.replace(record.copy(edit = null)))
        }
    }

    /**
     * Freezes a captured ticket: [block] gets the ticket and the account's identities and throws
     * to refuse. On success the text and identities become the queued body. A
     * [NotificationReplyContextUnavailable] from [block] moves the ticket to "context". Tickets
     * already frozen or further along are returned unchanged without calling [block].
     */
    fun freeze(
        id: String,
        account: LocalAccount,
        block: (Ticket, List<String>) -> Unit,
    ): Ticket = locked {
        val records = read()
        val record = records.owned(id, account.id)
        if (record.stage in setOf(FROZEN, HANDOFF, ACKNOWLEDGED)) return@locked record.ticket()
        check(record.stage != ISSUED) { "REPLY-NOT-CAPTURED" }
        val identities = account.config.identities.map { it.email }
        try {
            block(record.ticket(), identities)
        } catch (unavailable: NotificationReplyContextUnavailable) {
            // The caller restores the headers and retries, so the original exception must reach
            // it even when recording the stage fails.
            if (record.stage != CONTEXT) {
                runCatching { write(records.replace(record.copy(stage = CONTEXT))) }
                    .exceptionOrNull()?.let(unavailable::addSuppressed)
            }
            throw unavailable
        }
        val frozen = record.copy(stage = FROZEN, body = record.text, identities = identities)
        write(records.replace(frozen))
        frozen.ticket()
    }

    /**
     * Hands a frozen ticket to the outbox through [block]. The "handoff" stage is written before
     * [block] runs, so a crash or failure leaves a ticket that [recover] must resolve instead of
     * sending twice. The receipt is stored as "acknowledged". Tickets in handoff or acknowledged
     * are returned unchanged without calling [block].
     */
    fun handoff(
        id: String,
        account: LocalAccount,
        current: () -> Boolean,
        block: (Ticket) -> Receipt,
    ): Ticket = locked {
        val records = read()
        val record = records.owned(id, account.id)
        if (record.stage == HANDOFF || record.stage == ACKNOWLEDGED) return@locked record.ticket()
        check(record.stage == FROZEN) { "REPLY-NOT-FROZEN" }
        if (!current()) error("REPLY-LOCKED")
        val pending = record.copy(stage = HANDOFF)
        val handed = records.replace(pending)
        write(handed)
        val receipt = block(pending.ticket())
        val acknowledged = pending.copy(stage = ACKNOWLEDGED, receipt = receipt)
        write(handed.replace(acknowledged))
        acknowledged.ticket()
    }

    /**
     * Resolves a ticket left in "handoff" with the native answer from [resolve] and stores it as
     * "acknowledged". Tickets in any other stage are returned unchanged.
     */
    fun recover(
        id: String,
        accountId: String,
        current: () -> Boolean,
        resolve: (Ticket) -> Receipt,
    ): Ticket = locked {
        val records = read()
        val record = records.owned(id, accountId)
        if (record.stage != HANDOFF) return@locked record.ticket()
        if (!current()) error("REPLY-LOCKED")
        val acknowledged = record.copy(stage = ACKNOWLEDGED, receipt = resolve(record.ticket()))
        write(records.replace(acknowledged))
        acknowledged.ticket()
    }

    /**
     * Removes every ticket of [account] around [commit], under the store lock so no capture or
     * edit lands in between. [checkNative] runs first and throws to refuse. The tickets are
     * dropped before [commit] and written back if it throws.
     */
    fun <T> withAccountRemoval(account: String, checkNative: () -> Unit, commit: () -> T): Removal<T> = locked {
        val records = read()
        checkNative()
        val remaining = records.filterNot { it.account == account }
        val changed = remaining.size != records.size
        if (changed) write(remaining)
        val value = try {
            commit()
        } catch (failure: Exception) {
            if (changed) runCatching { write(records) }.exceptionOrNull()?.let(failure::addSuppressed)
            throw failure
        }
        Removal(value)
    }

    private fun checkRevision(record: Record, original: String, revision: String?) {
        val edit = record.edit
        if (edit == null) {
            check(revision == null) { "REPLY-EDIT-STALE" }
        } else {
            check(edit.revision == revision && edit.original == original) { "REPLY-EDIT-STALE" }
        }
    }

    private fun List<Record>.find(id: String, key: String): Record {
        val record = firstOrNull { it.id == id } ?: error("REPLY-NOT-FOUND")
        check(record.key == key) { "REPLY-CONFLICT" }
        return record
    }

    private fun List<Record>.owned(id: String, account: String): Record {
        val record = firstOrNull { it.id == id } ?: error("REPLY-NOT-FOUND")
        check(record.account == account) { "REPLY-CONFLICT" }
        return record
    }

    private fun List<Record>.replace(record: Record) = map { if (it.id == record.id) record else it }

    /** Checks only for files, so it never creates an AndroidKeyStore key. */
    private fun exists(): Boolean = listOf(
        file.baseFile,
        File(file.baseFile.path + ".bak"),
        File(file.baseFile.path + ".new"),
    ).any(File::exists)

    /** Runs block under the per-file lock, off the main thread and never re-entrantly. */
    private fun <T> locked(block: () -> T): T {
        // Keystore and file work are not allowed on the main thread.
        check(Looper.myLooper() != Looper.getMainLooper()) { "REPLY-WORKER-REQUIRED" }
        // Blocks re-entry from the callbacks, which run while the lock is held.
        check(!lock.isHeldByCurrentThread) { "REPLY-LEASE-ACTIVE" }
        lock.withLock {
            return block()
        }
    }

    private fun key(create: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (keyStore.containsAlias(alias)) {
            return keyStore.getKey(alias, null) as SecretKey
        }
        // A missing key with an existing file means the replies cannot be decrypted, so the key
        // is never silently regenerated.
        check(create) { "REPLY-KEY-MISSING" }
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply {
                init(KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build())
            }.generateKey()
    }

    private fun read(): List<Record> {
        val bytes = try {
            // The limit adds 28 bytes for the 12-byte IV and the 16-byte GCM tag.
            file.openRead().use { it.readBounded(MAX_BYTES + 28) }
        } catch (_: FileNotFoundException) {
            // A .bak or .new file without a base file must not read as an empty store, which a
            // later write would put over the saved replies.
            if (exists()) error("REPLY-STORE-UNREADABLE")
            return emptyList()
        }
        check(bytes.size >= 28)
        val plain = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
                updateAAD(aad)
            }
            cipher.finishProtectedCipher(bytes, 12, bytes.size - 12)
        } finally {
            bytes.fill(0)
        }
        try {
            val root = JSONObject(String(plain, Charsets.UTF_8))
            check(root.getInt("version") == 1)
            val values = root.getJSONArray("tickets")
            return (0 until values.length()).map { index -> decode(values.getJSONObject(index)) }
        } finally {
            plain.fill(0)
        }
    }

    private fun decode(value: JSONObject): Record = value.run {
        val id = getString("id")
        val list = getJSONArray("identities")
        Record(
            id,
            getString("account"),
            getString("binding"),
            getString("key"),
            getString("stage"),
            getLong("created"),
            optionalString("text"),
            optionalString("body"),
            (0 until list.length()).map(list::getString),
            if (isNull("receipt")) null else Receipt.read(getJSONObject("receipt")),
            if (isNull("edit")) null else getJSONObject("edit").run {
                Edit(id, getString("original"), getString("text"), getString("revision"))
            },
        )
    }

    private fun encode(records: List<Record>): ByteArray = JSONObject().put("version", 1).put(
        "tickets",
        JSONArray().apply {
            records.forEach { record ->
                put(JSONObject()
                    .put("id", record.id)
                    .put("account", record.account)
                    .put("binding", record.binding)
                    .put("key", record.key)
                    .put("stage", record.stage)
                    .put("created", record.created)
                    .put("text", record.text ?: JSONObject.NULL)
                    .put("body", record.body ?: JSONObject.NULL)
                    .put("identities", JSONArray(record.identities))
                    .put("receipt", record.receipt?.let {
                        JSONObject().put("committed", it.committed).put("row", it.row ?: JSONObject.NULL)
                    } ?: JSONObject.NULL)
                    .put("edit", record.edit?.let {
                        JSONObject().put("original", it.original).put("text", it.text)
                            .put("revision", it.revision)
                    } ?: JSONObject.NULL))
            }
        },
    ).toString().toByteArray(Charsets.UTF_8)

    private fun write(records: List<Record>) {
        // An empty list deletes the files instead of writing them. The check covers the .bak and
        // .new files too.
        if (records.isEmpty()) {
            file.delete()
            check(!exists()) { "REPLY-STORE-NOT-REMOVED" }
            return
        }
        val plain = encode(records)
        val sealed = try {
            check(plain.size <= MAX_BYTES) { "REPLY-STORE-FULL" }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                // Creates a key only when no file exists, so an existing file never gets a key
                // that cannot read it.
                init(Cipher.ENCRYPT_MODE, key(!exists()))
                updateAAD(aad)
            }
            cipher to cipher.finishProtectedCipher(plain)
        } catch (error: Throwable) {
            plain.fill(0)
            throw error
        }
        val (cipher, body) = sealed
        try {
            check(cipher.iv.size == 12 && body.size == plain.size + 16)
            // AtomicFile writes a new file and renames it over the old one, so a crash halfway
            // leaves the previous contents.
            val output = file.startWrite()
            try {
                output.write(cipher.iv)
                output.write(body)
                file.finishWrite(output)
            } catch (error: Exception) {
                file.failWrite(output)
                throw error
            }
        } finally {
            body.fill(0)
            plain.fill(0)
        }
    }

    companion object {
        private const val ISSUED = "issued"
        private const val CAPTURED = "captured"
        private const val CONTEXT = "context"
        private const val FROZEN = "frozen"
        private const val HANDOFF = "handoff"
        private const val ACKNOWLEDGED = "acknowledged"
        private const val MAX_BYTES = 16 * 1024 * 1024

        private fun JSONObject.optionalString(name: String): String? =
            if (isNull(name)) null else getString(name)

        /**
         * The binding hashes the account's email and connection settings, so a ticket issued
         * before any change to them is no longer offered for an inline reply.
         */
        private fun binding(entry: LocalAccount): String {
            val account = entry.config
            val identity = JSONObject()
                .put("id", entry.id)
                .put("email", account.email)
            when (val connection = account.connection) {
                is Connection.Imap -> identity.put("provider", "imap")
                    .put("username", connection.username)
                    .put("imap", endpoint(connection.imap))
                    .put("smtp", endpoint(connection.smtp))
                else -> identity.put("provider", "gmail")
            }
            val bytes = identity.toString().toByteArray(Charsets.UTF_8)
            return try {
                MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it) }
            } finally {
                bytes.fill(0)
            }
        }

        private fun endpoint(endpoint: Endpoint): JSONObject = JSONObject()
            .put("host", endpoint.host)
            .put("port", endpoint.port)
            .put("security", endpoint.security.name)

        /** Shared by all store instances so each file has a single lock per process. */
        private val locks = mutableMapOf<String, WeakReference<ReentrantLock>>()

        @Synchronized
        private fun lockFor(path: String): ReentrantLock {
            locks.entries.removeAll { it.value.get() == null }
            return locks[path]?.get() ?: ReentrantLock().also {
                locks[path] = WeakReference(it)
            }
        }
    }
}
