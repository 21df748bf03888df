/*
 * Runs the activity's openAndroidAppSettings each time this no-argument callback is invoked.
 */
package app.garrania.android

private class NotificationsSettingsAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.openAndroidAppSettings()
}
