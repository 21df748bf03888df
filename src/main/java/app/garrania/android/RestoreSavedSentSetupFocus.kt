/*
 * Posted after a Saved sent mailbox choice, it returns focus to that choice control.
 */
package app.garrania.android

import android.view.View

class RestoreSavedSentSetupFocus(
    private val target: View,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        activity.run {
            restoreSavedSentSetupFocus()
        }
    }
}
