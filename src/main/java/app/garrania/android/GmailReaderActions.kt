/*
 * Reads the intents array of a saved action snapshot to decide whether new Gmail actions are
 * blocked, to name each action for display, and to turn one request's state into a status message.
 * The row list is rebuilt from the snapshot on each call, so the helpers share no state.
 */
package app.garrania.android

import org.json.JSONObject

fun gmailActionRows(snapshot: JSONObject): List<JSONObject> {
    // Throws if the snapshot has no intents array.
    val intents = snapshot.getJSONArray("intents")
    return List(intents.length()) { index -> intents.getJSONObject(index) }
}

/**
 * Blocked while any intent is queued, applying or uncertain, or confirmed without readback_ready;
 * rejected and cancelled intents do not block.
 */
fun gmailActionsBlocked(snapshot: JSONObject): Boolean =
    gmailActionRows(snapshot).any { intent ->
        intent.getString("state") in setOf("queued", "applying", "uncertain") ||
            (intent.getString("state") == "confirmed" && !intent.optBoolean("readback_ready"))
    }

fun gmailActionLabel(action: String): String = when (action) {
    "move_label" -> "Label change"
    "mark_read" -> "Mark read"
    "mark_unread" -> "Mark unread"
    "archive" -> "Archive"
    "trash" -> "Move to Trash"
    "restore_from_trash" -> "Restore from Trash"
    "star" -> "Star"
    "unstar" -> "Remove star"
    "mark_spam" -> "Mark as spam"
    "mark_not_spam" -> "Not spam"
    else -> "Gmail change"
}

fun gmailActionLabel(intent: JSONObject): String {
    // Any action other than move_label, including a missing one, goes to the plain lookup, which
    // throws if action is absent.
    if (intent.optString("action") != "move_label") {
        return gmailActionLabel(intent.getString("action"))
    }
    val labels = intent.optJSONObject("label_move")
    // A move with a null source is shown as a pure label addition, and blank names fall back to
    // generic wording.
    if (labels != null && labels.isNull("source")) {
        val destination = labels.optString("destination_name").takeIf { it.isNotBlank() }
            ?: "saved destination label"
        return "Add label $destination"
    }
    val from = labels?.optString("source_name")?.takeIf { it.isNotBlank() }
        ?: "saved source label"
    val to = labels?.optString("destination_name")?.takeIf { it.isNotBlank() }
        ?: "saved destination label"
    return "Move from $from to $to"
}

fun gmailOutcome(
    snapshot: JSONObject?,
    request: String?,
): String {
    if (snapshot == null) {
        return "Saved action status is unavailable. Reload saved status before changing this message."
    }
    if (request == null) {
        return "Gmail state refreshed. Review the downloaded labels and any uncertain outcome below."
    }
    // Looks up the first intent whose request matches; no match or an unlisted state gives the
    // unavailable message.
    return when (gmailActionRows(snapshot).firstOrNull { it.getString("request") == request }
        ?.getString("state")) {
        "queued" -> "Change remains queued. Apply when connected, or Undo before it is submitted."
        "applying" -> "The change is still being settled. Reload saved status before taking another action."
        "confirmed" -> {
            val confirmedIntent = gmailActionRows(snapshot)
                .firstOrNull { it.optString("request") == request }
            // A missing readback_ready counts as not ready, which gives the refresh advice.
            if (confirmedIntent?.optBoolean("readback_ready") == true) {
                "Gmail confirmed the change. Downloaded labels are up to date."
            } else {
                "Gmail confirmed the change. The automatic label check did not finish; refresh Gmail state when connected."
            }
        }
        "rejected" -> "Gmail rejected the change. Refresh Gmail state before choosing another action."
        "cancelled" -> "Change dismissed locally. This does not reverse a submitted provider change."
        "uncertain" -> "The Gmail outcome is uncertain. Refresh Gmail state and review it below. The change will not be repeated automatically."
        else -> "The action record is unavailable. Reload saved status before changing this message."
    }
}
