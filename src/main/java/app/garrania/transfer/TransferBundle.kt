/*
 * Checks, consent-gates and serializes a bundle of a manifest and per-account template groups as
 * JSON, and decodes it back. encode runs validate, then both consent checks, then streams into a
 * capped buffer that is zeroed afterwards; decodeAuthenticated caps the size, decodes strictly and
 * validates before returning.
 */
package app.garrania.transfer

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.text.Charsets
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream

@Serializable
class TransferBundle(val version: Int, val manifest: Manifest, val templates: List<PortableTemplateGroup>) {
  fun validate() {
    // Only version 2 is accepted, and there can be no more template groups than accounts.
    check(version == 2 && templates.size <= manifest.accounts.size)
    manifest.validate()
    val names = LinkedHashSet<String>()
    templates.forEach { group ->
      val fold = group.email.lowercase(); check(names.add(fold))
      // Exactly one account must match case-insensitively; zero or several matches throw.
      val account = checkNotNull(manifest.accounts.singleOrNull { it.email.lowercase() == fold })
      group.validateFor(account.email, account.signatures.size)
    }
  }
  fun encode(credentialConsent: Boolean, templateConsent: Boolean): ByteArray {
    validate()
    check(credentialConsent || !manifest.includesCredentials()) { "TRANSFER-CONSENT" }; check(templateConsent || templates.isEmpty()) { "TRANSFER-CONSENT" }
    // Streams into a ByteArrayOutputStream with a running I/O cap rather than building the whole
    // String and then calling encodeToByteArray. Passing 8 MiB mid-encoding throws TRANSFER-LIMIT
    // at once; fill(0) and reset() in finally clear the buffered plaintext.
    val output =
      object : ByteArrayOutputStream() {
          override fun write(b: Int) { check(count < 8388608) { "TRANSFER-LIMIT" }; super.write(b) }
          // Comparing len with the remaining room avoids the overflow that count + len could hit.
          override fun write(b: ByteArray, off: Int, len: Int) { check(len <= 8388608 - count) { "TRANSFER-LIMIT" }; super.write(b, off, len) }
          fun clear() { buf.fill(0); reset() }
        }
    try { json.encodeToStream(this, output); return output.toByteArray() } finally { output.clear() }
  }
  companion object {
    private val json = Json { ignoreUnknownKeys = false; encodeDefaults = true; explicitNulls = true; classDiscriminator = "provider" }
    fun decodeAuthenticated(bytes: ByteArray): TransferBundle {
      check(bytes.size <= 8388608) { "TRANSFER-LIMIT" }
      val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
      // Validation runs inside also, so an invalid bundle throws instead of being returned.
      return json.decodeFromString<TransferBundle>(text).also { it.validate() }
    }
  }
}
