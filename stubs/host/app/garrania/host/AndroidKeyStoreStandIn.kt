// Stand-in for the device's Android key store (the "AndroidKeyStore" security provider), which the
// JVM under Robolectric does not have. It keeps generated AES and HMAC keys by alias, in memory, or
// in a file of the given data folder so that a second start of the app finds them again. On a
// device the keys never leave secure hardware; here they are plain keys of this process.
package app.garrania.host

import android.security.keystore.KeyGenParameterSpec
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Properties
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private val keys = mutableMapOf<String, SecretKey>()
    private var file: File? = null

    /** Registers the provider; with a folder, keys are kept in its keystore.properties. */
    @Synchronized
    fun install(folder: File? = null) {
        keys.clear()
        file = folder?.let { File(it, "keystore.properties") }
        file?.takeIf(File::exists)?.inputStream()?.use { input ->
            Properties().apply { load(input) }.forEach { (alias, value) ->
                val (algorithm, encoded) = (value as String).split(':', limit = 2)
                keys[alias as String] = SecretKeySpec(Base64.getDecoder().decode(encoded), algorithm)
            }
        }
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(StandInProvider())
    }

    @Synchronized
    private fun put(alias: String, key: SecretKey) {
        keys[alias] = key
        save()
    }

    @Synchronized
    private fun remove(alias: String) {
        keys.remove(alias)
        save()
    }

    @Synchronized
    private fun get(alias: String): SecretKey? = keys[alias]

    @Synchronized
    private fun aliases(): List<String> = keys.keys.toList()

    private fun save() {
        val target = file ?: return
        val properties = Properties()
        // Each key's encoded bytes go into the file. Keys of the Android key store return null
        // from getEncoded, so their material cannot be read out this way.
        keys.forEach { (alias, key) ->
            properties[alias] = key.algorithm + ":" + Base64.getEncoder().encodeToString(key.encoded)
        }
        target.parentFile?.mkdirs()
        target.outputStream().use { properties.store(it, null) }
    }

    private class StandInProvider : Provider("AndroidKeyStore", "1.0", "Android key store stand-in") {
        init {
            putService(service("KeyStore", "AndroidKeyStore") { Store() })
            putService(service("KeyGenerator", "AES") { Generator("AES") })
            putService(service("KeyGenerator", "HmacSHA256") { Generator("HmacSHA256") })
        }

        private fun service(type: String, algorithm: String, create: () -> Any) =
            object : Service(this, type, algorithm, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = create()
            }
    }

    private class Generator(private val algorithm: String) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256

        override fun engineInit(random: SecureRandom?) = Unit

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the alias and key size are read from the spec. Purposes, block modes, padding
            // and user authentication are ignored here, while the Android key store enforces them
            // whenever the key is used.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) size = spec.keySize
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            size = keysize
        }

        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(size / 8).also(SecureRandom()::nextBytes), algorithm)
            put(checkNotNull(alias) { "a key store key needs its alias" }, key)
            return key
        }
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = get(alias)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call rather than the time the key was made, unlike the Android key
         * store.
         */
        override fun engineGetCreationDate(alias: String): Date? = get(alias)?.let { Date() }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            put(alias, key as SecretKey)
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) = remove(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(aliases())
        override fun engineContainsAlias(alias: String): Boolean = get(alias) != null
        override fun engineSize(): Int = aliases().size
        override fun engineIsKeyEntry(alias: String): Boolean = get(alias) != null
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}
