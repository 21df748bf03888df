/*
 * Turns a calendar cleanup pass into one notice; an unavailable check outranks remaining tasks,
 * which outrank removed ones.
 */
package app.garrania.android

/** Summarized calendar cleanup state with no credentialed detail. */
data class CalendarSetupRecovery(
    val removed: Int = 0,
    val remaining: Int = 0,
    val unavailable: Boolean = false,
) {
    /**
     * All-default values, as in CalendarSetupRecovery(), give an empty string.
     */
    fun notice(): String = when {
        unavailable -> "Calendar credential cleanup could not be checked. Protected data was preserved."
        remaining > 0 ->
            "$remaining calendar cleanup task(s) still need attention. Protected data was preserved."
        removed > 0 -> "Completed $removed calendar cleanup task(s) on this device."
        else -> ""
    }
}
