/*
 * Formats instants for display using the device locale and its 12- or 24-hour setting. It also
 * walks a view tree to refresh every DeviceDateTimeView in it.
 */
package app.garrania.android

import android.content.Context
import android.view.View
import android.view.ViewGroup
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.TimeZone

object DeviceDateTime {
    fun refresh(root: View) {
        if (root is DeviceDateTimeView) root.refreshDateTime()
        // The walk is depth-first, and a view group that is itself a DeviceDateTimeView is
        // refreshed before its children.
        if (root is ViewGroup) repeat(root.childCount) { refresh(root.getChildAt(it)) }
    }

    fun instant(context: Context, value: Instant, zone: ZoneId): String {
        val locale = context.resources.configuration.locales[0]
        val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(locale).format(value.atZone(zone))
        val time = android.text.format.DateFormat.getTimeFormat(context).apply {
            timeZone = TimeZone.getTimeZone(zone)
        }.format(Date.from(value))
        // The result is the medium localized date, a middle dot, then the time, both in the given
        // zone.
        return "$date · $time"
    }

    /**
     * The value is read and shown in UTC, so its wall-clock fields appear unchanged whatever the
     * device zone.
     */
    fun local(context: Context, value: LocalDateTime) =
        instant(context, value.toInstant(ZoneOffset.UTC), ZoneOffset.UTC)
}
