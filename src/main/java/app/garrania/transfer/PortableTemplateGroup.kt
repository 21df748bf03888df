/*
 * Holds the templates for one email address and validates an incoming group. Each failed check
 * throws IllegalStateException. The checks cover email shape and match, counts, per-field limits
 * in both chars and UTF-8 bytes, signature indexes and a total size cap.
 */
package app.garrania.transfer

import java.nio.ByteBuffer
import java.nio.CharBuffer

import kotlinx.serialization.Serializable

@Serializable
class PortableTemplateGroup(
    val email: String,
    val templates: List<PortableTemplate>
) {
    // UTF-8 encoded size; the temporary buffer is zeroed before it is released.
    private fun bytes(value: String): Int {
        val buffer: ByteBuffer = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(value))
        try {
            return buffer.remaining()
        } finally {
            // Clear resets position and limit, so the loop zeroes the whole encoded buffer.
            buffer.clear()
            while (buffer.hasRemaining()) {
                buffer.put(0.toByte())
            }
        }
    }

    /**
     * Both limits are needed: 200 chars can encode to 600 UTF-8 bytes.
     */
    private fun bounded(value: String, limit: Int) = value.length <= limit && bytes(value) <= limit

    fun validateFor(selectedEmail: String, signatureCount: Int) {
        // The email must equal the selected one, ignoring case.
        check(bounded(email, 320) && email.lowercase() == selectedEmail.lowercase())
        val parts = email.split('@')
        check(parts.size == 2 && parts.all(String::isNotEmpty) && email.none(Char::isWhitespace) && email.none(Char::isISOControl))
        check(signatureCount in 0..100 && templates.size <= 100)
        var total = 0L
        templates.forEach { item ->
            check(item.name.isNotBlank() && bounded(item.name, 200))
            check(item.name.none(Char::isISOControl))
            check(bounded(item.subject, 8192))
            check(item.subject.none(Char::isISOControl))
            check(bounded(item.body, 512 * 1024) && !item.body.contains('\u0000'))
            item.html?.let { check(bounded(it, 512 * 1024) && !it.contains('\u0000')) }
            val index = item.signature.index
            check(
                when (item.signature.kind) {
                // With signatureCount 3, only indexes 0, 1 or 2 pass; NONE and PREFERRED must
                // carry no index.
                PortableSignatureKind.SPECIFIC -> index != null && index in 0 until signatureCount
                else -> index == null
                }
            )
            total += (bytes(item.name) + bytes(item.subject) +
                bytes(item.body) + (item.html?.let { bytes(it) } ?: 0)).toLong()
            // This is checked per template, so validation stops at the first template that pushes
            // the sum past 8 MiB.
            check(total <= 8L * 1024 * 1024)
        }
    }
}
