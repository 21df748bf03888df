/*
 * Lets a row be swiped horizontally to run the action set for that direction.
 * onInterceptTouchEvent watches each gesture and claims it only once it is clearly horizontal;
 * from then on onTouchEvent moves the foreground and labels the hint beneath it. On release, a
 * long enough and straight enough drag runs invoke. The two methods share startX, startY, dragging
 * and rejected, and reset returns all of them to idle. When enabled, an accessibility delegate on
 * the foreground offers each non-NONE action as a custom action.
 */
package app.garrania.android

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.math.abs

// Row wrapper that shows a swipe hint behind the foreground and runs the configured action once a
// horizontal swipe is released past the threshold; the actions are also exposed to accessibility.
class InboxSwipeView(
    context: Context,
    val foreground: View,
    private val left: InboxSwipeAction,
    private val right: InboxSwipeAction,
    private val enabled: Boolean,
    private val invoke: (InboxSwipeAction) -> Unit,
) : FrameLayout(context) {
    /**
     * Touch slop is in pixels for this device: vertical movement past one slop rejects the
     * gesture, and a horizontal drag must pass two.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Hidden from accessibility because the swipe actions are offered through the foreground's
     * delegate instead.
     */
    private val hint = DesktopAppearance.text(context, "", 15f, false, true).apply {
        setPadding(DesktopAppearance.dp(context, 18), 0, DesktopAppearance.dp(context, 18), 0)
        gravity = Gravity.CENTER_VERTICAL
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private var startX = 0f
    private var startY = 0f
    /**
     * dragging becomes true only after this view claims the gesture; rejected marks the gesture as
     * not a swipe until the next ACTION_DOWN.
     */
    private var dragging = false
    private var rejected = false

    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = DesktopAppearance.dp(context, 4)
            bottomMargin = DesktopAppearance.dp(context, 4)
        }
        background = DesktopAppearance.surface(context, R.color.flow_selected, 10)
        // Clipping cuts the foreground at the row's edges while it is translated.
        clipChildren = true
        clipToPadding = true
        // The hint is added first so it draws underneath the foreground and shows only where the
        // foreground has moved away.
        addView(hint, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(foreground, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        foreground.accessibilityDelegate = object : AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                if (enabled) {
                    if (left != InboxSwipeAction.NONE) info.addAction(AccessibilityNodeInfo.AccessibilityAction(LEFT_ACTION, "Swipe left: ${left.label}"))
                    if (right != InboxSwipeAction.NONE) info.addAction(AccessibilityNodeInfo.AccessibilityAction(RIGHT_ACTION, "Swipe right: ${right.label}"))
                }
            }

            override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
                val swipeAction = when (action) {
                    LEFT_ACTION -> left
                    RIGHT_ACTION -> right
                    else -> null
                }
                // Action ids that are not swipes, or a NONE direction, go to the default handling.
                if (enabled && swipeAction != null && swipeAction != InboxSwipeAction.NONE) {
                    invoke(swipeAction)
                    return true
                }
                return super.performAccessibilityAction(host, action, args)
            }
        }
    }

    /**
     * Called on down, up, cancel, a second pointer and detach. It also lets the parent intercept
     * touches again, undoing the request made when a drag starts.
     */
    private fun reset() {
        foreground.translationX = 0f
        hint.text = ""
        dragging = false
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (!enabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                reset()
                startX = event.x
                startY = event.y
                rejected = false
            }
            MotionEvent.ACTION_MOVE -> if (!rejected && event.pointerCount == 1) {
                val dx = event.x - startX
                val dy = event.y - startY
                // Vertical wins ties. With slop 8: dy 10 and dx 5 rejects the gesture, so the
                // parent can scroll.
                if (abs(dy) > slop && abs(dy) >= abs(dx)) {
                    rejected = true
                    return false
                } else if (abs(dx) > slop * 2 && abs(dx) > abs(dy) * 1.5f) {
                    dragging = true
                    // Stops the parent, such as a scrolling list, from taking the rest of the
                    // gesture.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                rejected = true
                reset()
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> reset()
        }
        // Returning true once dragging sends the following events to onTouchEvent.
        return dragging
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!enabled || !dragging) return false
        val offset = event.x - startX
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount != 1) {
                    rejected = true
                    reset()
                    return true
                }
                // A zero offset counts as a right swipe.
                val action = if (offset < 0) left else right
                // A direction set to NONE leaves the row still. Otherwise the offset is clamped to
                // one row width either way.
                foreground.translationX = if (action == InboxSwipeAction.NONE) 0f else offset.coerceIn(-width.toFloat(), width.toFloat())
                hint.text = if (action == InboxSwipeAction.NONE) "" else action.label
                // The label sits on the side being uncovered: a left swipe shows it at the right
                // edge.
                hint.gravity = (if (offset < 0) Gravity.RIGHT else Gravity.LEFT) or Gravity.CENTER_VERTICAL
            }
            MotionEvent.ACTION_UP -> {
                val action = if (offset < 0) left else right
                // The larger value wins. At density 2, 96dp is 192px, while a 1080px row gives
                // 356.4px, so 356.4 is needed.
                val threshold = maxOf(DesktopAppearance.dp(context, 96).toFloat(), width * 0.33f)
                // Vertical drift must stay below offset/1.5: an offset of 400 allows less than
                // about 266.7px.
                val accepted = !rejected && abs(offset) >= threshold && abs(event.y - startY) < abs(offset) / 1.5f && action != InboxSwipeAction.NONE
                // The row is restored before the action runs, whether or not the swipe was
                // accepted.
                reset()
                if (accepted) invoke(action)
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> {
                rejected = true
                reset()
            }
        }
        // While dragging, every event is consumed, even ones that end the gesture.
        return true
    }

    override fun onDetachedFromWindow() {
        // Clears a half-finished drag and gives interception back to the parent.
        reset()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * These resource ids serve as the custom accessibility action ids matched in
         * performAccessibilityAction.
         */
        val LEFT_ACTION = R.id.swipe_left_action
        val RIGHT_ACTION = R.id.swipe_right_action
    }
}
