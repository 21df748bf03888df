/*
 * Keeps an encrypted list of tickets that say which account rows a background worker may deliver,
 * sealed with an AndroidKeyStore AES-GCM key in an AtomicFile. Every public operation runs under a
 * per-file lock and does a full read-modify-write: read decrypts and strictly validates the whole
 * list, the operation filters or appends tickets, and write re-encrypts, commits and reads back to
 * confirm. A ticket's id names the row, while its random generation changes on each authorize or
 * pause. Holders of an older generation therefore find that contains, rotate, remove and
 * pause(expected) no longer match.
 */
package app.garrania.android

import android.content.Context
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import app.garrania.transfer.Connection
import app.garrania.transfer.Endpoint
import app.garrania.transfer.LocalAccount
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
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

/** Device-encrypted record of which account rows a background worker may deliver. */
class BackgroundOutboxStore(context: Context, namespace: String = "") {
    private val name: String
    private val file: AtomicFile
    private val alias: String
    private val lock: ReentrantLock
    private val aad: ByteArray

    init {
        // Namespace is 0 to 60 ASCII letters, digits or hyphens; "work" gives
        // "work.outbox-delivery.v1.enc" and a matching key alias, while "" gives the unprefixed
        // name.
        require(namespace.matches(Regex("[a-zA-Z0-9-]{0,60}")))
        name = (if (namespace.isEmpty()) "" else "$namespace.") + "outbox-delivery.v1"
        file = AtomicFile(File(context.noBackupFilesDir, "$name.enc"))
        alias = "app.garrania.android.$name"
        // Keyed by canonical path so that stores opened with different Context objects but the
        // same file share one lock.
        lock = lockFor(file.baseFile.canonicalPath)
        // Used as GCM additional data on both encrypt and decrypt, so a ciphertext sealed with
        // different additional data fails authentication here.
        aad = "GarraNia Android background outbox authority v1"
            .toByteArray(Charsets.US_ASCII)
    }

    /** One pending row being authorized for background dispatch under a stable identity. */
    class Ticket(
        val account: String,
        val row: Long,
        val request: String,
        val binding: String,
        val generation: String,
        val enabled: Boolean = true
    ) {
        /**
         * Generation is not part of the id, so re-authorizing the same row replaces its ticket
         * rather than adding a second one.
         */
        val id: String get() = "$account:$row:$request"
        fun matches(entry: LocalAccount): Boolean =
            entry.id == account && binding == accountBinding(entry)
    }

    /** Current background authority in scheduler order. */
    fun pending(): List<Ticket> = locked {
        read()
    }

    /** Persists an enabled ticket for the row, replacing any earlier one. */
    fun authorize(
        entry: LocalAccount,
        row: Long,
        request: String,
        beforeCommit: () -> Unit = {}
    ): Ticket = locked {
        check(row > 0)
        entry.id.uuid()
        request.uuid()
        val ticket = Ticket(
            entry.id,
            row,
            request,
            accountBinding(entry),
            UUID.randomUUID().toString()
        )
        val records = read().filterNot { it.id == ticket.id }
        // Checked after dropping any ticket with the same id, so the list can reach exactly
        // MAX_TICKETS: 4095 others plus this one is 4096.
        check(records.size < MAX_TICKETS) { "OUTBOX-AUTHORITY-FULL" }
        write(records + ticket, beforeCommit)
        ticket
    }

    /** The current generation is still eligible for background dispatch. */
    fun contains(expected: Ticket): Boolean = locked {
        // Also requires the binding and enabled flag, so a paused ticket or one rebuilt for a
        // changed account reports false for the old holder.
        read().any { it.id == expected.id &&
            it.generation == expected.generation &&
            it.binding == expected.binding &&
            it.enabled
        }
    }

    /** Stores a disabled ticket for the row, replacing any earlier one. */
    fun pause(entry: LocalAccount, row: Long, request: String) = locked {
        check(row > 0)
        entry.id.uuid()
        request.uuid()
        val records = read()
        // Same format as Ticket.id.
        val id = "${entry.id}:$row:$request"
        val filtered = records.filterNot { it.id == id }
        check(filtered.size < MAX_TICKETS)
        write(filtered + Ticket(
            entry.id,
            row,
            request,
            accountBinding(entry),
            UUID.randomUUID().toString(),
            enabled = false
        ))
    }

    /** Disables the ticket under a new generation if the expected generation is still current. */
    fun pause(expected: Ticket) = locked {
        val records = read()
        if (records.none { it.id == expected.id && it.generation == expected.generation }) {
            return@locked
        }
        // Only one record can carry this id, because read rejects duplicate ids; it gets a fresh
        // generation, so the caller's ticket stops matching.
        write(records.map {
            if (it.id == expected.id) Ticket(
                it.account,
                it.row,
                it.request,
                it.binding,
                UUID.randomUUID().toString(),
                enabled = false
            ) else it
        })
    }

