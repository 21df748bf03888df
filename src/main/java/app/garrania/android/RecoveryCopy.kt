package app.garrania.android

/// One recovery copy: its id, creation time, schema version and kind.
data class RecoveryCopy(
    val id: String,
    val createdAt: Long,
    val schema: Long,
    val kind: String,
)
