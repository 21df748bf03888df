/*
 * The wide mail split adds it so that, once laid out, the inbox and reader panes get back the
 * scroll offsets read from the previous split.
 */
package app.garrania.android

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

// Restores both pane scroll offsets once, after the next layout.
class ScrollPanesOnLayoutChange(
    private val split: LinearLayout,
    private val inboxY: Int,
    private val readerY: Int
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removed before scrolling, so later layouts of the split never reset the panes again.
        split.removeOnLayoutChangeListener(this)
        (split.findViewWithTag<View>("mail-inbox-pane") as? ScrollView)?.scrollTo(0, inboxY)
        split.findViewWithTag<ScrollView>("mail-reader-pane").scrollTo(0, readerY)
    }
}
