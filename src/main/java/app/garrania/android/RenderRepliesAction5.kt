/*
 * Provides the activity's replyCurrent as a no-argument callback that yields a Boolean.
 */
package app.garrania.android

private class RenderRepliesAction5(
    private val activity: MainActivity,
) : () -> Boolean {
    override fun invoke(): Boolean = activity.replyCurrent()
}
