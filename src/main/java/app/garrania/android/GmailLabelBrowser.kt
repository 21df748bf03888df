/*
 * Immutable state for browsing one account's messages under a selected label, with read and
 * category filters defaulting to all.
 */
package app.garrania.android

import app.garrania.transfer.LocalAccount
import org.json.JSONObject

class GmailLabelBrowser(
    val entry: LocalAccount,
    val choices: List<GmailLabelChoice>,
    val selected: GmailLabelChoice,
    val updated: Long,
    val rows: List<MailRow>,
    val next: JSONObject?,
    val read: String = "all",
    val category: String = "all",
    val olderWindow: Boolean = false,
    val windowGeneration: Long = 0,
)
