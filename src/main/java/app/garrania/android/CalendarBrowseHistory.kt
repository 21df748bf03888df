/*
 * Remembers the last browsed window for each calendar key in a 32-entry least-recently-used map,
 * falling back to a seven-day window from today.
 */
package app.garrania.android

import java.time.LocalDate
import java.time.ZoneId
import java.util.LinkedHashMap

class CalendarBrowseHistory {
  data class Key(
    val provider: String,
    val account: String,
    val generation: Long,
    val reference: String,
  )

  data class Position(
    val start: LocalDate,
    val days: Int,
    val zone: String,
  )

  // Access order, so the least recently used entry comes first.
  private val recent = LinkedHashMap<Key, Position>(16, 0.75f, true)

  fun remember(key: Key, position: Position) {
    recent[key] = position
    /**
     * Lookups in position() also refresh recency, so eviction drops the entry left untouched
     * longest.
     */
    if (recent.size > 32) recent.remove(recent.keys.first())
  }

  fun position(key: Key): Position =
    recent[key] ?: Position(
      calendarToday(),
      7,
      ZoneId.systemDefault().id,
    )
}
