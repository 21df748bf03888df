/*
 * Keeps the app's theme choice as a small versioned JSON record in a no-backup app-private file,
 * written through AtomicFile and then read back and fsynced after every write. All public calls
 * run under one fair reentrant lock, shared by every instance pointing at the same canonical path,
 * so reads, local saves and import applies happen one at a time. Each write gets a fresh random
 * revision. Imports carry the revision they were made against, plus a receipt and a content
 * digest, so apply can detect repeats and stale imports. When no record exists, the state is
 * seeded from a legacy shared-preferences theme.
 */
package app.garrania.android

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import app.garrania.transfer.PendingAppearanceImport
import app.garrania.transfer.PortableAppearance
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.concurrent.withLock

/**
 * Single-writer appearance authority stored in no-backup app-private files.
 */
class AppearancePreferenceStore(
    private val context: Context,
    private val name: String = "appearance",
) {
    /**
     * The allowed characters exclude '/', so the name cannot add path segments to the file name.
     */
    init { require(name.matches(Regex("[a-zA-Z0-9.-]{1,100}"))) }
    internal val path = File(context.noBackupFilesDir, "$name.state.v1")
    private val file = AtomicFile(path)
    /**
     * The lock is keyed by canonical path, so two stores with the same name share one lock.
     */
    private val lock = lockFor(path.canonicalPath)

    /**
     * Receipt and digest are either both null or both set, as read enforces.
     */
    class Snapshot(
        val theme: String,
        val revision: String,
        val receipt: String?,
        val digest: String?,
    )

    enum class Outcome { APPLIED, ALREADY_APPLIED, SUPERSEDED }

    /**
     * Any read failure falls back to "system", unlike snapshot, which lets errors propagate. This
     * path also never writes a seeded record.
     */
    fun displayTheme(): String = lock.withLock {
        try {
            read()?.theme ?: legacy()
        } catch (_: Exception) { "system" }
    }

    /** Returns the verified current state, creating it from the legacy preference if absent. */
    fun snapshot(): Snapshot = lock.withLock {
        // Seeding writes the record at once, so later callers see one stable revision instead of a
        // new random one each time.
        read() ?: Snapshot(legacy(), UUID.randomUUID().toString(), null, null).also(::write)
    }

    /** Runs [run] under the store lock once the current state still matches [expected]. */
    fun <T> withCurrent(expected: Snapshot?, run: () -> T): T = if (expected == null) run() else lock.withLock {
        val current = read()
        check(current != null && current.revision == expected.revision && current.theme == expected.theme) {
            "APPEARANCE-EXPORT-CHANGED"
        }
        run()
    }

    /** Saves a local choice under a new revision, keeping the last import receipt. */
    fun saveLocal(theme: String) = lock.withLock {
        require(theme in themes)
        // An unreadable record does not block a local save. It is overwritten, and its receipt and
        // digest are lost.
        val current = runCatching { read() }.getOrNull()
        write(
            Snapshot(
                theme, UUID.randomUUID().toString(),
                current?.receipt, current?.digest,
            ),
        )
    }

    /**
     * Applies a validated pending import. A repeated receipt with the same digest is idempotent;
     * an import made against an older revision is superseded.
     */
    fun apply(pending: PendingAppearanceImport): Outcome = lock.withLock {
        pending.validate()
        val digest = pending.digest()
        // Calling snapshot here takes the same lock again, which works because the lock is
        // reentrant.
        val current = read() ?: snapshot()
        // A repeated receipt with a different digest fails the check. A matching one only re-syncs
        // the file to disk and writes nothing.
        if (current.receipt == pending.receipt) {
            check(current.digest == digest) { "APPEARANCE-IMPORT-RECEIPT" }
            syncState()
            return@withLock Outcome.ALREADY_APPLIED
        }
        // Example: an import made against revision A, after a local save moved the state to
        // revision B, returns SUPERSEDED and writes nothing.
        if (current.revision != pending.expectedRevision) return@withLock Outcome.SUPERSEDED
        write(Snapshot(
            when (pending.appearance) {
                PortableAppearance.SYSTEM -> "system"
                PortableAppearance.LIGHT -> "light"
                PortableAppearance.DARK -> "dark"
            },
            UUID.randomUUID().toString(), pending.receipt, digest,
        ))
        Outcome.APPLIED
    }

    private fun read(): Snapshot? {
        try {
            file.openRead().use { stream ->
                val root = org.json.JSONObject(String(stream.readBounded(4096), Charsets.UTF_8))
                // The keys must be exactly these five, with nothing extra or missing, and version
                // must equal the integer 1.
                check(root.keys().asSequence().toSet() == setOf(
                    "version", "theme", "revision", "receipt", "digest",
                ) && root.get("version") == 1)
                val theme = root.getString("theme")
                val revision = root.getString("revision")
                val receipt = if (root.isNull("receipt")) null else root.getString("receipt")
                val digest = if (root.isNull("digest")) null else root.getString("digest")
                check(theme in themes && validId(revision) && (receipt == null) == (digest == null)) {
                    "APPEARANCE-STATE"
                }
                // The digest must be 64 lowercase hex characters.
                if (receipt != null) check(validId(receipt) && digest!!.matches(Regex("[a-f0-9]{64}"))) {
                    "APPEARANCE-STATE"
                }
                return Snapshot(theme, revision, receipt, digest)
            }
        } catch (_: FileNotFoundException) {
            // A missing main file counts as absent state only when no ".bak" file exists either.
            // Otherwise it is an error.
            check(!path.exists() && !File("${path.path}.bak").exists()) { "Check failed." }
            return null
        }
    }

    private fun write(state: Snapshot) {
        val root = org.json.JSONObject()
            .put("version", 1)
            .put("theme", state.theme)
            .put("revision", state.revision)
            .put("receipt", state.receipt ?: org.json.JSONObject.NULL)
            .put("digest", state.digest ?: org.json.JSONObject.NULL)
        val stream = file.startWrite()
        try {
            // The bytes are synced before commit, and then the committed file is read back and
            // compared field by field.
            stream.write(root.toString().toByteArray(Charsets.UTF_8)); stream.fd.sync()
            file.finishWrite(stream)
            val committed = read()
            check(
                committed != null && committed.theme == state.theme &&
                    committed.revision == state.revision &&
                    committed.receipt == state.receipt && committed.digest == state.digest
            ) { "APPEARANCE-SAVE" }
            syncState()
        } catch (error: Exception) { file.failWrite(stream); throw error }
    }

    /**
     * Syncing the parent directory as well as the file makes the committed rename durable.
     */
    private fun syncState() {
        FileInputStream(path).use { it.fd.sync() }
        val parent = Os.open(path.parentFile!!.path, OsConstants.O_RDONLY, 0)
        try { Os.fsync(parent) } finally { Os.close(parent) }
    }

    /**
     * Only canonical lowercase UUID strings of version 4 and variant 2 pass. An uppercase string
     * fails because toString gives lowercase.
     */
    private fun validId(value: String): Boolean = runCatching {
        val id = UUID.fromString(value)
        id.toString() == value && id.version() == 4 && id.variant() == 2
    }.getOrDefault(false)
    /**
     * Unknown stored values map to "system".
     */
    private fun legacy() = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        .getString("theme", "system")
        .takeIf { it in themes } ?: "system"

    companion object {
        private val themes = setOf("system", "light", "dark")
        private val locks = mutableMapOf<String, WeakReference<java.util.concurrent.locks.ReentrantLock>>()
        @Synchronized private fun lockFor(path: String): java.util.concurrent.locks.ReentrantLock {
            // Entries whose locks were garbage-collected are pruned on each call, and a live lock
            // for the path is reused.
            locks.entries.removeAll { it.value.get() == null }
            locks[path]?.get()?.let { return it }
            return java.util.concurrent.locks.ReentrantLock(true).also { locks[path] = WeakReference(it) }
        }
    }
}
