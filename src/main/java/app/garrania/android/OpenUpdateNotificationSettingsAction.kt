/*
 * Calls the activity's openUpdateNotificationSettings whenever this no-argument callback is
 * invoked.
 */
package app.garrania.android

internal class OpenUpdateNotificationSettingsAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.openUpdateNotificationSettings()
}
