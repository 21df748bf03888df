/*
 * Turns a mail header's sort timestamp into epoch milliseconds and formats such values as a
 * locale-aware medium date plus time, with a fixed fallback text for null or out-of-range values.
 */
package app.garrania.android

import android.content.Context
import android.view.View
import org.json.JSONObject
import java.text.DateFormat

object MailDateTime {
    private val range = -62_135_596_800_000L..253_402_300_799_999L

    fun refresh(root: View) { DeviceDateTime.refresh(root) }

    /**
     * A zero value is kept only when timestamp_source is present and not unknown. Non-numeric or
     * out-of-range strings give null.
     */
    fun fromHeader(header: JSONObject): Long? = header.optString("sort_timestamp_ms")
        .toLongOrNull()?.takeIf { it in range &&
            (it != 0L || header.optString("timestamp_source", "unknown") != "unknown") }

    fun label(context: Context, millis: Long?): String =
        if (millis == null || millis !in range) "Date unavailable"
        else {
            val instant = java.util.Date(millis)
            val locale = context.resources.configuration.locales[0]
            DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(instant) + " · " +
                android.text.format.DateFormat.getTimeFormat(context).format(instant)
        }
}