    /** Calls action with whether any ticket is enabled, while still holding the store lock. */
    fun reconcileJobs(action: (Boolean) -> Unit) = locked {
        // Because locked refuses re-entry, action must not call other methods of this store, or it
        // fails with OUTBOX-AUTHORITY-LEASE-ACTIVE.
        action(read().any { it.enabled })
    }

    /** Moves the matching ticket to the end without changing its generation. */
    fun rotate(expected: Ticket) = locked {
        val records = read()
        val selected = records.firstOrNull {
            it.id == expected.id && it.generation == expected.generation
        } ?: return@locked
        // Reference comparison is enough because selected came from this same list; records is
        // non-empty here since selected was found.
        if (records.last() === selected) return@locked
        write(records.filterNot { it === selected } + selected)
    }

    /** Removes the ticket only if its generation still matches. */
    fun remove(expected: Ticket) = locked {
        val records = read()
        val remaining = records.filterNot {
            it.id == expected.id && it.generation == expected.generation
        }
        if (remaining.size == records.size) return@locked
        write(remaining)
    }

    /** Removes any ticket for the given row, whatever its generation. */
    fun revoke(account: String, row: Long, request: String) = locked {
        val records = read()
        val remaining = records.filterNot {
            it.account == account && it.row == row && it.request == request
        }
        if (remaining.size == records.size) return@locked
        write(remaining)
    }

    /** Removes every ticket of the account. */
    fun removeAccount(account: String) = locked {
        val records = read()
        val remaining = records.filterNot { it.account == account }
        if (remaining.size == records.size) return@locked
        write(remaining)
    }

    /** Checks only for files, so it never creates an AndroidKeyStore key. */
    val hasSavedWork: Boolean get() = exists()

    /**
     * Also counts the .bak and .new siblings, so a half-finished or backed-up write still counts
     * as saved work.
     */
    private fun exists(): Boolean = listOf(
        file.baseFile,
        File(file.baseFile.path + ".bak"),
        File(file.baseFile.path + ".new")
    ).any(File::exists)

    /** Runs block under the per-file lock, off the main thread and never re-entrantly. */
    private fun <T> locked(block: () -> T): T {
        // Disk and keystore work must not run on the main thread, and the lock is not re-entrant,
        // so a nested call fails instead of deadlocking on stale data.
        check(Looper.myLooper() != Looper.getMainLooper()) { "OUTBOX-WORKER-REQUIRED" }
        check(!lock.isHeldByCurrentThread) { "OUTBOX-AUTHORITY-LEASE-ACTIVE" }
        lock.withLock {
            return block()
        }
    }

    private fun key(create: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (keyStore.containsAlias(alias)) {
            return keyStore.getKey(alias, null) as SecretKey
        }
        // read never creates a key, and write creates one only when no file exists, so a lost key
        // surfaces as an error instead of silently orphaning existing data.
        check(create) { "OUTBOX-AUTHORITY-KEY-MISSING" }
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply {
                init(KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build())
            }.generateKey()
    }

    private fun read(): List<Ticket> {
        val bytes = try {
            // The layout is a 12-byte IV, then the ciphertext, then a 16-byte tag; the bound
            // allows MAX_BYTES of plaintext plus those 28 bytes.
            file.openRead().use { it.readBytesBounded(MAX_BYTES + 28) }
        } catch (e: FileNotFoundException) {
            // A missing base file with a surviving sibling is treated as an error, not as an empty
            // list.
            if (exists()) error("OUTBOX-AUTHORITY-UNREADABLE")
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
            // A fresh CharsetDecoder reports malformed UTF-8 as an exception instead of replacing
            // characters.
            val root = JSONObject(Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString())
            // Exact key sets reject both missing and extra fields.
            root.fields("version", "tickets")
            check(root.integer("version") == 1L)
            val values = root.getJSONArray("tickets")
            check(values.length() <= MAX_TICKETS)
            return (0 until values.length()).map { index ->
                values.getJSONObject(index).run {
                    fields("account", "row", "request", "binding", "generation", "enabled")
                    val account = string("account").apply { uuid() }
                    val request = string("request").apply { uuid() }
                    val generation = string("generation").apply { uuid() }
                    val row = integer("row").apply { check(this > 0) }
                    val binding = string("binding").apply {
                        check(matches(Regex("[0-9a-f]{64}")))
                    }
                    val enabled = getBoolean("enabled")
                    // getBoolean would accept the strings "true" and "false", so the raw value
                    // must itself be a Boolean.
                    check(get("enabled") is Boolean)
                    Ticket(account, row, request, binding, generation, enabled)
                }
            }.also { records -> check(records.map(Ticket::id).distinct().size == records.size) }
        } finally {
            plain.fill(0)
        }
    }

