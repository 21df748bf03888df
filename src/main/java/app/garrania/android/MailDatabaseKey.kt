/*
 * Keeps a random 32-byte database key sealed with AES-GCM under an AES key held in the Android
 * keystore, stored as a 60-byte envelope file in a per-name directory under the no-backup files
 * directory. loadOrCreate takes the in-process lock and then a file lock on key-owner.lock.
 * loadLocked then either decrypts the envelope or, when none exists and the directory holds only
 * owner lock files, generates a key and writes its envelope. The recovery entry points take the
 * same two locks through existingLock but never create files, and run cleanEnvelope's lstat checks
 * before decrypting or comparing. Failures surface as exceptions carrying short error codes.
 */
package app.garrania.android

import android.content.Context
import android.os.Process
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.FileInputStream
import java.nio.file.StandardOpenOption
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * name becomes both the subdirectory and part of the keystore alias, so each name has its own
 * envelope and wrapping key.
 */
class MailDatabaseKey(context: Context, private val name: String = "mail.v1") {
    companion object {
        /**
         * Held in the companion, so instances with different names still serialise against each
         * other.
         */
        private val processLock = Any()
    }
    /**
     * Allows only 1 to 100 letters, digits, dots and hyphens and excludes . and .., so name has no
     * path separator; for example mail.v1 passes and a/b fails.
     */
    init { require(name !in setOf(".", "..") && name.matches(Regex("[a-zA-Z0-9.-]{1,100}"))) }
    private val recoveryParent = context.noBackupFilesDir
    val directory = java.io.File(recoveryParent, name)
    private val envelope = AtomicFile(java.io.File(directory, "database-key.enc"))
    private val alias = "app.garrania.android.$name.database-wrap"
    /**
     * Bound as GCM additional data on both encrypt and decrypt, so an envelope sealed with
     * different additional data fails authentication.
     */
    private val aad = "GarraNia Android SQLCipher key v1".toByteArray(Charsets.US_ASCII)
    /**
     * With create false, a missing alias fails with ANDROID-CORE-KEY-MISSING. Otherwise a 256-bit
     * AES-GCM key is generated with randomized encryption required, so the keystore chooses the IV
     * on every encrypt.
     */
    private fun wrappingKey(create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias(alias)) return store.getKey(alias, null) as SecretKey
        if (!create) error("ANDROID-CORE-KEY-MISSING")
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).setRandomizedEncryptionRequired(true).build())
        return generator.generateKey()
    }
    // Serialises key loading within the process and, through a file lock on
    // key-owner.lock, across processes.
    fun loadOrCreate() = synchronized(processLock) {
        check(directory.isDirectory || directory.mkdirs())
        // The rw mode creates the lock file if it is absent; the nested use releases the lock
        // before the file is closed.
        java.io.RandomAccessFile(java.io.File(directory, "key-owner.lock"), "rw").use { it.channel.lock().use { loadLocked() } }
    }
    /**
     * Carries the decrypted key and a separate copy of the sealed envelope, for later comparison
     * by requireExistingRecoveryEnvelope.
     */
    class Existing(val key: ByteArray, val sealed: ByteArray)
    // Uses lstat so a symlink counts as present; any error other than ENOENT
    // is treated as ambiguous.
    private fun presentRecoveryFile(file: java.io.File) = try { Os.lstat(file.path); true }
        catch (e: ErrnoException) { if (e.errno == OsConstants.ENOENT) false else error("ANDROID-RECOVERY-KEY-AMBIGUOUS") }
    /**
     * lstat does not follow a final symlink. The directory must be a real directory owned by this
     * uid that resolves canonically to name directly under the no-backup directory. A second lstat
     * must then report the same device and inode.
     */
    private fun requireRecoveryDirectory() {
        val left = Os.lstat(directory.path)
        if (!OsConstants.S_ISDIR(left.st_mode) ||
            left.st_uid != Process.myUid() ||
            directory.canonicalFile != java.io.File(recoveryParent.canonicalFile, name))
            error("ANDROID-RECOVERY-KEY-MISSING")
        val right = Os.lstat(directory.path)
        if (left.st_dev != right.st_dev || left.st_ino != right.st_ino)
            error("ANDROID-RECOVERY-KEY-CHANGED")
    }
    /**
     * Reads only when no .bak or .new sibling exists and the envelope is a single-link regular
     * file owned by this uid and exactly 60 bytes long. The identity, size and sibling checks are
     * repeated after the read, so a swap or write during the read fails.
     */
    private fun cleanEnvelope(): ByteArray {
        requireRecoveryDirectory()
        val envelopeFile = envelope.baseFile
        if (presentRecoveryFile(java.io.File(envelopeFile.path + ".bak")) ||
            presentRecoveryFile(java.io.File(envelopeFile.path + ".new")))
            error("ANDROID-RECOVERY-KEY-AMBIGUOUS")
        val left = Os.lstat(envelopeFile.path)
        if (!OsConstants.S_ISREG(left.st_mode) ||
            left.st_nlink != 1L || left.st_uid != Process.myUid() || left.st_size != 60L)
            error("ANDROID-RECOVERY-KEY-MISSING")
        val sealed = FileInputStream(envelopeFile).use { readBounded(it, 60) }
        val right = Os.lstat(envelopeFile.path)
        if (sealed.size != 60 ||
            left.st_dev != right.st_dev || left.st_ino != right.st_ino ||
            right.st_size != 60L ||
            presentRecoveryFile(java.io.File(envelopeFile.path + ".bak")) ||
            presentRecoveryFile(java.io.File(envelopeFile.path + ".new")))
            error("ANDROID-RECOVERY-KEY-CHANGED")
        return sealed
    }
    /**
     * Unlike loadOrCreate, it neither creates the directory nor the lock file. Opening without
     * CREATE fails if the file vanished after the lstat.
     */
    private fun <T> existingLock(run: () -> T) = synchronized(processLock) {
        requireRecoveryDirectory()
        val namedLock = java.io.File(directory, "key-owner.lock")
        val left = Os.lstat(namedLock.path)
        if (!OsConstants.S_ISREG(left.st_mode) ||
            left.st_nlink != 1L || left.st_uid != Process.myUid())
            error("ANDROID-RECOVERY-KEY-MISSING")
        java.nio.channels.FileChannel.open(
            namedLock.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE
        ).use { channel -> channel.lock().use { run() } }
    }
    // Same owner lock as first open, opened without truncation. This also
    // denies a concurrent writer while the envelope is read.
    fun loadExistingForRecovery() = existingLock {
        val sealed = cleanEnvelope()
        try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Bytes 0 to 11 are the GCM IV; the remaining 48 bytes are the 32-byte key followed by the
        // 16-byte tag implied by the 128-bit tag length.
        cipher.init(Cipher.DECRYPT_MODE, wrappingKey(false),
            GCMParameterSpec(128, sealed.copyOfRange(0, 12)))
        cipher.updateAAD(aad)
        val key = finishProtectedCipher(cipher, sealed, 12, sealed.size - 12)
        if (key.size != 32) error("ANDROID-RECOVERY-KEY-MISSING")
        // The returned copy survives because finally zeroes only the local buffer.
        Existing(key, sealed.copyOf(sealed.size))
        } finally { sealed.fill(0) }
    }
    // Fails unless the envelope on disk still matches the expected sealed bytes.
    fun requireExistingRecoveryEnvelope(expected: ByteArray) = existingLock {
        val sealed = cleanEnvelope()
        // A caller holding the sealed bytes from loadExistingForRecovery can detect whether the
        // envelope was replaced since.
        try { if (!sealed.contentEquals(expected)) error("ANDROID-RECOVERY-KEY-CHANGED") }
        finally { sealed.fill(0) }
    }
    // Callers hold processLock and the owner file lock.
    private fun loadLocked(): ByteArray {
        // A missing envelope is accepted only when neither the base file nor its .bak exists;
        // otherwise check throws instead of creating a key.
        val sealed = try {
            envelope.openRead()
        } catch (exception: java.io.FileNotFoundException) {
            check(!envelope.baseFile.exists() && !java.io.File(envelope.baseFile.path + ".bak").exists())
            null
        }
        if (sealed != null) {
            val bytes = sealed.use { readBounded(it, 60) }
            check(bytes.size == 60)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, wrappingKey(false),
                GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
            cipher.updateAAD(aad)
            val key = finishProtectedCipher(cipher, bytes, 12, bytes.size - 12)
            check(key.size == 32)
            return key
        }
        // A new key is only created while nothing but the owner lock files exists.
        val markers = directory.listFiles()
        if (markers == null ||
            !markers.all { it.name in setOf("key-owner.lock", "mail-owner.lock") })
            error("ANDROID-CORE-KEY-MISSING")
        val key = ByteArray(32)
        SecureRandom().nextBytes(key)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the keystore generates one; the check enforces the 12-byte
            // layout that decryption assumes.
            cipher.init(Cipher.ENCRYPT_MODE, wrappingKey(true)); cipher.updateAAD(aad)
            check(cipher.iv.size == 12)
            // 12-byte IV plus 32-byte key plus 16-byte tag gives 60 bytes.
            val encoded = cipher.iv + finishProtectedCipher(cipher, key)
            check(encoded.size == 60)
            val stream = envelope.startWrite()
            try { stream.write(encoded); envelope.finishWrite(stream) }
            catch (exception: Exception) { envelope.failWrite(stream); throw exception }
        } catch (exception: Exception) { key.fill(0); throw exception; }
        return key
    }
}
