/*
 * Builds the composer screen's views: a rounded sheet, a one-pixel divider, restyled text inputs,
 * icon-over-label tool buttons and a vertical workspace. The workspace stacks a header, a weighted
 * scrolling content area and a tool row. Sizes and surfaces come from DesktopAppearance, with dp
 * values converted through a private extension. The content scrolls inside WritingScrollView,
 * which notes whether the user has moved it by touch, wheel, accessibility action or key. Callers
 * read userScrolled and clear it with resetWritingReveal.
 */
package app.garrania.android

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.abs

object ComposerAppearance {
    /**
     * Inside the apply blocks below, dp(…) resolves to this extension and uses the receiving
     * view's own context.
     */
    private fun View.dp(value: Int): Int = DesktopAppearance.dp(context, value)

    fun sheet(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        tag = "composer-sheet"
        background = DesktopAppearance.surface(context, radius = 12)
        setPadding(dp(14), dp(8), dp(14), dp(16))
    }

    fun divider(context: Context): View = View(context).apply {
        setBackgroundColor(context.getColor(R.color.flow_line))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1))
        // The divider carries no content, so screen readers skip it.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun input(view: EditText, size: Float = 16f) {
        // Clearing the background drops the default field drawable so the input blends into the
        // sheet; padding is then set explicitly.
        view.background = null
        view.textSize = size
        view.setTextColor(view.context.getColor(R.color.flow_text))
        view.setHintTextColor(view.context.getColor(R.color.flow_muted))
        view.setPadding(view.dp(2), view.dp(10), view.dp(2), view.dp(10))
    }

    fun tool(
        context: Context,
        label: String,
        description: String,
        icon: Int,
        enabled: Boolean,
        action: () -> Unit
    ): Button = DesktopAppearance.button(context, label, enabled, action = action).apply {
        // The 48dp floor is set both as the TextView minimum and as the View minimum, so it holds
        // whichever one measuring uses.
        minWidth = dp(48)
        minimumWidth = dp(48)
        contentDescription = description
        tooltipText = description
        gravity = Gravity.CENTER
        textSize = 12f
        minHeight = dp(60)
        setPadding(dp(8), dp(10), dp(8), dp(10))
        background = DesktopAppearance.surface(context, R.color.flow_nav)
        setCompoundDrawables(
            null,
            context.getDrawable(icon)!!.mutate().apply {
                // The first matching state set wins, so disabled buttons get the muted colour and
                // the empty set catches every other state with the text colour.
                setTintList(
                    ColorStateList(
                        arrayOf(
                            intArrayOf(-android.R.attr.state_enabled),
                            intArrayOf()
                        ),
                        intArrayOf(context.getColor(R.color.flow_muted), context.getColor(R.color.flow_text))
                    )
                )
                // setCompoundDrawables uses the drawable's own bounds, so the icon needs a 21dp
                // square set here or it would not show at the intended size.
                setBounds(0, 0, dp(21), dp(21))
            },
            null,
            null
        )
        compoundDrawablePadding = dp(3)
        setPadding(dp(4), dp(5), dp(4), dp(5))
        // This tints the flow_nav surface, switching to flow_selected while the button is
        // selected.
        backgroundTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(context.getColor(R.color.flow_selected), context.getColor(R.color.flow_nav))
        )
    }

    fun workspace(context: Context, content: View, header: View, tools: View): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = "composer-workspace"
            setBackgroundColor(context.getColor(R.color.flow_background))
            addView(header, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // Height 0 with weight 1 gives the scroll view all space left after the header and
            // tools, keeping the tools at the bottom; fill-viewport stretches short content to at
            // least the visible height.
            addView(
                WritingScrollView(context).apply {
                    tag = "workspace-scroll"
                    isFillViewport = true
                    addView(content)
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            )
            addView(tools, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Records any scroll the user starts, so callers can tell a user scroll from their own
     * programmatic one.
     */
    class WritingScrollView(context: Context) : ScrollView(context) {
        private var touchX = 0f
        private var touchY = 0f
        var userScrolled = false
            private set

        fun resetWritingReveal() { userScrolled = false }

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // The press point is the reference for the slop test on later moves.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                touchX = event.x
                touchY = event.y
            }
            // A move counts once either axis passes the touch slop; with a slop of 24px, a drag of
            // 10px across and 30px down gives 30 > 24 and sets the flag. The flag is set before
            // dispatch, so it is set even if a child consumes the event.
            if (event.actionMasked == MotionEvent.ACTION_MOVE &&
                maxOf(abs(event.x - touchX), abs(event.y - touchY)) >
                ViewConfiguration.get(context).scaledTouchSlop
            ) {
                userScrolled = true
            }
            return super.dispatchTouchEvent(event)
        }

        override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
            // Mouse wheel and trackpad scrolling arrive as generic motion events, not touch.
            if (event.actionMasked == MotionEvent.ACTION_SCROLL) userScrolled = true
            return super.dispatchGenericMotionEvent(event)
        }

        override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean =
            super.performAccessibilityAction(action, arguments).also {
                // Only actions that super actually handled, and only the four scroll actions, mark
                // a user scroll.
                if (it &&
                    action in setOf(
                        AccessibilityNodeInfo.ACTION_SCROLL_FORWARD,
                        AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP.id,
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN.id
                    )
                ) {
                    userScrolled = true
                }
            }

        override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
            super.onKeyDown(keyCode, event).also {
                // Arrow, page and space keys count only when super handled them, which a
                // ScrollView does when it scrolls.
                if (it && keyCode in setOf(
                        KeyEvent.KEYCODE_DPAD_UP,
                        KeyEvent.KEYCODE_DPAD_DOWN,
                        KeyEvent.KEYCODE_PAGE_UP,
                        KeyEvent.KEYCODE_PAGE_DOWN,
                        KeyEvent.KEYCODE_SPACE
                    )) userScrolled = true
            }
    }
}
