/*
 * Holds one reminder's JSON target, window and timing, plus mutable lead and title choices.
 */
package app.garrania.android

import org.json.JSONObject

class CalendarReminderReview(
    val target: JSONObject,
    val window: JSONObject,
    val zone: String,
    val title: String,
    val timing: JSONObject
) {
    var selectedLead: Int? = null
    var showTitle = false
}
