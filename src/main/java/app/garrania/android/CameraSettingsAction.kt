/*
 * Offers the activity's openAndroidAppSettings as a no-argument callback that returns nothing.
 */
package app.garrania.android

private class CameraSettingsAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.openAndroidAppSettings()
}
