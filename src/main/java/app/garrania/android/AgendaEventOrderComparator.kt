/*
 * Sorts JSON event objects by the key calendarEventOrder derives from each one in the agenda's
 * time zone.
 */
package app.garrania.android

import org.json.JSONObject
import kotlin.comparisons.compareValues

class AgendaEventOrderComparator(private val agenda: CalendarAgenda) : Comparator<JSONObject> {
    /**
     * compareValues places a null key before any non-null key.
     */
    override fun compare(first: JSONObject, second: JSONObject): Int =
        compareValues(calendarEventOrder(first, agenda.zone),
            calendarEventOrder(second, agenda.zone))
}
