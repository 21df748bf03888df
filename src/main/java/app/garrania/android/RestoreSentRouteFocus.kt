/*
 * Posted after a Sent folder choice, it returns focus to the control tagged sent-route.
 */
package app.garrania.android

import android.view.View

class RestoreSentRouteFocus(
    private val target: View,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        activity.run {
            restoreSentRouteFocus()
        }
    }
}
