/*
 * Builds a vertical Android view from a parsed calendar-attachment preview in JSON. It shows a
 * heading chosen by the method, then one block per event with its title, times, recurrence,
 * organizer, response buttons, location, description, attendees, meeting links and review notes,
 * and ends with a hide button. Times go through `time`, which picks a format from each time
 * object's "kind". The caller's close, link and respond callbacks run only from buttons, and every
 * button is disabled while busy.
 */
package app.garrania.android

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.LinearLayout
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject

object InvitationDetails {
    /**
     * Picks a format by "kind". "date" shows the date text plus "All day". "local" formats the
     * wall-clock time and appends tzid, or a note when tzid is null. "utc" converts the instant to
     * the device zone and appends that zone id. A null object or an unknown kind gives null.
     * Missing keys or unparseable text throw.
     */
    internal fun time(context: Context, value: JSONObject?): String? {
        value ?: return null
        return when (value.getString("kind")) {
            "date" -> "${value.getString("date")} · All day"
            "local" -> "${DeviceDateTime.local(context, LocalDateTime.parse(value.getString("date_time")))} · ${
                if (value.isNull("tzid")) "Local time — timezone not specified" else value.getString("tzid")}"
            "utc" -> "${DeviceDateTime.instant(context, Instant.parse(value.getString("instant")), ZoneId.systemDefault())} · ${ZoneId.systemDefault().id}"
            else -> null
        }
    }

    /**
     * Returns the nested address "value" string. It returns null when the object or its "address"
     * is absent, or when the value is blank, because optString yields an empty string for a
     * missing key.
     */
    private fun address(value: JSONObject?) =
        value?.optJSONObject("address")?.optString("value")?.takeIf(String::isNotBlank)

    fun view(
        context: Context,
        preview: JSONObject,
        busy: Boolean,
        close: () -> Unit,
        link: (String) -> Unit,
        respond: ((Int, String) -> Unit)? = null,
        unavailable: Set<Int> = emptySet(),
    ): LinearLayout {
        // Every plain row is selectable and has 10dp of bottom spacing; heading only switches on
        // the strong style.
        fun text(value: String, size: Float = 15f, heading: Boolean = false) =
            DesktopAppearance.text(context, value, size, strong = heading).apply {
                setPadding(0, 0, 0, DesktopAppearance.dp(context, 10))
                setTextIsSelectable(true)
            }

        // Takes a lambda rather than a fixed string, passed to liveText. The tag lets date-time
        // rows be found with findViewWithTag.
        fun clock(value: () -> String) =
            DesktopAppearance.liveText(context, value).apply {
                tag = "invitation-date-time"
                setPadding(0, 0, 0, DesktopAppearance.dp(context, 10))
                setTextIsSelectable(true)
            }

        // Read once; it drives the heading, the cancellation note and whether response buttons
        // appear. getString throws if the key is missing.
        val method = preview.getString("method")
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = "invitation-details"
            DesktopAppearance.dp(context, 16).let { setPadding(it, it, it, it) }
            background = DesktopAppearance.surface(context)

            // Any method other than the three listed, for example "publish", gets the generic
            // "Calendar attachment" heading.
            addView(text(when (method) {
                "request" -> "Meeting invitation"
                "reply" -> "Meeting response"
                "cancel" -> "Meeting cancellation"
                else -> "Calendar attachment"
            }, 21f, true))
            if (method == "cancel") addView(text("This calendar message cancels a meeting or occurrence. No response has been sent."))

            val events = preview.getJSONArray("events")
            // The loop index doubles as the event number given to respond and checked against
            // unavailable.
            for (index in 0 until events.length()) {
                val event = events.getJSONObject(index)
                addView(text(event.getString("title").ifBlank { "Untitled meeting" }, 19f, true))
                if (!event.isNull("status")) addView(text("Status · ${event.getString("status")}"))
                // An unknown time kind makes time return null, so the row reads "Starts · " with
                // nothing after it.
                event.optJSONObject("start")?.let { addView(clock { "Starts · ${time(context, it).orEmpty()}" }) }
                event.optJSONObject("end")?.let { addView(clock { "Ends · ${time(context, it).orEmpty()}" }) }
                // Durations are shown as raw counts, so 3600 appears as "Duration · 3600 seconds".
                // Both rows appear if both keys are set.
                if (!event.isNull("duration_seconds")) addView(text("Duration · ${event.getLong("duration_seconds")} seconds"))
                if (!event.isNull("duration_days")) addView(text("Duration · ${event.getLong("duration_days")} days"))
                event.optJSONObject("recurrence_id")?.let { addView(clock { "Occurrence · ${time(context, it).orEmpty()}" }) }
                when {
                    // this_and_future wins over recurring. Both keys must exist, or getBoolean
                    // throws.
                    event.getBoolean("this_and_future") -> addView(text("This occurrence and future occurrences need review."))
                    event.getBoolean("recurring") -> addView(text("Repeating meeting · series"))
                }
                address(event.optJSONObject("organizer"))?.let { addView(text("Organizer · $it")) }
                // Buttons appear only for "request" previews with a respond callback, and only for
                // events whose index is not listed in unavailable.
                if (method == "request" && respond != null && index !in unavailable) {
                    // For example, fontScale 1.3 or a 300dp-wide screen gives the vertical layout.
                    // Scale 1.0 at 360dp gives one horizontal row.
                    val scale = context.resources.configuration.fontScale
                    val width = context.resources.configuration.screenWidthDp
                    // Large text or narrow screens stack the response buttons vertically.
                    val compact = scale > 1.1f || width < 320
                    val row = LinearLayout(context).apply {
                        orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                    }
                    // The raw choice string goes to respond, while invitationChoice supplies the
                    // visible label.
                    listOf("accepted", "tentative", "declined").forEachIndexed { choiceIndex, choice ->
                        row.addView(DesktopAppearance.button(
                            context,
                            invitationChoice(choice),
                            !busy,
                        ) { respond(index, choice) }.apply {
                            // Adding the title lets screen readers tell apart the buttons of
                            // different events. This uses the raw title, not the "Untitled
                            // meeting" fallback.
                            contentDescription = "${invitationChoice(choice)} ${event.getString("title")}"
                            gravity = if (compact) android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL else android.view.Gravity.CENTER
                            val horizontal = DesktopAppearance.dp(context, if (compact) 16 else 8)
                            val vertical = DesktopAppearance.dp(context, 10)
                            setPadding(horizontal, vertical, horizontal, vertical)
                            // Compact buttons fill the width, one per line. Otherwise zero width
                            // with weight 1 splits the row into equal thirds, and only the first
                            // two buttons get an end margin.
                            layoutParams = if (compact) LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ).apply {
                                topMargin = DesktopAppearance.dp(context, 4)
                                bottomMargin = DesktopAppearance.dp(context, 4)
                            } else LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
                            ).apply {
                                topMargin = DesktopAppearance.dp(context, 4)
                                bottomMargin = DesktopAppearance.dp(context, 4)
                                marginEnd = if (choiceIndex < 2) DesktopAppearance.dp(context, 4) else 0
                            }
                        })
                    }
                    addView(row)
                }
                // A null or blank location adds no row.
                event.takeIf { !it.isNull("location") }?.getString("location")?.takeIf(String::isNotBlank)?.let { addView(text("Location · $it")) }
                // The description key must exist; a blank description is skipped.
                event.getString("description").takeIf(String::isNotBlank)?.let { addView(text(it)) }
                val people = event.getJSONArray("attendees")
                // At most 20 attendees are listed. With 25, twenty rows appear and then the
                // "Showing 20 of 25" note.
                for (person in 0 until minOf(people.length(), 20)) {
                    val attendee = people.getJSONObject(person)
                    // The participant object is required; a missing or blank address shows as
                    // "Participant".
                    val visible = address(attendee.getJSONObject("participant")) ?: "Participant"
                    val status = if (attendee.isNull("partstat")) "" else " · ${attendee.getString("partstat")}"
                    addView(text("$visible$status", 14f))
                }
                if (people.length() > 20) addView(text("Showing 20 of ${people.length()} participants. Save a copy to inspect the complete calendar file.", 14f))
                val links = event.getJSONArray("meeting_links")
                for (linkIndex in 0 until links.length()) {
                    val value = links.getString(linkIndex)
                    // For example, an http link, a link with no host, or one carrying user info
                    // before the host is skipped.
                    val uri = Uri.parse(value)
                    // Only https links with a host and no embedded user info are offered.
                    if (!(uri.scheme.equals("https", true) && !uri.host.isNullOrBlank() && uri.userInfo == null)) continue
                    // The original string, not the parsed Uri, is handed to the link callback.
                    addView(DesktopAppearance.button(context, "Open meeting link", !busy) { link(value) })
                }
                // Both flags are required keys; each adds one note when true.
                if (event.getBoolean("timezone_review")) addView(text("This meeting’s timezone needs review; times have not been guessed.", 14f))
                if (event.getBoolean("alarms_present"))
                    addView(text("Calendar-file alarms have not been activated.", 14f))
            }
            addView(text("Saved calendar attachment · opening these details does not send a response or change Calendar.", 14f))
            // Hiding is also blocked while busy, because close is wired through the same disabled
            // button.
            addView(DesktopAppearance.button(context, "Hide invitation details", !busy, action = close))
        }
    }
}
