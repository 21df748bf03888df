/*
 * Holds the state of one agenda view: the connection and reference it reads, the date window
 * shown, loaded and held events, reviews, a paging cursor and status text.
 */
package app.garrania.android

import java.time.LocalDate
import java.time.ZoneId

import org.json.JSONObject

data class CalendarAgenda(
  val connection: CalendarCredentialKey,
  val reference: String,
  val title: String,
  val start: LocalDate = calendarToday(),
  val days: Int = 7,
  val zone: String = ZoneId.systemDefault().id,
  val events: List<JSONObject> = emptyList(),
  val held: List<JSONObject> = emptyList(),
  val reviews: List<String> = emptyList(),
  val next: JSONObject? = null,
  val notice: String = "Reading cached calendar…",
  val firstPage: Boolean = true,
  val savedRefreshPending: Boolean = false,
) {
  /**
   * Throws unless days is 1 or 7, since calendarWindow accepts only those.
   */
  fun window(): JSONObject = calendarWindow(start, days, zone)
}
