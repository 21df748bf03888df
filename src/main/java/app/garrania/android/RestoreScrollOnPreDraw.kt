package app.garrania.android

import android.view.ViewTreeObserver
import android.widget.ScrollView

/** Restores the saved scroll offset once, just before the next draw. */
class RestoreScrollOnPreDraw(
    private val scroll: ScrollView,
    private val saved: Int
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removed first so the restore happens once; returning true lets this frame draw at the
        // restored offset.
        scroll.viewTreeObserver.removeOnPreDrawListener(this)
        scroll.scrollTo(0, saved)
        return true
    }
}
