/*
 * Turns invitation reply data into per-event keys, button labels and status messages. Each mapping
 * falls back to a general label or message for values it does not list.
 */
@file:JvmName("InvitationResponsesKt")

package app.garrania.android

import org.json.JSONObject

/**
 * For IMAP parts, the section array's JSON text goes into the key: section [1,2] with event 0
 * gives "imap:[1,2]:0". Any other kind uses "part" with a "gmail" prefix.
 */
fun invitationResponseKey(part: JSONObject, event: Int) =
    if (part.getString("kind") == "imap") {
        val section = part.getJSONArray("section")
        "imap:$section:$event"
    } else "gmail:${part.getString("part")}:$event"

/**
 * Every choice other than accepted or tentative, including unknown ones, is labelled "Decline".
 */
fun invitationChoice(choice: String) = when (choice) {
    "accepted" -> "Accept"
    "tentative" -> "Tentative"
    else -> "Decline"
}

fun invitationFreshness(value: String) = when (value) {
    "superseded" -> "A newer invitation is saved on this device. Open the latest update before responding."
    "conflict" -> "Conflicting invitation updates need review. No additional response was queued."
    "cancelled" -> "This invitation has been cancelled. No additional response was queued. Check Outbox for any earlier reply."
    "scope_review" -> "This meeting’s recurrence needs review before responding."
    else -> "Invitation history needs review before responding. No additional response was queued."
}

/**
 * held changes only the queued message, and its branch comes first. So ("queued", true) gives the
 * held text, and ("queued", false) gives the Undo-until-delivery text.
 */
fun invitationDelivery(status: String, held: Boolean = false) = when {
    held && status == "queued" -> "Response held for review · check invitation updates. Undo is available."
    status == "submitting" -> "Sending response · wait for the result; do not resend."
    status == "uncertain" -> "Response delivery is uncertain. Check the provider; it will not be retried automatically."
    status == "failed" -> "Response failed · inspect Outbox before trying again."
    status == "queued" -> "Response queued · Undo is available until delivery starts."
    status == "sent" -> "Response accepted by the mail server."
    status == "cancelled" -> "Response cancelled · no new response will be sent from this request."
    else -> "Open Outbox to check this response’s durable delivery status."
}
