/*
 * Stores the inbox read and category filters together as one "read|category" string in
 * SharedPreferences. A non-empty namespace prefixes the file name, so each namespace keeps its own
 * selection. load returns defaults when the value is missing or malformed.
 */
package app.garrania.android

import android.content.Context
import android.content.SharedPreferences

class InboxFilterPrefs(context: Context, namespace: String = "") {
    data class Selection(val read: String = "all", val category: String = "all")

    private val prefs = context.getSharedPreferences(
        if (namespace.isEmpty()) "inbox-view-v1" else "$namespace.inbox-view-v1",
        Context.MODE_PRIVATE
    )

    fun load(): Selection {
        val stored = prefs.all["selection"] as? String ?: return Selection()
        val parts = stored.split('|')
        return if (parts.size == 2 && valid(parts[0], parts[1])) Selection(parts[0], parts[1]) else Selection()
    }

    fun save(read: String, category: String): Boolean {
        require(valid(read, category))
        val value = "$read|$category"
        // Skips the write when the stored value already matches. commit writes synchronously and
        // reports whether it succeeded.
        return prefs.all["selection"] == value || prefs.edit().putString("selection", value).commit()
    }

    private fun valid(read: String, category: String): Boolean {
        return read in setOf("all", "read", "unread") && category in setOf("all", "priority", "other")
    }
}
