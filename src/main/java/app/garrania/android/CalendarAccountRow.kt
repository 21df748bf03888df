/*
 * Groups one account's label, username, host, credential key and calendar descriptors.
 */
package app.garrania.android

class CalendarAccountRow(
    val label: String,
    val username: String,
    val host: String,
    val connection: CalendarCredentialKey,
    val choices: List<CalendarDescriptor>,
) {
    /**
     * Recomputed from choices on every read, never stored.
     */
    val calendars: Int get() = choices.size
}
