/*
 * Posted to the rebuilt search results list, it gives focus back to the row with the remembered
 * key, but only if no newer search render ran and focus has not moved since it was posted.
 */
package app.garrania.android

import android.view.View
import android.widget.LinearLayout

class AttachedMessageFocus(
    private val target: View,
    private val activity: MainActivity,
    private val renderGeneration: Long,
    private val root: LinearLayout,
    private val initialFocus: View?,
    private val body: View,
    private val focusedMessageKey: String?
) : Runnable {
    override fun run() {
        activity.run {
            if (
                searchViewGeneration == renderGeneration &&
                root.findFocus() === initialFocus
            ) {
                (body as DownloadedInboxList).focusAttachedMessage(focusedMessageKey)
            }
        }
    }
}
