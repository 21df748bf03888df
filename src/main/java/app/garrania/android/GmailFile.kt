/*
 * Plain immutable record of a file's descriptor, name, media type, size and cached flag.
 */
package app.garrania.android

class GmailFile(
    val descriptor: String,
    val name: String,
    val mediaType: String,
    val bytes: Long,
    val inline: Boolean,
    val part: String,
    val cached: Boolean,
)
