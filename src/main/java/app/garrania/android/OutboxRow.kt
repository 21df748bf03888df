package app.garrania.android

/**
 * canReturn defaults to false and filing to null unless given.
 */
class OutboxRow(
    val account: String,
    val row: Long,
    val request: String,
    val recipient: String,
    val subject: String,
    val status: String,
    val canReturn: Boolean = false,
    /** Post-send filing state; `null` when not known. */
    val filing: SentCopyStatus? = null,
)
