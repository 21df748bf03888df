/*
 * Builds one account's Gmail action history page by page from JSON responses. page checks each
 * response against the account and the pending-only filter, appends its entries and keeps the
 * response's next cursor, which becomes null when the JSON value is null.
 */
package app.garrania.android

import app.garrania.transfer.LocalAccount
import org.json.JSONObject

class GmailActionHistory(
    val entry: LocalAccount,
    val rows: List<JSONObject>,
    val next: Long?,
    val notice: String = "",
    val pendingOnly: Boolean = false
) {
    companion object {
        fun page(entry: LocalAccount, value: JSONObject,
                 previous: List<JSONObject> = emptyList(), notice: String = "",
                 pendingOnly: Boolean = false): GmailActionHistory {
            // Reject a page that belongs to another account or another filter.
            check(value.getString("account") == entry.id &&
                value.getString("email").equals(entry.config.email, true))
            // check throws IllegalStateException on a mismatch, so a page for another account,
            // email (compared ignoring case) or filter is never merged.
            check(value.getBoolean("pending_only") == pendingOnly)
            val entries = value.getJSONArray("entries")
            val fetched = (0 until entries.length()).map { entries.getJSONObject(it) }
            // Append the fetched entries to the previous ones, keeping the last 500.
            val combined = (previous + fetched).takeLast(500)
            // For example, 480 previous rows plus 40 fetched rows keep 500, dropping the first 20
            // previous rows.
            return GmailActionHistory(entry, combined,
                if (value.isNull("next")) null else value.getLong("next"), notice, pendingOnly)
        }
    }
}
