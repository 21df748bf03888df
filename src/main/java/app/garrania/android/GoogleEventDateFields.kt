/*
 * Adds date-picker buttons beside the start and end text fields of an event form and keeps the
 * field text in ISO local date or date-time form. rowFor pairs a field with its button, and open
 * builds a date dialog, plus a time dialog for timed events. A picked value is written back only
 * if the form state captured when the picker opened is unchanged. changeAllDay strips the time
 * part from both fields and remembers it, then reattaches it or a default when all-day is turned
 * off. The picker field tracks one open dialog at a time: show sets it, its dismiss listener
 * clears it, and close dismisses it.
 */
package app.garrania.android

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

class GoogleEventDateFields(
    private val context: Context,
    private val start: EditText,
    private val end: EditText,
    private val allDay: CheckBox,
    private val timezone: EditText,
    private val canEdit: () -> Boolean,
) {
    private val startButton = button(start, "start")
    private val endButton = button(end, "end")
    /**
     * The dialog currently shown; while it is non-null, open refuses to start another picker.
     */
    private var picker: Dialog? = null
    /**
     * Time part, starting at 'T', that was cut from start when all-day was switched on; null when
     * nothing was cut or after resetTimedValues.
     */
    private var startTimeSuffix: String? = null
    private var endTimeSuffix: String? = null

    /**
     * A field that is neither start nor end is returned unchanged; otherwise the field takes the
     * remaining width and the button is a 48 dp square.
     */
    fun rowFor(field: EditText): View {
        val button = when (field) {
            start -> startButton
            end -> endButton
            else -> return field
        }
        val size = DesktopAppearance.dp(context, 48)
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(field, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(button, LinearLayout.LayoutParams(size, size))
        }
    }

    /**
     * Copies each field's enabled state onto its button, so it should be called again whenever the
     * fields' enabled state changes.
     */
    fun update() {
        startButton.isEnabled = start.isEnabled
        endButton.isEnabled = end.isEnabled
        startButton.contentDescription =
            "Choose start ${if (allDay.isChecked) "date" else "date and time"}"
        endButton.contentDescription =
            if (allDay.isChecked) "Choose last included date" else "Choose end date and time"
    }

    /**
     * For example, YYYY-MM-DDT14:30 becomes YYYY-MM-DD with T14:30 stored, and unchecking appends
     * T14:30 again.
     */
    fun changeAllDay(checked: Boolean) {
        if (checked) {
            startTimeSuffix = splitTimedValue(start)
            endTimeSuffix = splitTimedValue(end)
        } else {
            // With no stored time, 10:00 and 11:00 are used, the same hours open defaults to.
            restoreTime(start, startTimeSuffix ?: "T10:00")
            restoreTime(end, endTimeSuffix ?: "T11:00")
        }
        updateHints(checked)
    }

    fun resetTimedValues() {
        startTimeSuffix = null
        endTimeSuffix = null
        updateHints(allDay.isChecked)
    }

    /**
     * Cuts at the first 'T'; when there is none, the field is left alone and null is returned.
     */
    private fun splitTimedValue(field: EditText): String? {
        val text = field.text.toString()
        val separator = text.indexOf('T')
        if (separator < 0) return null
        field.setText(text.substring(0, separator))
        return text.substring(separator)
    }

    private fun restoreTime(field: EditText, suffix: String) {
        // Empty fields stay empty, and a field that already has a time is not appended to twice.
        if (field.text.isNotEmpty() && !field.text.contains('T')) field.append(suffix)
    }

    private fun updateHints(dayOnly: Boolean) {
        start.hint = if (dayOnly) "Start date · YYYY-MM-DD" else "Start · YYYY-MM-DDTHH:MM"
        end.hint = if (dayOnly) "Last included date · YYYY-MM-DD" else "End · YYYY-MM-DDTHH:MM"
    }

    /**
     * Clears picker before dismissing, so the dismiss listener finds nothing left to reset.
     */
    fun close() {
        val dialog = picker
        picker = null
        dialog?.dismiss()
    }

    private fun button(field: EditText, type: String): ImageButton {
        return DesktopAppearance.iconAction(
            context,
            "Choose $type date",
            R.drawable.flow_event_date,
            true,
        ) { open(field, type) }.apply {
            tag = "google-event-$type-picker"
        }
    }

    private fun open(field: EditText, type: String) {
        // Returns early while a picker is open, so repeated taps can't stack dialogs.
        if (!canEdit() || !field.isEnabled || picker != null) return
        val original = field.text.toString()
        val wasAllDay = allDay.isChecked
        val zone = timezone.text.toString()
        // An empty or invalid timezone falls back to the device zone; the zone only decides
        // today's date.
        val zoneId = runCatching { ZoneId.of(zone) }.getOrElse { ZoneId.systemDefault() }
        val originalDateTime = runCatching { LocalDateTime.parse(original) }.getOrNull()
        // For end, the default is one hour after a parseable start, so a start at T10:00 gives
        // T11:00.
        val defaultDateTime = if (field == end) {
            runCatching { LocalDateTime.parse(start.text.toString()).plusHours(1) }.getOrNull()
        } else null
        // The date is read from the text before 'T', so an all-day value also parses; after that
        // come the default, then today.
        val date = runCatching { LocalDate.parse(original.substringBefore('T')) }.getOrNull()
            ?: defaultDateTime?.toLocalDate() ?:
                LocalDate.now(zoneId)
        val time = originalDateTime?.toLocalTime() ?: defaultDateTime?.toLocalTime() ?:
            LocalTime.of(if (field == start) 10 else 11, 0)
        val dateDialog = DatePickerDialog(context, { _, year, month, day ->
            // Ignore the choice if the field or its context changed while the picker was open.
            if (!openCurrent(field, original, wasAllDay, zone)) return@DatePickerDialog
            // DatePickerDialog months are zero-based, hence +1 here and -1 when the dialog is
            // created.
            val selected = LocalDate.of(year, month + 1, day)
            if (wasAllDay) {
                openCommit(original, field, wasAllDay, zone, selected.toString())
                return@DatePickerDialog
            }
            val timeDialog = TimePickerDialog(context, { _, hour, minute ->
                val selectedTime = if (time.hour != hour || time.minute != minute)
                    LocalTime.of(hour, minute) else time
                val value = LocalDateTime.of(selected, selectedTime)
                // Nothing is written when the combined value equals the parsed original.
                if (value != originalDateTime) {
                    openCommit(original, field, wasAllDay, zone, value.toString())
                }
            }, time.hour, time.minute, DateFormat.is24HourFormat(context)).apply {
                setTitle("Choose $type time")
            }
            show(timeDialog)
        }, date.year, date.monthValue - 1, date.dayOfMonth)
        dateDialog.setTitle(
            if (wasAllDay && field == end) "Choose last included date"
            else "Choose $type date",
        )
        show(dateDialog)
    }

    /**
     * True only if editing is still allowed and the field text, all-day state and timezone text
     * all match their values when the picker opened.
     */
    private fun openCurrent(
        field: EditText,
        original: String,
        wasAllDay: Boolean,
        zone: String,
    ): Boolean {
        return canEdit() && field.isEnabled && field.text.toString() == original &&
            allDay.isChecked == wasAllDay && timezone.text.toString() == zone
    }

    private fun openCommit(
        original: String,
        field: EditText,
        wasAllDay: Boolean,
        zone: String,
        value: String,
    ) {
        // The timed path reaches here only after the time dialog, so the state is checked again at
        // commit.
        if (openCurrent(field, original, wasAllDay, zone) && value != original) {
            field.setText(value)
        }
    }

    /**
     * When the time dialog replaces the date dialog, the date dialog's listener sees picker no
     * longer refers to it and leaves the time dialog tracked.
     */
    private fun show(dialog: Dialog) {
        picker = dialog
        dialog.setOnDismissListener {
            if (picker === dialog) picker = null
        }
        dialog.show()
        // Keep the picker out of screenshots and the recents preview.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
