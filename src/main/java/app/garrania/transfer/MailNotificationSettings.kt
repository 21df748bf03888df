/*
 * Holds serializable mail notification preferences; validate checks the version and the
 * quiet-hours pair, and quietAt tells whether a minute of the day falls in the quiet window.
 */
package app.garrania.transfer

import kotlinx.serialization.Serializable

@Serializable
class MailNotificationSettings(
    val enabled: Boolean = false,
    val focusedOnly: Boolean = true,
    val previews: Boolean = true,
    // Quiet hours bounds, as minutes since midnight.
    val quietStart: Int? = null,
    val quietEnd: Int? = null,
    val previewPreferenceVersion: Int = 1,
) {
    /**
     * Throws IllegalStateException unless both quiet bounds are null, or both lie in 0..1439 and
     * differ.
     */
    fun validate() {
        check(previewPreferenceVersion == 1)
        check((quietStart == null) == (quietEnd == null))
        if (quietStart != null || quietEnd != null) {
            check(
                quietStart in 0..<1_440 &&
                    quietEnd in 0..<1_440 &&
                    quietStart != quietEnd,
            )
        }
    }

    fun quietAt(minute: Int): Boolean {
        require(minute in 0..<1_440)
        val start = quietStart
        val end = quietEnd
        // Start is inclusive and end exclusive; with 1320 and 420, minute 60 is quiet because 60 <
        // 420.
        return when {
            start == null || end == null -> false
            start < end -> minute >= start && minute < end
            // The quiet window wraps past midnight.
            else -> minute >= start || minute < end
        }
    }
}
