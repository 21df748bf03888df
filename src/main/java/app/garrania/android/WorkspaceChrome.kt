/*
 * Pulls a known set of tagged control rows out of a workspace's content view and stacks them, in
 * list order, in a new vertical container the caller can keep fixed outside the scrolling content.
 * The content's own tag picks the workspace name and its row tags. The rows are reparented, so
 * after the call they no longer live in the content.
 */
package app.garrania.android

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/** Moves a workspace's action rows out of its content into a separate fixed container. */
object WorkspaceChrome {
    fun fixedControls(context: Context, content: View): View? {
        // Only a LinearLayout root carrying one of the tags below gets a container; anything else
        // returns null and leaves the content untouched.
        if (content !is LinearLayout) return null
        // Above 1.5x font scale, the calendar and search lists shrink to fewer rows, so the
        // dropped rows stay inside the content.
        val accessibilityScale = context.resources.configuration.fontScale > 1.5f
        val (workspace, tags) = when (content.tag) {
            "mail-inbox" -> "inbox" to listOf(
                "inbox-toolbar",
                "inbox-scope",
                "inbox-quick-filters",
                "inbox-active-filter-summary",
                "bulk-selection-toolbar",
            )
            "calendar-agenda" -> "calendar" to if (accessibilityScale) {
                listOf("calendar-agenda-heading", "calendar-stop-update")
            } else listOf(
                "calendar-agenda-heading",
                "calendar-choose-source",
                "calendar-agenda-navigation",
                "calendar-stop-update",
            )
            "mail-search" -> "search" to if (accessibilityScale) {
                listOf("search-input-row", "restart-local-search")
            } else listOf(
                "search-heading",
                "search-input-row",
                "search-filters",
                "restart-local-search",
            )
            "mail-browser" -> "browser" to listOf(
                "mail-browser-back",
                "mail-browser-heading",
                "sent-check-server",
                "sent-open-local-outbox",
                "folder-sign-in-notice",
            )
            "mail-saved-sent" -> "saved-sent" to listOf(
                "mail-saved-sent-back",
                "mail-saved-sent-heading",
                "mail-saved-sent-mailbox",
            )
            "settings-screen" -> "settings" to listOf("settings-back", "settings-heading")
            "mail-tools" -> "tools" to listOf(
                "mail-tools-back",
                "mail-tools-heading",
                "stop-gmail-batch",
                "stop-gmail-swipe",
                "stop-gmail-download",
                "inbox-stop-operation",
                "inbox-stop-delivery",
            )
            else -> return null
        }
        val fixed = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // For example, content tagged mail-inbox yields a container tagged
            // inbox-fixed-controls.
            tag = "$workspace-fixed-controls"
            setPadding(
                DesktopAppearance.dp(context, 16),
                DesktopAppearance.dp(context, 8),
                DesktopAppearance.dp(context, 16),
                0,
            )
            setBackgroundColor(context.getColor(R.color.flow_background))
        }
        // Rows absent from the content are skipped, so the container can come back empty but still
        // non-null.
        for (tag in tags) {
            val child = content.findViewWithTag<View>(tag) ?: continue
            (child.parent as? ViewGroup)?.removeView(child)
            fixed.addView(child)
        }
        return fixed
    }
}
