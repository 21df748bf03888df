/*
 * Arranges the visible children in a grid of equal-width cells, with up to maxColumns per row.
 * onMeasure picks the largest column count at which every child's longest word still fits. It
 * stores that count in columns and each row's height in rowHeights. onLayout reads both fields, so
 * it relies on a measure pass having run first. Text children are set up when added so their
 * labels wrap onto as many lines as needed instead of being cut off.
 */
package app.garrania.android

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class AdaptiveActionBar(context: Context, private val maxColumns: Int = 3) : ViewGroup(context) {
    private val gap = DesktopAppearance.dp(context, 8)
    private var columns = 1
    private val rowHeights = mutableListOf<Int>()
    override fun generateDefaultLayoutParams() = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is TextView) {
            child.maxLines = Int.MAX_VALUE; child.ellipsize = null; child.breakStrategy = android.text.Layout.BREAK_STRATEGY_SIMPLE
            child.hyphenationFrequency = android.text.Layout.HYPHENATION_FREQUENCY_NONE
        }
    }
    private fun actions() = (0 until childCount).map(::getChildAt).filter { it.visibility != GONE }
    private fun maxWordWidth(view: TextView) =
        view.text.toString().split(Regex("\\s+")).maxOfOrNull { kotlin.math.ceil(view.paint.measureText(it).toDouble()).toInt() } ?: 0
    /**
     * A cell is at least 48dp wide, and at least as wide as the child's minimumWidth. It must also
     * fit the longest word plus horizontal padding and 2dp of slack, so no word has to be split.
     */
    private fun itemWidth(view: View): Int {
        val text = if (view is TextView) maxWordWidth(view) else 0
        return maxOf(DesktopAppearance.dp(context, 48), text + view.paddingLeft + view.paddingRight +
            DesktopAppearance.dp(context, 2), view.minimumWidth)
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val items = actions()
        // With no width constraint, the bar asks for one row: every child's natural width plus
        // padding and the gaps between children.
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            items.sumOf { it.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); it.measuredWidth } +
                paddingLeft + paddingRight + gap * maxOf(0, items.size - 1)
        } else MeasureSpec.getSize(widthMeasureSpec)
        val available = (width - paddingLeft - paddingRight).coerceAtLeast(0); val widest = items.maxOfOrNull(::itemWidth) ?: 0
        // Counts above 2 are skipped if they would leave a single child alone on the last row. For
        // example, 7 children with maxColumns 3 skip 3 (7 % 3 == 1) and try 2. The width test then
        // needs room for that many widest cells plus the gaps between them.
        columns = (minOf(maxColumns, items.size) downTo 1).firstOrNull { columns -> !(columns > 2 && items.size % columns == 1 && items.size != columns) &&
            available - gap * (columns - 1) >= columns * widest } ?: 1
        rowHeights.clear()
        var height = paddingTop + paddingBottom
        items.chunked(columns).forEach { row ->
            val cell = ((available - gap * (row.size - 1)) / row.size).coerceAtLeast(0)
            // The first pass finds each child's natural height at the cell width.
            row.forEach { it.measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)) }
            val rowHeight = row.maxOf { it.measuredHeight }
            // The second pass forces every child in the row to the tallest height, so the cells
            // line up.
            row.forEach { it.measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY)) }
            rowHeights += rowHeight; height += rowHeight
        }
        // Rows are separated by gap, so n rows add n-1 gaps to the height.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height + gap * maxOf(0, rowHeights.size - 1), heightMeasureSpec))
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var y = paddingTop; actions().chunked(columns).forEachIndexed { index, row ->
            var x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - paddingRight else paddingLeft
            row.forEach { view ->
                if (layoutDirection == LAYOUT_DIRECTION_RTL) { view.layout(x - view.measuredWidth, y, x, y + view.measuredHeight); x -= view.measuredWidth + gap }
                else { view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight); x += view.measuredWidth + gap }
            }
            y += rowHeights[index] + gap
        }
    }
}
