/*
 * Converts between dates, zone-local midnights and stored day numbers, then renders or orders
 * event JSON whose data.time holds either AllDay day numbers or Timed epoch milliseconds.
 * calendarWindow builds a query window in the same two units, so it uses the same day numbers that
 * events carry.
 */
@file:JvmName("CalendarAgendaKt")

package app.garrania.android

import android.content.Context

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import org.json.JSONObject

fun calendarToday(
  zone: String = ZoneId.systemDefault().id,
  instant: Instant = Instant.now(),
): LocalDate = instant.atZone(ZoneId.of(zone)).toLocalDate()

fun calendarWindow(start: LocalDate, days: Int, zone: String): JSONObject {
  // Only one-day and seven-day windows are accepted; any other value throws
  // IllegalArgumentException.
  require(days == 1 || days == 7)
  val endExclusive = start.plusDays(days.toLong())
  require(start.year in 1..9_999 && endExclusive.year in 1..9_999)
  val resolved = ZoneId.of(zone)
  // Both bounds are local midnights, so a day crossing a DST change spans 23 or 25 hours, not 24.
  val startMs = start.atStartOfDay(resolved).toInstant().toEpochMilli()
  val endMs = endExclusive.atStartOfDay(resolved).toInstant().toEpochMilli()
  require(endMs > startMs)
  // Day numbers count 0001-01-01 as day 1.
  return JSONObject().put(
    "timed",
    JSONObject().put("start_ms", startMs).put("end_ms", endMs),
  ).put("start_day", start.toEpochDay() + 719_163).put(
    "end_day_exclusive",
    endExclusive.toEpochDay() + 719_163,
  )
}

fun calendarEventTime(context: Context, event: JSONObject, zone: String): String {
  val time = event.getJSONObject("data").getJSONObject("time")
  time.optJSONObject("AllDay")?.let { day ->
    val start = LocalDate.ofEpochDay(day.getLong("start_day") - 719_163)
    // The stored end is exclusive, so one day is subtracted; start_day 10 with end_day_exclusive
    // 11 prints a single date.
    val end = LocalDate.ofEpochDay(day.getLong("end_day_exclusive") - 719_163).minusDays(1)
    return if (start == end) {
      "$start · All day"
    } else {
      "$start – $end · All day"
    }
  }
  val timed = time.getJSONObject("Timed")
  val resolved = ZoneId.of(zone)
  val start = DeviceDateTime.instant(
    context,
    java.time.Instant.ofEpochMilli(timed.getLong("start_ms")),
    resolved,
  )
  val end = DeviceDateTime.instant(
    context,
    java.time.Instant.ofEpochMilli(timed.getLong("end_ms")),
    resolved,
  )
  return "$start – $end"
}

fun calendarEventOrder(event: JSONObject, zone: String): Long {
  val time = event.getJSONObject("data").getJSONObject("time")
  // All-day events sort at local midnight of their first day, so they compare directly against
  // timed start_ms values.
  return time.optJSONObject("AllDay")?.let {
    LocalDate.ofEpochDay(it.getLong("start_day") - 719_163)
      .atStartOfDay(ZoneId.of(zone)).toInstant().toEpochMilli()
  } ?: time.getJSONObject("Timed").getLong("start_ms")
}
