package app.garrania.android

/** Attachment metadata of one part of an email file. */
data class EmlAttachment(
    val name: String,
    val mediaType: String,
    val bytes: Long,
    val part: List<Int>,
    val inline: Boolean,
)
