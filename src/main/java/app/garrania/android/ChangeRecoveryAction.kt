/*
 * Captures the agenda and activity so that invoking it calls showChangeRecovery with both.
 */
package app.garrania.android

private class ChangeRecoveryAction(
    private val agenda: GoogleCalendarAgenda,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = showChangeRecovery(agenda, activity)
}
