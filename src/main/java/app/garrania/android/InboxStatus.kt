package app.garrania.android

import org.json.JSONObject

/** The sync status of one account's inbox, as a row of op inbox_sync_status gives it. */
class InboxStatus(val account: String, val state: String, val checkedAt: Long?) {
    companion object {
        fun read(row: JSONObject) = InboxStatus(
            row.getString("account"),
            row.getString("state"),
            if (row.isNull("checked_at")) null else row.getLong("checked_at"),
        )
    }
}
