/*
 * Describes an action on a reader message, with a JSON snapshot and optional swipe or batch
 * context.
 */
package app.garrania.android

import org.json.JSONObject

class GoogleReaderAction(
    val reader: MessageReader,
    val snapshot: JSONObject,
    val request: String?,
    val swipe: InboxSwipeChange? = null,
    val batch: GmailActionHistory? = null,
    val items: List<JSONObject> = emptyList(),
    val automatic: Boolean = false
)
