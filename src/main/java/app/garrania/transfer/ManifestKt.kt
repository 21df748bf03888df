/*
 * Field checks that count UTF-8 bytes, not chars, and reject control characters.
 */
@file:JvmName("ManifestKt")

package app.garrania.transfer

fun byteLength(value: String): Int = value.toByteArray(Charsets.UTF_8).size

fun validText(value: String, max: Int, empty: Boolean = false): Boolean =
    (empty || value.isNotBlank()) && byteLength(value) <= max && value.none(Char::isISOControl)

fun validEmail(value: String): Boolean =
    validText(value, 320) && value.none(Char::isWhitespace) && value.split('@').let {
        // Needs exactly one '@' with text on both sides; "a@b@c" splits into 3 parts.
        it.size == 2 && it.none(String::isEmpty)
    }
