/*
 * Holds one pending swipe action on a message with its request data and due time. Callers can read
 * its stage, undo flag and notice, but only code in this module can change them; it starts queued
 * and undoable.
 */
package app.garrania.android

import org.json.JSONObject

class InboxSwipeChange(
    val id: String,
    val account: String,
    val subject: String,
    val action: InboxSwipeAction,
    internal var key: String,
    internal var request: String,
    internal var intent: JSONObject,
    internal val prior: Boolean?,
    internal var due: Long,
    val gmail: Boolean = false,
) {
    var reversing: Boolean = false
        internal set
    var stage: String = "queued"
        internal set
    var canUndo: Boolean = true
        internal set
    var notice: String = "Saved on this device. Applying after five seconds while Inbox is open."
        internal set
}
