package app.garrania.android

import app.garrania.transfer.LocalAccount
import org.json.JSONObject

/** One local account and its calendar catalogue generation. */
class GoogleCalendarAccount(
    val entry: LocalAccount,
    val generation: Long,
    val pending: Boolean,
    val choices: List<CalendarDescriptor>
) {
    /**
     * Ties a request to the catalogue generation it was read from, not just the account.
     */
    fun selector(): JSONObject = JSONObject()
        .put("account", entry.id)
        .put("generation", generation)
}
