package app.garrania.android

/** Preview of a parsed email file. */
data class EmlDocument(
    val subject: String,
    val from: String,
    val to: String,
    val cc: String,
    val date: String,
    val body: String,
    val html: String?,
    val attachments: List<EmlAttachment>,
)
