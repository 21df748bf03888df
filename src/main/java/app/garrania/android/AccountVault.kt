/*
 * Keeps a Workspace encrypted at rest with an AES-GCM key held in the Android Keystore, and lets
 * callers read or replace it only under a pair of per-file locks. Vault instances for the same
 * canonical path share one Lifetime, whose fair read-write lock separates shared credential leases
 * from exclusive mutations, while a second lock serializes file reads taken on the shared side.
 * The reviewed entry points re-read the file under the exclusive lock and compare its canonical
 * encoding byte for byte with the caller's expected state, so any change since the caller's review
 * fails instead of being overwritten. Plaintext byte and char buffers are zeroed after use.
 */
package app.garrania.android

import android.content.Context
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.PendingAppearanceImport
import app.garrania.transfer.Workspace
import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.concurrent.withLock

/** Local-only encrypted vault. */
class AccountVault(context: Context, name: String = "accounts.v1") {
    /**
     * The name may hold only letters, digits, dots and hyphens, 1 to 100 characters, so it cannot
     * add a path separator to the file name or the Keystore alias built from it.
     */
    init { require(name.matches(Regex("[a-zA-Z0-9.-]{1,100}"))) }

    private val file = AtomicFile(File(context.noBackupFilesDir, "$name.enc"))
    /**
     * Every instance opened on the same canonical path gets the same Lifetime, so their locks
     * exclude one another.
     */
    private val lifetime = lifetimeFor(file.baseFile.canonicalPath)
    /**
     * The write side of the shared credential lock, which waits until no read lease on this file
     * remains.
     */
    private val exclusive = lifetime.credential.writeLock()
    private val alias = "app.garrania.android.$name"
    /**
     * Bound into every GCM tag as associated data, so ciphertext sealed with different associated
     * data fails verification on load.
     */
    private val aad = "GarraNia Android account setup v1"
        .toByteArray(Charsets.US_ASCII)

    /**
     * Returns the non-exportable Keystore key; it is generated only when [create] is set and no
     * key exists yet.
     */
    private fun key(create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias(alias)) return store.getKey(alias, null) as SecretKey
        // A missing key without create fails here rather than generating a fresh key that could
        // never decrypt an existing file.
        check(create) { "ACCOUNT-KEY-MISSING" }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        // Randomized encryption is required, so the Keystore picks the IV itself, which is why
        // saveLocked reads cipher.iv after init instead of supplying one.
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    fun load(): Workspace {
        val credential = lifetime.credential.readLock()
        // The shared side runs alongside other read leases but not alongside an exclusive holder;
        // fileRead then serializes the actual file reads among readers.
        credential.lock()
        try {
            lifetime.fileRead.withLock {
                return loadLocked()
            }
        } finally {
            credential.unlock()
        }
    }