    private fun write(records: List<Ticket>, beforeCommit: () -> Unit = {}) {
        check(records.size <= MAX_TICKETS)
        // An empty list is stored as no file at all, which keeps hasSavedWork false.
        if (records.isEmpty()) {
            file.delete()
            check(!exists()) { "OUTBOX-AUTHORITY-NOT-REMOVED" }
            return
        }
        val plain = JSONObject().put("version", 1).put(
            "tickets",
            JSONArray().apply {
                records.forEach { ticket ->
                    put(JSONObject().put("account", ticket.account).put("row", ticket.row)
                        .put("request", ticket.request).put("binding", ticket.binding)
                        .put("generation", ticket.generation).put("enabled", ticket.enabled))
                }
            }
        ).toString().toByteArray(Charsets.UTF_8)
        val sealed = try {
            check(plain.size <= MAX_BYTES)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                // A key is created only when no file or sibling exists, matching the rule in key.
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
            // GCM with a 128-bit tag adds exactly 16 bytes, so 100 plaintext bytes must seal to
            // 116.
            check(cipher.iv.size == 12 && body.size == plain.size + 16)
            val output = file.startWrite()
            try {
                output.write(cipher.iv)
                output.write(body)
                // Runs after the bytes are written but before the commit; if it throws, failWrite
                // discards the new file and the old list stays in place.
                beforeCommit()
                file.finishWrite(output)
            } catch (error: Exception) {
                file.failWrite(output)
                throw error
            }
            // Decrypts the committed file and compares it with records field by field in the same
            // order, so a write that did not persist throws.
            val current = read()
            check(
                current.size == records.size &&
                    current.zip(records).all { (saved, expected) ->
                        saved.id == expected.id &&
                            saved.binding == expected.binding &&
                            saved.generation == expected.generation &&
                            saved.enabled == expected.enabled
                    }
            ) { "OUTBOX-AUTHORITY-NOT-SAVED" }
        } finally {
            body.fill(0)
            plain.fill(0)
        }
    }

    companion object {
        private const val MAX_TICKETS = 4096
        private const val MAX_BYTES = 1_048_576

        /**
         * Only canonical lowercase hyphenated UUIDs pass, because the parsed value must print back
         * identically.
         */
        private fun String.uuid() {
            check(UUID.fromString(this).toString() == this)
        }

        private fun JSONObject.fields(vararg expected: String) {
            val actual = keys().asSequence().toSet()
            check(actual == expected.toSet())
        }

        private fun JSONObject.string(name: String): String {
            check(get(name) is String)
            return getString(name)
        }

        private fun JSONObject.integer(name: String): Long {
            // Rejects numbers stored as strings or decimals, which getLong would otherwise coerce.
            check(get(name) is Int || get(name) is Long)
            return getLong(name)
        }

        private fun InputStream.readBytesBounded(maximum: Int): ByteArray {
            val output = ByteArrayOutputStream()
            val chunk = ByteArray(4096)
            try {
                while (true) {
                    val count = read(chunk)
                    if (count < 0) return output.toByteArray()
                    // Written as a subtraction so the sum cannot overflow; with maximum 1048604
                    // and count 4096, the buffer may hold at most 1044508 bytes before this chunk
                    // is added.
                    check(output.size() <= maximum - count)
                    output.write(chunk, 0, count)
                }
            } finally {
                chunk.fill(0)
            }
        }

        private fun accountBinding(entry: LocalAccount): String {
            val account = entry.config
            val identity = JSONObject()
                .put("id", entry.id)
                .put("email", account.email)
            when (val connection = account.connection) {
                is Connection.Imap -> identity.put("provider", "imap")
                    .put("username", connection.username)
                    .endpointJson("imap", connection.imap)
                    .endpointJson("smtp", connection.smtp)
                else -> identity.put("provider", "gmail")
            }
            // SHA-256 of the identity JSON, as 64 lowercase hex characters, which is the form read
            // accepts.
            val bytes = identity.toString().toByteArray(Charsets.UTF_8)
            return try {
                MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it) }
            } finally {
                bytes.fill(0)
            }
        }

        private fun JSONObject.endpointJson(name: String, endpoint: Endpoint): JSONObject =
            put(name, JSONObject()
                .put("host", endpoint.host)
                .put("port", endpoint.port)
                .put("security", endpoint.security.name))

        /** Shared by all store instances so each file has a single lock per process. */
        private val locks = mutableMapOf<String, WeakReference<ReentrantLock>>()

        @Synchronized
        private fun lockFor(path: String): ReentrantLock {
            // Dead weak references are pruned so that the map does not grow with every path seen.
            locks.entries.removeAll { it.value.get() == null }
            // A lock lives only while some store still references it, so two live stores for one
            // path always get the same instance.
            return locks[path]?.get() ?: ReentrantLock().also {
                locks[path] = WeakReference(it)
            }
        }
    }
}
