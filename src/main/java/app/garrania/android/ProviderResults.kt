/*
 * Carries one page of server search results for an account folder, with a default notice and
 * provider label.
 */
package app.garrania.android

class ProviderResults(
    val account: String,
    val folder: String,
    val query: String,
    val read: String,
    val rows: List<MailRow>,
    val next: Long?,
    val notice: String =
        "Server results. Matching headers are saved on this device; bodies may need downloading.",
    val provider: String = "imap"
)
