/*
 * Builds and rearranges the inbox chrome. secondary, filter and toolbarAction restyle existing
 * buttons with ripple backgrounds over DesktopAppearance surfaces, and compose builds a tagged
 * floating button. takeCompose detaches that tagged button from the content, and body lays it over
 * the content; if takeCompose found nothing, body returns the content unchanged. takeFooter
 * detaches the tagged status layout and moves up to two stop buttons and one undo button out of
 * it. It returns a section with a divider, the remaining status in a height-capped scroll view,
 * and those buttons in an action bar.
 */
package app.garrania.android

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView

object InboxChrome {
    /**
     * Tags of views that takeFooter may lift into the action bar. Matching compares against each
     * view's tag, so only tags equal to one of these strings qualify.
     */
    private val priorityTags = setOf(
        "stop-gmail-batch", "stop-gmail-swipe", "stop-gmail-download", "inbox-stop-operation",
        "inbox-stop-delivery", "inbox-send-undo", "inbox-swipe-undo"
    )

    fun dp(context: Context, value: Int) = DesktopAppearance.dp(context, value)

    /**
     * Returns the same button, so calls can be chained. The ripple draws in flow_selected over a
     * transparent surface, with 13dp of padding on every side.
     */
    fun toolbarAction(view: ImageButton): ImageButton {
        view.background = RippleDrawable(
            ColorStateList.valueOf(view.context.getColor(R.color.flow_selected)),
            DesktopAppearance.surface(view.context, android.R.color.transparent, 24, false), null
        )
        view.setPadding(dp(view.context, 13), dp(view.context, 13), dp(view.context, 13), dp(view.context, 13))
        return view
    }

    /**
     * Clearing both minimum widths lets short labels stay narrow, while the 48dp minimum height is
     * kept. When pill is true the surface uses flow_paper instead of transparent.
     */
    fun secondary(view: Button, pill: Boolean = false): Button {
        view.minWidth = 0
        view.minimumWidth = 0
        view.minHeight = dp(view.context, 48)
        view.minimumHeight = dp(view.context, 48)
        view.textSize = 14f
        view.setPadding(dp(view.context, 12), dp(view.context, 8), dp(view.context, 12), dp(view.context, 8))
        view.background = RippleDrawable(
            ColorStateList.valueOf(view.context.getColor(R.color.flow_selected)),
            DesktopAppearance.surface(
                view.context,
                if (pill) R.color.flow_paper else android.R.color.transparent,
                18,
                pill
            ), null
        )
        return view
    }

    /**
     * Starts from secondary and then replaces its text size and background. The 8dp vertical
     * insets draw the pill smaller than the 48dp-high button. The end margin is set only if the
     * button already has margin layout params.
     */
    fun filter(view: Button, selected: Boolean): Button {
        secondary(view).apply {
            gravity = android.view.Gravity.CENTER
            textSize = 13f
            isSelected = selected
            (layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = dp(context, 8)
            background = RippleDrawable(
                ColorStateList.valueOf(context.getColor(R.color.flow_selected)),
                InsetDrawable(
                    DesktopAppearance.surface(
                        context,
                        if (selected) R.color.flow_selected else android.R.color.transparent,
                        16,
                        true
                    ), 0, dp(context, 8), 0, dp(context, 8)
                ), null
            )
            // After the background, whose insets would otherwise replace this padding.
            setPadding(dp(context, 14), dp(context, 6), dp(context, 14), dp(context, 6))
        }
        return view
    }

    /**
     * The "inbox-compose" tag is the key takeCompose searches for. The lime ripple background
     * replaces whatever DesktopAppearance.button set, and the 4dp elevation lifts the button above
     * the content in body's frame.
     */
    fun compose(context: Context, enabled: Boolean, action: () -> Unit): Button {
        return DesktopAppearance.button(context, "Compose", enabled, true, action = action).apply {
            tag = "inbox-compose"
            contentDescription = "Compose new message"
            gravity = android.view.Gravity.CENTER
            minWidth = 0
            minimumWidth = 0
            minHeight = dp(context, 56)
            minimumHeight = dp(context, 56)
            setPadding(dp(context, 18), dp(context, 12), dp(context, 20), dp(context, 12))
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.flow_compose, 0, 0, 0)
            compoundDrawableTintList = ColorStateList.valueOf(
                context.getColor(R.color.flow_primary_text)
            )
            compoundDrawablePadding = dp(context, 10)
            background = RippleDrawable(
                ColorStateList.valueOf(context.getColor(R.color.flow_selected)),
                DesktopAppearance.surface(context, R.color.flow_lime, 20, false),
                null
            )
            elevation = dp(context, 4).toFloat()
        }
    }

