/*
 * Keeps one secret per account and generation, encrypted with AES-GCM under its own Android
 * Keystore key and stored as IV plus ciphertext in an atomic no-backup file. File name and key
 * alias both derive from the namespace, a SHA-256 of the account and the generation. A fair lock
 * per canonical file path, shared by all instances in the process, serializes save, withPassword
 * and remove. save and remove throw if the calling thread already holds that lock, as when called
 * from inside a withPassword callback.
 */
package app.garrania.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.lang.ref.WeakReference
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.concurrent.withLock

class CalendarCredentialVault(
  private val context: Context,
  private val namespace: String = "calendar.v1",
) {
  /**
   * The namespace becomes part of file names and keystore aliases, so only letters, digits, dots
   * and hyphens are allowed, 1 to 80 characters.
   */
  init { require(Regex("[a-zA-Z0-9.-]{1,80}").matches(namespace)) }
  private fun identity(account: String, generation: Long): String {
    require(account.isNotEmpty() && account.length <= 256 && account.none(Char::isISOControl) && generation > 0)
    return namespace + "." + MessageDigest.getInstance("SHA-256")
      .digest(account.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it.toInt() and 255) } + "." + generation
  }
  private fun identity(key: CalendarCredentialKey) = identity(key.account, key.generation)
  private fun file(key: CalendarCredentialKey) = AtomicFile(File(context.noBackupFilesDir, identity(key) + ".enc"))
  private fun alias(key: CalendarCredentialKey) = "app.garrania.android." + identity(key)
  private fun lock(key: CalendarCredentialKey): ReentrantLock = lockFor(file(key).baseFile.canonicalPath)
  private fun exists(file: AtomicFile) = file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()
  private fun secretKey(key: CalendarCredentialKey, create: Boolean): SecretKey {
    val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    if (keystore.containsAlias(alias(key))) return keystore.getKey(alias(key), null) as SecretKey
    // Only save passes create as true, so a read throws rather than make a new key that could not
    // decrypt the existing file.
    check(create) { "CALENDAR-KEY-MISSING" }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(KeyGenParameterSpec.Builder(alias(key), KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256).setRandomizedEncryptionRequired(true).build())
    return generator.generateKey()
  }
  private fun read(key: CalendarCredentialKey): ByteArray {
    val stored = file(key).openRead().use { input -> readBounded(input, MAX_SECRET + 28) }
    // The layout is a 12-byte IV, ciphertext and a 16-byte tag, so 29 bytes at least for a
    // one-byte secret.
    check(stored.size in 29..MAX_SECRET + 28) { "CALENDAR-CREDENTIAL-INVALID" }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, secretKey(key, false), GCMParameterSpec(128, stored.copyOfRange(0, 12)))
    // This associated data must match what was used when saving, or GCM authentication fails.
    cipher.updateAAD(key.aad())
    return finishProtectedCipher(cipher, stored, 12, stored.size - 12)
  }
  fun save(key: CalendarCredentialKey, password: ByteArray) {
    require(password.size in 1..MAX_SECRET)
    val lock = lock(key)
    check(!lock.isHeldByCurrentThread) { "CALENDAR-LEASE-ACTIVE" }
    lock.withLock {
      val file = file(key)
      // An existing credential is compared in constant time: the same password returns without
      // rewriting, a different one throws, so a generation's secret never changes.
      if (exists(file)) {
        val stored = read(key)
        try {
          check(MessageDigest.isEqual(stored, password)) { "CALENDAR-GENERATION-CONFLICT" }
          return
        } finally { stored.fill(0) }
      }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, secretKey(key, true))
    check(cipher.iv.size == 12)
    cipher.updateAAD(key.aad())
    val encrypted = finishProtectedCipher(cipher, password)
    // GCM appends a 16-byte tag, e.g. a 10-byte password gives 26 bytes and, with the IV, a
    // 38-byte file.
    check(encrypted.size == password.size + 16)
    val output = file.startWrite()
    try { output.write(cipher.iv); output.write(encrypted); file.finishWrite(output) } catch (failure: Exception) { file.failWrite(output); throw failure }
    }
  }
  fun <T> withPassword(key: CalendarCredentialKey, run: (ByteArray) -> T): T {
    val lock = lock(key)
    lock.withLock {
      val stored = read(key)
      // The lock stays held while run executes, and the plaintext is zeroed once run returns or
      // throws, so run must not keep the array.
      try { return run(stored) } finally { stored.fill(0) }
    }
  }
  fun remove(key: CalendarCredentialKey) {
    val lock = lock(key)
    check(!lock.isHeldByCurrentThread) { "CALENDAR-LEASE-ACTIVE" }
    lock.withLock {
      val file = file(key)
      // Decrypting first makes remove throw before deleting anything when the file is unreadable
      // or its key is missing.
      if (exists(file)) read(key).fill(0)
      deleteCredentialFiles(file)
      KeyStore.getInstance("AndroidKeyStore").apply { load(null); deleteEntry(alias(key)) }
    }
  }
  fun removeRetired(account: String, generation: Long) {
    // Builds the same file name and alias as the key-based helpers, but deletes without
    // decrypting.
    val identity = identity(account, generation)
    val file = AtomicFile(File(context.noBackupFilesDir, identity + ".enc"))
    val lock = lockFor(file.baseFile.canonicalPath)
    check(!lock.isHeldByCurrentThread) { "CALENDAR-LEASE-ACTIVE" }
    lock.withLock {
      deleteCredentialFiles(file)
      KeyStore.getInstance("AndroidKeyStore").apply { load(null); deleteEntry("app.garrania.android." + identity) }
    }
  }
  companion object {
    /**
     * Weak references let unused locks be collected, while a path still in use keeps getting the
     * same lock.
     */
    private val locks = LinkedHashMap<String, WeakReference<ReentrantLock>>()
    const val MAX_SECRET = 16 * 1024

    // One fair lock per credential file path; entries whose lock was collected are dropped.
    @Synchronized
    private fun lockFor(path: String): ReentrantLock {
      locks.entries.removeAll { it.value.get() == null }
      locks[path]?.get()?.let { return it }
      val lock = ReentrantLock(true)
      locks[path] = WeakReference(lock)
      return lock
    }
  }
  // Deletes the credential file and any staging file; fails if any of them remains.
  private fun deleteCredentialFiles(target: AtomicFile) {
    target.delete()
    val staging = File(target.baseFile.path + ".new")
    if (staging.exists() && !staging.delete()) error("CALENDAR-DELETE-FAILED")
    if (exists(target) || staging.exists()) error("CALENDAR-DELETE-FAILED")
  }
}
