package app.garrania.android

/**
 * Opens the activity's update notification settings screen each time it is invoked.
 */
private class OpenUpdateNotificationSettingsAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.openUpdateNotificationSettings()
}
