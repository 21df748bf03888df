/*
 * Turns a native cache status object into a per-account view of the Gmail cache, deriving a single
 * flag for whether that cache is current.
 */
package app.garrania.android

import org.json.JSONObject

class GmailCacheView(
    val email: String,
    val phase: String?,
    val pending: Long,
    val current: Boolean,
    val historyIncomplete: Boolean = false,
) {
    companion object {
        fun fromNative(email: String, status: JSONObject): GmailCacheView {
            val incomplete = status.optBoolean("history_incomplete")
            val cold = status.isNull("snapshot_phase") &&
                !status.isNull("applied_checkpoint")
            // Current needs no snapshot phase, a non-null applied checkpoint, zero pending
            // metadata, zero journal pages and complete history; for example, pending 3 makes it
            // false.
            val current = cold &&
                status.getLong("pending_metadata") == 0L &&
                status.getLong("journal_pages") == 0L &&
                !incomplete
            return GmailCacheView(
                email,
                if (status.isNull("snapshot_phase")) null else status.getString("snapshot_phase"),
                status.getLong("pending_metadata"),
                current,
                incomplete,
            )
        }
    }
}
