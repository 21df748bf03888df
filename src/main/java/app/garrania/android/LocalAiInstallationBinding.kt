/*
 * Produces a 32-byte HMAC-SHA256 tag over a SHA-256 digest of the installed base and split APKs,
 * keyed by a secret kept in the Android keystore. read() gathers the files and stamps each with
 * path, name, size and modification time. It reuses the cached digest while those stamps are
 * unchanged and otherwise rehashes every file. Both digest and tag start with a fixed purpose
 * string, and stamps are rechecked after hashing and after tagging, so a file changed meanwhile
 * fails with LOCAL-AI-APP-CHANGED.
 */
package app.garrania.android

import android.content.Context
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

/** Per-install, authenticated digest of the live APK layout. */
class LocalAiInstallationBinding(private val context: Context) {
    /**
     * Last stamp list and the digest computed for it, guarded by the synchronized read().
     */
    private var cached: Pair<List<Stamp>, ByteArray>? = null

    @Synchronized
    fun read(): ByteArray {
        // A cache miss reads up to MAX_TOTAL bytes; on the main thread this throws
        // IllegalStateException.
        check(Looper.myLooper() != Looper.getMainLooper()) { "Local AI installation binding must run off the activity thread." }
        val application = context.applicationInfo
        val files = buildList {
            add(File(application.sourceDir))
            // The base APK comes first and splits are sorted by name, so the digest order is
            // stable; a null split list leaves only the base APK.
            addAll(application.splitSourceDirs.orEmpty().map(::File).sortedBy { it.name })
        }
        val stamps = stamps(files)
        // Cache hit only when every stamp equals the cached list, element by element.
        cached = cached?.takeIf { it.first == stamps } ?: digest(files).also { cached = it }
        val mac = Mac.getInstance("HmacSHA256").apply { init(key()) }
        mac.update(purpose)
        // Stamps are read again after tagging, so a file replaced after the lookup fails even on a
        // cache hit.
        return mac.doFinal(cached!!.second).also { check(it.size == 32); check(stamps(files) == cached!!.first) { "LOCAL-AI-APP-CHANGED" } }
    }

    companion object {
        private val purpose = "GarraNia private local AI installation binding v1".toByteArray(Charsets.US_ASCII)
        private const val ALIAS = "app.garrania.android.local-ai-installation-v1"
        private const val MAX_APK = 256L * 1024L * 1024L
        private const val MAX_TOTAL = 512L * 1024L * 1024L
        private val keyLock = Any()

        internal fun artifactDigest(files: List<File>): ByteArray = digest(files).second
        private data class Stamp(val path: String, val name: String, val bytes: Long, val modified: Long)
        private fun stamps(files: List<File>): List<Stamp> {
            /**
             * One to 33 files; anything else throws IllegalArgumentException.
             */
            require(files.size in 1..33)
            val value = files.map { file ->
                require(file.isFile && file.name.matches(Regex("[A-Za-z0-9._-]{1,128}")))
                val bytes = file.length(); require(bytes in 1L..MAX_APK)
                Stamp(file.absolutePath, file.name, bytes, file.lastModified())
            }
            /**
             * Duplicate paths or names are rejected, so each file enters the digest once under a
             * unique name.
             */
            require(value.map(Stamp::path).distinct().size == value.size); require(value.map(Stamp::name).distinct().size == value.size)
            require(value.sumOf(Stamp::bytes) <= MAX_TOTAL)
            return value
        }
        private fun digest(files: List<File>): Pair<List<Stamp>, ByteArray> {
            val input = stamps(files); val hash = MessageDigest.getInstance("SHA-256")
            // Variable fields carry an 8-byte big-endian length prefix and the file count is
            // hashed, keeping field boundaries unambiguous.
            hash.updateField(purpose); hash.update(ByteBuffer.allocate(8).putLong(files.size.toLong()).array())
            files.zip(input).forEach { (file, expected) ->
                hash.updateField(expected.name.toByteArray(Charsets.US_ASCII)); hash.update(ByteBuffer.allocate(8).putLong(expected.bytes).array())
                val buffer = ByteArray(64 * 1024); var total = 0L; FileInputStream(file).use { stream ->
                    try {
                        // Reading past the stamped size fails at once, and the buffer is zeroed
                        // even when a read throws.
                        while (true) { val read = stream.read(buffer); if (read < 0) break; total += read; check(total <= expected.bytes); hash.update(buffer, 0, read) }
                    } finally { buffer.fill(0) }
                }
                // A short read also fails, e.g. a file stamped at 1000 bytes that yields 900.
                check(total == expected.bytes)
            }
            check(stamps(files) == input) { "LOCAL-AI-APP-CHANGED" }
            return input to hash.digest()
        }
        private fun MessageDigest.updateField(value: ByteArray) { update(ByteBuffer.allocate(8).putLong(value.size.toLong()).array()); update(value) }
        /**
         * Returns the existing key under ALIAS or generates a 256-bit HMAC key; the lock stops two
         * threads from both generating one.
         */
        private fun key(): SecretKey = synchronized(keyLock) {
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (store.containsAlias(ALIAS)) return store.getKey(ALIAS, null) as SecretKey
            KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore").apply {
                init(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY).setDigests(KeyProperties.DIGEST_SHA256).setKeySize(256).build())
            }.generateKey()
        }
    }
}