    /**
     * The search covers the content and all of its descendants. The found view is detached because
     * a view that still has a parent cannot be added to another ViewGroup, which body later does.
     * Returns null when no view has the tag.
     */
    fun takeCompose(content: LinearLayout): View? =
        (content.findViewWithTag<View>("inbox-compose"))?.also {
            (it.parent as ViewGroup).removeView(it)
        }

    fun body(context: Context, content: View, compose: View?): View {
        if (compose == null) return content
        // The extra bottom padding lets the last rows scroll clear of the floating compose button;
        // rows still draw under it, so a list shorter than the padding shows its rows. Only a
        // DownloadedInboxList gets it.
        if (content is DownloadedInboxList) {
            content.setPadding(
                content.paddingLeft, content.paddingTop, content.paddingRight,
                dp(context, 104)
            )
            content.clipToPadding = false
        }
        // The compose button is added after the content, so it draws on top. It is anchored
        // bottom-end, with 16dp margins at the sides and bottom.
        return FrameLayout(context).apply {
            tag = "inbox-compose-workspace"
            addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(compose, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
                setMargins(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 16))
            })
        }
    }

    /**
     * Returns the view followed by all nested children in depth-first, pre-order layout order.
     * That order decides which buttons takeFooter picks first.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) {
            (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) }
        } else {
            emptyList()
        }

    fun takeFooter(context: Context, content: LinearLayout): View? {
        // If no status layout is found, nothing is detached and null is returned.
        val status = content.findViewWithTag<LinearLayout>("inbox-status-content") ?: return null
        (status.parent as ViewGroup).removeView(status)
        // The status layout has already been detached at this point. An empty one is therefore
        // dropped from the content, not restored.
        if (status.childCount == 0) return null
        val views = descendants(status).filter { priorityTags.contains(it.tag) }
        val undo = setOf("inbox-send-undo", "inbox-swipe-undo")
        // At most two stop actions, followed by the first undo action if any.
        val primary = views.filterNot { undo.contains(it.tag) }.take(2)
        // Example: tags in layout order stop-gmail-batch, inbox-send-undo, inbox-stop-delivery,
        // inbox-stop-operation, inbox-swipe-undo. primary is the batch and delivery stops, and the
        // footer adds inbox-send-undo, giving three actions.
        val footer = primary + views.firstOrNull { undo.contains(it.tag) }.let(::listOfNotNull)
        footer.forEach { view ->
            (view.parent as ViewGroup).removeView(view)
            if (view is Button) {
                view.contentDescription = view.contentDescription ?: view.text
                view.text = if (view.tag.toString().startsWith("stop-") ||
                    view.tag.toString().startsWith("inbox-stop-")
                ) "Stop" else "Undo"
            }
        }
        // Stacked vertically: a 1dp flow_line divider, the scrollable status, then the action bar
        // only when the footer has actions.
        return LinearLayout(context).apply {
            tag = "inbox-status-section"
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 16), 0, dp(context, 16), 0)
            setBackgroundColor(context.getColor(R.color.flow_background))
            addView(View(context).apply {
                setBackgroundColor(context.getColor(R.color.flow_line))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1)))
            // When the parent imposes no limit (UNSPECIFIED), the height is capped at exactly
            // 96dp. Otherwise the smaller of the parent size and 96dp is passed as AT_MOST. For
            // example, a parent offering exactly 60dp yields AT_MOST 60dp.
            addView(object : ScrollView(context) {
                // Caps the status area at 96dp of height.
                override fun onMeasure(width: Int, height: Int) =
                    super.onMeasure(width, MeasureSpec.makeMeasureSpec(
                        minOf(
                            dp(context, 96),
                            if (MeasureSpec.getMode(height) == MeasureSpec.UNSPECIFIED)
                                Int.MAX_VALUE else MeasureSpec.getSize(height)
                        ),
                        MeasureSpec.AT_MOST
                    ))
            }.apply {
                tag = "inbox-status-scroll"
                // The status keeps its own wrapped height instead of being stretched to fill the
                // scroll view.
                isFillViewport = false
                addView(status)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            if (footer.isNotEmpty()) addView(AdaptiveActionBar(context, 2).apply {
                tag = "inbox-status-actions"
                footer.forEach(::addView)
            })
        }
    }
}
