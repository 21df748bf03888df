/*
 * Seals and opens password-protected transfer files in three format versions: a bare manifest, a
 * bundle with templates, and a workspace bundle. Each seal function encodes its payload and passes
 * it to sealPayload, which stretches the password with PBKDF2 and encrypts under
 * ChaCha20-Poly1305. Each open function calls openPayload with the highest version it accepts,
 * decodes by the header's version byte, and lifts older payloads into its own type. Plaintext and
 * key bytes are zero-filled in finally blocks.
 */
package app.garrania.transfer

import java.nio.CharBuffer
import java.security.SecureRandom
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/** Domain-separated container: fixed header, ChaCha20-Poly1305, and PBKDF2 password key stretching. */
object EncryptedTransfer {
    private val magic = "SFACCT01".toByteArray(Charsets.US_ASCII)
    const val MAX_FILE_BYTES = 8388662
    /**
     * Falls back to the alternate transformation name only when the first is unavailable; any
     * other failure is rethrown.
     */
    private fun transferCipher(): Cipher = runCatching {
        Cipher.getInstance("ChaCha20-Poly1305")
    }.getOrElse { cause ->
        if (cause !is NoSuchAlgorithmException) throw cause
        Cipher.getInstance("ChaCha20/Poly1305/NoPadding")
    }

    /**
     * Rejects, with message TRANSFER-PASSWORD, a password shorter than 12 code points, longer than
     * 1024 UTF-8 bytes, or made only of whitespace; the encoded copy exists only for this check
     * and is wiped afterwards.
     */
    private fun key(password: CharArray, salt: ByteArray): ByteArray {
        val encoded = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password))
        try {
            require(
                Character.codePointCount(password, 0, password.size) >= 12 && encoded.remaining() <= 1024 &&
                    password.any { char -> !char.isWhitespace() },
            ) { "TRANSFER-PASSWORD" }
        } finally { if (encoded.hasArray()) encoded.array().fill(0) }
        // 600,000 iterations yield a 256-bit key, the size ChaCha20 needs; the spec's password
        // copy is cleared once the key is produced.
        val spec = PBEKeySpec(password, salt, 600_000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally { spec.clearPassword() }
    }

    fun seal(manifest: Manifest, password: CharArray, credentialConsent: Boolean): ByteArray =
        sealPayload(manifest.encode(credentialConsent), password, version = 1, credentials = manifest.includesCredentials())

    fun sealBundle(
        bundle: TransferBundle,
        password: CharArray,
        credentialConsent: Boolean,
        templateConsent: Boolean,
    ): ByteArray = sealPayload(
        bundle.encode(credentialConsent, templateConsent),
        password,
        version = 2,
        credentials = bundle.manifest.includesCredentials(),
    )

    fun sealWorkspace(
        bundle: WorkspaceBundle,
        password: CharArray,
        credentials: Boolean,
        templates: Boolean,
        focused: Boolean,
        preferences: Boolean,
    ): ByteArray = sealPayload(
        bundle.encode(credentials, templates, focused, preferences),
        password,
        version = 3,
        credentials = bundle.manifest.includesCredentials(),
    )

    /** Header: magic (8), version, credential flag, salt (16), nonce (12); the whole header is authenticated. */
    private fun sealPayload(plaintext: ByteArray, password: CharArray, version: Int, credentials: Boolean): ByteArray {
        // Nullable so the finally block wipes the key only if derivation got that far.
        var derivedKey: ByteArray? = null
        return try {
            val header = ByteArray(38)
            magic.copyInto(header)
            header[8] = version.toByte()
            header[9] = if (credentials) 1 else 0
            // One random draw fills bytes 10 to 25 as salt and 26 to 37 as nonce, so each sealed
            // file gets a fresh salt and nonce.
            ByteArray(28).also { SecureRandom().nextBytes(it) }.copyInto(header, 10)
            derivedKey = key(password, header.copyOfRange(10, 26))
            transferCipher().apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(derivedKey, "ChaCha20"), IvParameterSpec(header.copyOfRange(26, 38)))
                // With the header as associated data, altering the magic, version, flag, salt or
                // nonce makes decryption fail.
                updateAAD(header)
            }.doFinal(plaintext).let { header + it }
        } finally { plaintext.fill(0); derivedKey?.fill(0) }
    }

    fun open(file: ByteArray, password: CharArray): Manifest {
        val plain = openPayload(file, password, maxVersion = 1)
        return try {
            // The header flag is authenticated, so this only checks that it agrees with the
            // decoded manifest.
            Manifest.decodeAuthenticated(plain).also { manifest ->
                check(manifest.includesCredentials() == (file[9].toInt() == 1))
            }
        } finally { plain.fill(0) }
    }

    fun openBundle(file: ByteArray, password: CharArray): TransferBundle {
        val plain = openPayload(file, password, maxVersion = 2)
        return try {
            // A version 1 file holds a bare manifest, lifted here into a bundle with no templates.
            val bundle = when (file[8].toInt()) {
                1 -> TransferBundle(2, Manifest.decodeAuthenticated(plain), emptyList())
                else -> TransferBundle.decodeAuthenticated(plain)
            }
            bundle.also { check(bundle.manifest.includesCredentials() == (file[9].toInt() == 1)) }
        } finally { plain.fill(0) }
    }

    fun openWorkspace(file: ByteArray, password: CharArray): WorkspaceBundle {
        val plain = openPayload(file, password, maxVersion = 3)
        return try {
            // Versions 1 and 2 are upgraded, with the parts they lack filled by empty lists and
            // null.
            val bundle = when (file[8].toInt()) {
                1 -> WorkspaceBundle(3, Manifest.decodeAuthenticated(plain), emptyList(), emptyList(), null)
                2 -> {
                    val transfer = TransferBundle.decodeAuthenticated(plain)
                    WorkspaceBundle(3, transfer.manifest, transfer.templates, emptyList(), null)
                }
                else -> WorkspaceBundle.decodeAuthenticated(plain)
            }
            bundle.also { check(bundle.manifest.includesCredentials() == (file[9].toInt() == 1)) }
        } finally { plain.fill(0) }
    }

    private fun openPayload(file: ByteArray, password: CharArray, maxVersion: Int): ByteArray {
        // 54 is the 38-byte header plus the 16-byte Poly1305 tag; the version byte must lie
        // between 1 and the caller's maximum, so open rejects version 2 and 3 files.
        require(file.size in 54..<(MAX_FILE_BYTES + 1) && file.copyOfRange(0, 8).contentEquals(magic) &&
            file[8] in 1..maxVersion.toByte() && file[9] in 0..1) { "TRANSFER-FILE" }
        var derivedKey: ByteArray? = null
        return try {
            derivedKey = key(password, file.copyOfRange(10, 26))
            // doFinal verifies the tag before returning plaintext, so a wrong password or any
            // altered byte throws instead of yielding data.
            transferCipher().apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(derivedKey, "ChaCha20"), IvParameterSpec(file.copyOfRange(26, 38)))
                updateAAD(file.copyOfRange(0, 38))
            }.doFinal(file, 38, file.size - 38)
        } finally {
            // The plaintext is returned unwiped; each caller zero-fills it after decoding.
            derivedKey?.fill(0)
        }
    }

}
