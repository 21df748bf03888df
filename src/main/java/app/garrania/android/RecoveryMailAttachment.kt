package app.garrania.android

/// One attachment row: name, media type and whether it is cached.
data class RecoveryMailAttachment(
    val name: String,
    val mediaType: String,
    val cached: Boolean,
)
