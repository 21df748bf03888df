/*
 * Places events on calendar days: one function reports the day an event begins, the other whether
 * it is visible on a given day. Timed instants resolve in the given zone, while AllDay day numbers
 * are used as stored.
 */
@file:JvmName("CalendarAgendaLayoutKt")

package app.garrania.android

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import org.json.JSONObject

fun calendarEventDay(event: JSONObject, zone: String): LocalDate {
  val time = event.getJSONObject("data").getJSONObject("time")
  time.optJSONObject("AllDay")?.let {
    return LocalDate.ofEpochDay(it.getLong("start_day") - 719_163)
  }
  return Instant.ofEpochMilli(time.getJSONObject("Timed").getLong("start_ms"))
    .atZone(ZoneId.of(zone)).toLocalDate()
}

fun calendarEventOccursOn(event: JSONObject, day: LocalDate, zone: String): Boolean {
  val data = event.getJSONObject("data")
  // Cancelled events never appear on any day.
  if (data.optString("status") == "Cancelled") return false
  val time = data.getJSONObject("time")
  time.optJSONObject("AllDay")?.let {
    val value = day.toEpochDay() + 719_163
    return value >= it.getLong("start_day") && value < it.getLong("end_day_exclusive")
  }
  val timed = time.getJSONObject("Timed")
  val startMs = timed.getLong("start_ms")
  val endMs = timed.getLong("end_ms")
  val resolved = ZoneId.of(zone)
  val startOfDay = day.atStartOfDay(resolved).toInstant().toEpochMilli()
  val startOfNextDay = day.plusDays(1).atStartOfDay(resolved).toInstant().toEpochMilli()
  // Timed events must overlap the half-open day, so one from 23:00 to 01:00 shows on both days.
  // Zero-length or inverted events count only on their start day.
  return startMs < startOfNextDay && if (endMs > startMs) endMs > startOfDay else startMs >= startOfDay
}
