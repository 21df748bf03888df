/*
 * Stores the action chosen for each swipe direction in a private preferences file whose name
 * starts with the namespace. Left defaults to archive and right defaults to read.
 */
package app.garrania.android

import android.content.Context

class InboxSwipePrefs(context: Context, namespace: String = "") {
    private val prefs = context.getSharedPreferences("${namespace}inbox_swipes", Context.MODE_PRIVATE)

    fun action(left: Boolean): InboxSwipeAction {
        val defaultValue = if (left) InboxSwipeAction.ARCHIVE else InboxSwipeAction.READ
        // A stored name that matches no enum entry, such as one for a removed action, falls back
        // to the default instead of failing.
        return InboxSwipeAction.entries.find { it.name == prefs.getString(if (left) "left" else "right", defaultValue.name) }
            ?: defaultValue
    }

    /**
     * commit writes synchronously, and check throws IllegalStateException when the write reports
     * failure.
     */
    fun save(left: Boolean, action: InboxSwipeAction) = check(prefs.edit().putString(if (left) "left" else "right", action.name).commit())
}
