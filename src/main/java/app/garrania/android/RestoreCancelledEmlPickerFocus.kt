/*
 * Posted after the .eml picker is cancelled, it puts focus back on the More mail options button.
 */
package app.garrania.android

import android.view.View

class RestoreCancelledEmlPickerFocus(
    private val target: View,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        activity.run { restoreCancelledEmlPickerFocus() }
    }
}