    /**
     * The caller must hold either the exclusive lock or the read lease plus fileRead.
     */
    private fun loadLocked(): Workspace {
        val bytes = try {
            // 16 MiB of state plus the 12-byte IV and 16-byte tag.
            file.openRead().use { it.readBounded(Workspace.MAX_BYTES + 28) }
        } catch (_: FileNotFoundException) {
            // Only when neither the file nor its .bak copy exists is the vault treated as new and
            // empty; if either exists but could not be opened, it fails rather than presenting a
            // blank vault.
            if (file.baseFile.exists() ||
                File("${file.baseFile.path}.bak").exists()
            ) throw IllegalStateException("Check failed.")
            return Workspace()
        }
        // At least the 12-byte IV and the 16-byte tag must be present.
        check(bytes.size >= 28)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(false),
            GCMParameterSpec(128, bytes.copyOfRange(0, 12)),
        )
        cipher.updateAAD(aad)
        // Decrypts everything after the IV; a changed byte, a wrong key or different associated
        // data fails tag verification.
        val decoded = cipher.finishProtectedCipher(bytes, 12, bytes.size - 12)
        return try {
            Workspace.decode(decoded)
        } finally {
            // Zeroed even when decode throws.
            decoded.fill(0)
        }
    }

    fun save(workspace: Workspace) {
        // ReentrantReadWriteLock cannot upgrade a held read lock to the write lock, so calling
        // this inside a lease would deadlock; a held write lock is refused as well, so one
        // mutation cannot nest inside another's callback.
        check(!lifetime.credential.isWriteLockedByCurrentThread &&
            lifetime.credential.readHoldCount == 0
        ) { "ACCOUNT-LEASE-ACTIVE" }
        // No review comparison is made here: whatever is stored gets replaced.
        exclusive.withLock { saveLocked(workspace) }
    }

    /**
     * Acquire the exclusive mutation boundary first, then require byte-for-byte equality with the
     * exact reviewed base before any candidate is persisted.
     */
    fun saveReviewed(expected: Workspace, candidate: Workspace) {
        check(Looper.myLooper() != Looper.getMainLooper())
        check(
            !lifetime.credential.isWriteLockedByCurrentThread &&
                lifetime.credential.readHoldCount == 0
        ) { "ACCOUNT-LEASE-ACTIVE" }
        exclusive.withLock {
            requireReviewedLocked(expected)
            saveLocked(candidate)
        }
    }

    /** Compares every canonical state byte, not only receipts or selected share fields. */
    private fun requireReviewedLocked(expected: Workspace) {
        // If loading fails, the expected bytes are zeroed before the failure propagates.
        val expectedBytes = expected.encode()
        val currentBytes = try {
            loadLocked().encode()
        } catch (failure: Exception) {
            expectedBytes.fill(0)
            throw failure
        }
        try {
            // Both length and content must match; for example, an account added by another writer
            // after the caller's read changes the encoding and fails with ACCOUNT-REVIEW-CHANGED.
            check(MessageDigest.isEqual(expectedBytes, currentBytes)) {
                "ACCOUNT-REVIEW-CHANGED"
            }
        } finally {
            expectedBytes.fill(0)
            currentBytes.fill(0)
        }
    }

    /**
     * Hold the exclusive committed-state boundary from the current value comparison through a
     * dependent local side-effect.
     */
    fun admitReviewed(expected: Workspace, apply: () -> Unit) {
        check(Looper.myLooper() != Looper.getMainLooper())
        check(
            !lifetime.credential.isWriteLockedByCurrentThread &&
                lifetime.credential.readHoldCount == 0
        ) { "ACCOUNT-LEASE-ACTIVE" }
        exclusive.withLock {
            requireReviewedLocked(expected)
            // apply runs while the exclusive lock is held, so no save can slip in between the
            // comparison and the side effect.
            apply()
        }
    }

    /**
     * Persists the removal mark for account [id] through [NotificationReplyStore.withAccountRemoval]
     * while the reviewed state is held exclusively.
     */
    fun revokeForRemoval(
        expected: Workspace,
        id: String,
        replies: NotificationReplyStore,
        checkNative: () -> Unit,
    ): NotificationReplyStore.Removal<Workspace> {
        check(Looper.myLooper() != Looper.getMainLooper())
        check(
            !lifetime.credential.isWriteLockedByCurrentThread &&
                lifetime.credential.readHoldCount == 0
        ) { "ACCOUNT-LEASE-ACTIVE" }
        exclusive.withLock {
            requireReviewedLocked(expected)
            // Together with the review check, this ensures the account is present in the stored
            // state.
            check(expected.accounts.any { it.id == id }) { "ACCOUNT-REMOVAL-CHANGED" }
            return replies.withAccountRemoval(id, checkNative) {
                val candidate = expected.markRemoval(id)
                // The save and its read-back check run inside the block handed to
                // withAccountRemoval.
                saveLocked(candidate)
                // Re-read the just-written state and compare it byte for byte.
                requireReviewedLocked(candidate)
                candidate
            }
        }
    }

    /** Serialize an export read with local mutators after the reviewed state is confirmed. */
    fun <T> withReviewedExport(expected: Workspace, read: () -> T): T {
        check(Looper.myLooper() != Looper.getMainLooper())
        check(
            !lifetime.credential.isWriteLockedByCurrentThread &&
                lifetime.credential.readHoldCount == 0
        ) { "ACCOUNT-LEASE-ACTIVE" }
        exclusive.withLock {
            requireReviewedLocked(expected)
            // The read result is produced while the exclusive lock is still held.
            return read()
        }
    }

    fun recoverAppearance(
        expected: PendingAppearanceImport,
        store: AppearancePreferenceStore,
    ): Workspace {
        check(Looper.myLooper() != Looper.getMainLooper())
        check(lifetime.credential.readHoldCount == 0) { "ACCOUNT-LEASE-ACTIVE" }
        return exclusive.withLock {
            val current = loadLocked()
            // With no pending import, the current state is returned and nothing is written.
            val pending = current.pendingAppearanceImport ?: return current
            // A different receipt means another import is pending; it is left untouched.
            if (pending.receipt != expected.receipt) return current
            check(pending.digest() == expected.digest()) { "APPEARANCE-IMPORT-RECEIPT" }
            // The preferences are applied before the vault records the import as finished.
            val ready = if (pending.matches(current.accounts)) {
                if (!pending.contentReady(current.accounts)) return current
                store.apply(pending)
                current
            } else {
                current
            }
            // The import is marked finished by its receipt and persisted.
            val finished = ready.finishAppearanceImport(pending.receipt)
            saveLocked(finished)
            finished
        }
    }

    private fun saveLocked(workspace: Workspace) {
        val encoded = workspace.encode()
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                key(!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()),
            )
            // loadLocked reads exactly 12 bytes of IV back from the front of the file.
            check(cipher.iv.size == 12)
            cipher.updateAAD(aad)
            val ciphertext = cipher.finishProtectedCipher(encoded)
            // GCM appends a 16-byte tag; a 100-byte encoding becomes 116 bytes of ciphertext and a
            // 128-byte file with the IV.
            check(ciphertext.size == encoded.size + 16)
            val stream = file.startWrite()
            try {
                stream.write(cipher.iv)
                stream.write(ciphertext)
                file.finishWrite(stream)
            } catch (failure: Exception) {
                // A failed write is discarded, leaving the previously committed file in place.
                file.failWrite(stream)
                throw failure
            }
        } finally {
            encoded.fill(0)
        }
    }

    /**
     * Sending credentials are leased under the exclusive lock, while inbox credentials are leased
     * under the shared lock.
     */
    fun <T> withSendingCredential(
        expected: LocalAccount,
        run: (LocalAccount, CharArray) -> T,
    ) = withCurrentAccount(expected) { account -> withPassword(account, run) }

    fun <T> withInboxCredential(
        expected: LocalAccount,
        run: (LocalAccount, CharArray) -> T,
    ) = withInboxAccount(expected) { account -> withPassword(account, run) }

    /** Leases the exact current account under the shared credential lock. */
    fun <T> withInboxAccount(expected: LocalAccount, run: (LocalAccount) -> T): T {
        check(Looper.myLooper() != Looper.getMainLooper()) // Avoid Keystore I/O on the main thread.
        val credential = lifetime.credential.readLock()
        credential.lock()
        return try {
            // fileRead covers only the verification read; run holds just the read lease, so
            // several inbox leases can run at once.
            val account = lifetime.fileRead.withLock {
                requireCurrentAccount(expected)
            }
            run(account)
        } finally {
            credential.unlock()
        }
    }

    private fun <T> withPassword(
        actual: LocalAccount,
        run: (LocalAccount, CharArray) -> T,
    ): T {
        // Only IMAP connections with a non-empty password pass; anything else fails with
        // ANDROID-CORE-AUTHENTICATION.
        val connection = actual.config.connection as? Connection.Imap
        val password = connection?.password?.toCharArray()
        check(password != null && password.isNotEmpty()) {
            "ANDROID-CORE-AUTHENTICATION"
        }
        return try {
            run(actual, password)
        } finally {
            // The array is wiped after run returns, so run must not keep a reference to it.
            password.fill('\u0000')
        }
    }

    /** Leases decrypted authority under the exclusive lock. */
    fun <T> withCurrentAccount(expected: LocalAccount, run: (LocalAccount) -> T): T {
        check(Looper.myLooper() != Looper.getMainLooper()) // Avoid Keystore I/O on the main thread.
        check(lifetime.credential.readHoldCount == 0) { "ACCOUNT-LEASE-ACTIVE" }
        return exclusive.withLock { run(requireCurrentAccount(expected)) }
    }

    private fun requireCurrentAccount(expected: LocalAccount): LocalAccount {
        val current = loadLocked()
        // Duplicate ids also give null here and fail as a conflict.
        val actual = current.accounts.singleOrNull { it.id == expected.id }
        // An account marked for removal can no longer be leased.
        check(actual != null && expected.id !in current.pendingRemovals) {
            "ANDROID-CORE-CONFLICT"
        }
        // Each account is encoded on its own inside a one-account Workspace, so changes to other
        // accounts do not count as a conflict.
        val expectedBytes = Workspace(accounts = listOf(expected)).encode()
        val actualBytes = try {
            Workspace(accounts = listOf(actual)).encode()
        } catch (failure: Exception) {
            expectedBytes.fill(0)
            throw failure
        }
        try {
            check(MessageDigest.isEqual(expectedBytes, actualBytes)) {
                "ANDROID-CORE-CONFLICT"
            }
        } finally {
            expectedBytes.fill(0)
            actualBytes.fill(0)
        }
        return actual
    }

    // Shared by every vault instance for the same canonical file path within this process.
    private class Lifetime {
        // Fair mode means a waiting writer is not repeatedly bypassed by future read leases.
        val credential = ReentrantReadWriteLock(true)
        /**
         * Serializes file reads among threads holding the shared credential lock.
         */
        val fileRead = ReentrantLock()
    }

    companion object {
        /**
         * Keyed by canonical path; weak references let a Lifetime be collected once no vault
         * instance holds it.
         */
        private val lifetimes = LinkedHashMap<String, WeakReference<Lifetime>>()

        /**
         * Synchronizing the lookup means two instances created at once for the same path still get
         * the same Lifetime.
         */
        @Synchronized
        private fun lifetimeFor(path: String): Lifetime {
            // Cleared entries are pruned on every lookup so the map does not grow with dead paths.
            lifetimes.entries.removeAll { it.value.get() == null }
            return lifetimes[path]?.get() ?: Lifetime().also { lifetimes[path] = WeakReference(it) }
        }
    }
}
