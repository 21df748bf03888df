package app.garrania.android

import org.json.JSONObject

data class FolderBrowser(
    val account: String,
    val choices: List<String>,
    val folder: String? = null,
    val rows: List<MailRow> = emptyList(),
    val next: JSONObject? = null,
    val status: InboxStatus? = null,
    val read: String = "all",
    val category: String = "all",
    val olderWindow: Boolean = false,
    val windowGeneration: Long = 0,
    /** The folder that was verified as the sent folder, if any. */
    val verifiedSentFolder: String? = null,
    /** Identity of this exact browse, distinct for every instance. */
    val browseSession: Any = Any()
) {
    /**
     * A null folder never counts as sent, even when no sent folder was verified and both values
     * are null.
     */
    val isSent: Boolean get() = folder != null && folder == verifiedSentFolder
}
