/*
 * Checks a versioned account list and converts it to and from JSON of at most MAX_BYTES. encode
 * validates, requires consent for IMAP passwords, and returns a copy of a capped buffer that it
 * then zeroes; decoding limits size, decodes UTF-8 strictly and validates.
 */
package app.garrania.transfer

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream

@Serializable
class Manifest(
    val version: Int,
    val accounts: List<Account>,
) {
    fun includesCredentials(): Boolean =
        accounts.any { it.connection is Connection.Imap && it.connection.password != null }

    fun validate() {
        // Requires version 1 and 1 to 100 accounts.
        check(version == 1 && accounts.isNotEmpty() && accounts.size <= 100)
        // Emails must be distinct ignoring case: "A@x" and "a@x" give a set of 1 against 2
        // accounts.
        check(accounts.map { it.email.lowercase() }.toSet().size == accounts.size)
        accounts.forEach(Account::validate)
    }

    fun encode(credentialConsent: Boolean): ByteArray {
        validate()
        check(credentialConsent || !includesCredentials()) { "TRANSFER-CONSENT" }
        // Size-capped buffer that is wiped once the bytes have been copied out.
        val output = object : ByteArrayOutputStream() {
            override fun write(b: Int) {
                if (count >= MAX_BYTES) throw IllegalStateException("TRANSFER-LIMIT")
                super.write(b)
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                // Compared as len > MAX_BYTES - count so that count + len cannot overflow Int.
                if (len > MAX_BYTES - count) throw IllegalStateException("TRANSFER-LIMIT")
                super.write(b, off, len)
            }

            fun clear() {
                buf.fill(0)
                reset()
            }
        }
        try {
            json.encodeToStream(this, output)
            // toByteArray copies, so the clear in finally leaves the returned bytes intact.
            return output.toByteArray()
        } finally {
            output.clear()
        }
    }

    companion object {
        const val MAX_BYTES = 8 * 1024 * 1024
        private val json = Json {
            explicitNulls = true
            encodeDefaults = true
            ignoreUnknownKeys = false
            classDiscriminator = "provider"
        }

        fun decodeAuthenticated(bytes: ByteArray): Manifest {
            if (bytes.size > MAX_BYTES) throw IllegalStateException("TRANSFER-LIMIT")
            // newDecoder reports malformed input instead of replacing it, so invalid UTF-8 throws.
            val text = Charsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes))
                .toString()
            return json.decodeFromString<Manifest>(text).also { it.validate() }
        }
    }
}
