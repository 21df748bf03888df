package app.garrania.android

class FolderChoice(
    val account: String,
    val revision: String,
    val folders: List<FolderOption>,
    val sent: String?,
    val status: String,
    val verified: Boolean,
    val role: String = "sent"
) {
    /** The sent folder, only when it is verified and a selectable folder of that name exists. */
    val verifiedSentFolder: String? get() = sent?.takeIf {
        // Any role other than "sent" also yields null, even for a verified folder.
        role == "sent" && verified &&
            folders.any { it.selectable && it.name == sent }
    }
}
