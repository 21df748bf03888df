/*
 * Passes each progress string it receives to the activity's updateForegroundInboxProgress.
 */
package app.garrania.android

class ForegroundInboxProgressAction(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(progress: String) =
        activity.updateForegroundInboxProgress(progress)
}
