/*
 * Each swipe action carries either a role or a flag with the value to set. NONE carries neither.
 */
package app.garrania.android

enum class InboxSwipeAction(
    val label: String,
    val flag: String? = null,
    val desired: Boolean = false,
    val role: String? = null
) {
    NONE("No action"),
    ARCHIVE("Archive", role = "archive"),
    TRASH("Move to Trash", role = "trash"),
    SPAM("Mark as spam", role = "junk"),
    READ("Mark read", "seen", true),
    UNREAD("Mark unread", "seen", false),
    STAR("Star", "flagged", true),
    UNSTAR("Remove star", "flagged", false)
}
