package app.garrania.android

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * The saved-mail list of the inbox and of search: a column of message rows that scrolls itself,
 * so the split and the compose button place it without another ScrollView.
 */
class DownloadedInboxList(context: Context) : ScrollView(context) {
    private val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val keyed = mutableMapOf<String, View>()

    init {
        isFillViewport = true
        addView(column)
    }

    /** Adds a row at [index] (-1: last); key is the message key's JSON text, or null for a row that is no message. */
    fun add(row: View, key: String? = null, index: Int = -1) {
        column.addView(row, index)
        if (key != null) keyed[key] = row
    }

    /** The key of the row that holds [view], or null. */
    fun keyOf(view: View): String? = keyed.entries.firstOrNull { (_, row) ->
        generateSequence(view) { it.parent as? View }.any { it === row }
    }?.key

    /** A row brought on screen (focus, accessibility, a finger) lands above the bottom padding, clear of what floats there. */
    override fun computeScrollDeltaToGetChildRectOnScreen(rect: Rect): Int {
        val top = scrollY
        val bottom = scrollY + height - paddingBottom
        val delta = if (rect.top < top) rect.top - top else if (rect.bottom > bottom) minOf(rect.bottom - bottom, rect.top - top) else 0
        return delta.coerceIn(-scrollY, maxOf(0, column.height + paddingTop + paddingBottom - height - scrollY))
    }

    /** A page down near the end goes on to the end of the bottom padding, where ScrollView's own stops at the last row's bottom, under what floats there. */
    override fun pageScroll(direction: Int): Boolean =
        if (direction == FOCUS_DOWN && scrollY + 2 * height > column.bottom) fullScroll(direction) else super.pageScroll(direction)

    /** Gives focus back to the row of the message that had it before the list was rebuilt. */
    fun focusAttachedMessage(key: String?) {
        val row = keyed[key ?: return] ?: return
        row.requestFocus()
        post { scrollTo(0, row.top) }
    }
}
