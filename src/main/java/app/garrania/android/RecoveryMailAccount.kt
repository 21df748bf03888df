package app.garrania.android

/// A recovered account offered for browsing. `supported` is true when the
/// cached browser area is IMAP, and always true for saved-draft browsing.
data class RecoveryMailAccount(
    val id: String,
    val email: String,
    val supported: Boolean,
)
