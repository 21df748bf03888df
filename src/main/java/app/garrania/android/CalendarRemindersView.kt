/*
 * Holds reminder rows, an optional review and an editable on-device notice.
 */
package app.garrania.android

import org.json.JSONArray

class CalendarRemindersView(
    val rows: JSONArray,
    val review: CalendarReminderReview? = null,
    var notice: String = "Reminders are saved only on this device."
)
