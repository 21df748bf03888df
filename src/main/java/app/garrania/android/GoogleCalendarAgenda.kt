/*
 * Holds one calendar's agenda state as an immutable data class, so updates go through copy(). By
 * default it starts today and spans seven days in the system zone. window() turns start, days and
 * zone into a request through calendarWindow.
 */
package app.garrania.android

import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneId

/** Google Calendar events of one calendar for a span of days, with loading state. */
data class GoogleCalendarAgenda(
    val account: GoogleCalendarAccount,
    val calendar: CalendarDescriptor,
    val start: LocalDate = calendarToday(),
    val days: Int = 7,
    val zone: String = ZoneId.systemDefault().id,
    val events: List<JSONObject> = emptyList(),
    val reviews: List<String> = emptyList(),
    val next: JSONObject? = null,
    val cached: Boolean = false,
    val stale: Boolean = false,
    val savedRefreshPending: Boolean = false,
    val showingPrevious: Boolean = false,
    val notice: String = "Reading saved Google Calendar events…"
) {
    fun window(): JSONObject =
        calendarWindow(start, days, zone)
}
