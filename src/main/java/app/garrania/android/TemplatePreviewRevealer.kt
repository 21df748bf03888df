/*
 * After the view's next layout, scrolls the workspace so the view's top sits 8dp below the scroll
 * view's top edge. This happens only if the editor still shows the same template review.
 */
package app.garrania.android

import android.graphics.Rect
import android.view.View
import android.widget.ScrollView
import kotlin.math.max

class TemplatePreviewRevealer(
    private val editor: DraftEditor,
    private val review: TemplateReview,
    private val activity: MainActivity,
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
        oldBottom: Int,
    ) {
        // The listener is removed at once, so the reveal runs for one layout only.
        v.removeOnLayoutChangeListener(this)
        v.post {
            if (v.isAttachedToWindow && editor.templates?.review === review) {
                activity.window.decorView.findViewWithTag<ScrollView>("workspace-scroll")
                    ?.let { scroll ->
                        val bounds = Rect()
                        v.getDrawingRect(bounds)
                        // Converts the view's bounds into the scroll view's content coordinates,
                        // which scrollTo expects.
                        scroll.offsetDescendantRectToMyCoords(v, bounds)
                        // A view 5px down with dp(8) equal to 8 gives -3, which max turns into 0.
                        scroll.scrollTo(0, max(0, bounds.top - activity.dp(8)))
                    }
            }
        }
    }
}
