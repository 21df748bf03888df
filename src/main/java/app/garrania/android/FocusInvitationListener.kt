/*
 * Once the view first lays out with a nonzero size, scrolls up to 320dp of its top onto the screen
 * and records the reader and attempt on the activity. The scroll runs in a posted step, which is
 * skipped if the view has left the window or the reader or attempt is no longer current.
 */
package app.garrania.android

import android.graphics.Rect
import android.view.View
import kotlin.math.min

class FocusInvitationListener(
    private val reader: MessageReader,
    private val attempt: Long,
    private val activity: MainActivity,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // A zero-sized pass leaves the listener registered, so the next layout is tried instead.
        if (view.width <= 0 || view.height <= 0) return
        view.removeOnLayoutChangeListener(this)
        view.post {
            if (!view.isAttachedToWindow ||
                reader.invitationAttempt != attempt ||
                activity.current?.reader !== reader
            ) {
                return@post
            }
            // Bring the top of the invitation, at most 320dp of it, on screen.
            view.requestRectangleOnScreen(
                Rect(0, 0, view.width, min(view.height, activity.dp(320))),
                true,
            )
            // These are set only after the staleness check passes, so an outdated attempt is never
            // recorded as shown.
            activity.shownInvitationReader = reader
            activity.shownInvitationAttempt = attempt
        }
    }
}
