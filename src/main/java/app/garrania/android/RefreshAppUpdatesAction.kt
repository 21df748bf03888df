/*
 * Runs the activity's refreshCurrentAppUpdates each time this no-argument callback is invoked.
 */
package app.garrania.android

internal class RefreshAppUpdatesAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.refreshCurrentAppUpdates()
}
