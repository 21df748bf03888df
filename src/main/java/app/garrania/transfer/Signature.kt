/*
 * Serializable signature with name, text, optional HTML and inline PNG images; validate rejects
 * any out-of-limit field by throwing from check.
 */
package app.garrania.transfer

import java.util.Base64
import kotlinx.serialization.Serializable

@Serializable
class Signature(
    val name: String,
    val text: String,
    val html: String? = null,
    val images: List<InlineImage> = emptyList()
) {
    internal fun validate() {
        check(validText(name, 200))
        check(byteLength(text) <= 32_768)
        check('\u0000' !in text)
        html?.let {
            check(byteLength(it) <= 65_536)
            check('\u0000' !in it)
        }
        check(images.size <= 20)
        // A duplicate contentId shrinks the set below the list size.
        check(images.map { it.contentId }.toSet().size == images.size)
        images.forEach { image ->
            check(validText(image.contentId, 256))
            check(image.contentId.none { it.isWhitespace() })
            // 2,796,204 is the padded Base64 length of 2,097,152 bytes, so oversized images fail
            // before decoding.
            check(image.pngBase64.length <= 2_796_204)
            val bytes = Base64.getDecoder().decode(image.pngBase64)
            // Only canonical Base64 is accepted
            check(Base64.getEncoder().encodeToString(bytes) == image.pngBase64)
            check(bytes.size <= 2_097_152)
            // Keeps the eight-byte copy below in range.
            check(bytes.size >= 8)
            // PNG file signature
            check(bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)))
        }
    }
}
