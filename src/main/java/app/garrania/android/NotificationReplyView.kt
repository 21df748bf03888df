/*
 * Pairs a reply ticket with its optional outbox row and derives flags from the ticket stage and
 * row status. forDisplay refreshes each view's row from the current outbox, then sorts the list:
 * views needing attention first, then newest created, then ascending id.
 */
package app.garrania.android

import org.json.JSONObject

class NotificationReplyView(
    val ticket: NotificationReplyStore.Ticket,
    val row: OutboxRow?,
    val notice: String = "",
    val recovering: Boolean = false,
) {
    /**
     * ticket.key must be a JSON object with an "account" string, or construction throws a
     * JSONException.
     */
    val account: String = JSONObject(ticket.key).getString("account")
    val actionable = ticket.stage == "captured" || ticket.stage == "frozen" || ticket.stage == "handoff"
    /**
     * With no row, both status tests are true, so the result rests on the receipt; a missing
     * receipt counts as not false, so the view needs attention.
     */
    val needsAttention = ticket.stage == "context" || actionable || (row?.status != "sent" &&
        row?.status != "cancelled" && ticket.receipt?.committed != false)

    companion object {
        fun forDisplay(
            views: List<NotificationReplyView>,
            outbox: List<OutboxRow>,
        ): List<NotificationReplyView> {
            val byRequest = outbox.associateBy { it.account to it.request }
            return views.map { view ->
                // A matching outbox row is only taken when it refers to the same row as the view.
                val current = byRequest[view.account to view.ticket.id]
                    ?.takeIf { view.row == null || it.row == view.row.row }
                // The identity check keeps the existing instance when the outbox already holds the
                // very same row object.
                if (current == null || current === view.row) view
                else NotificationReplyView(view.ticket, current, view.notice, view.recovering)
            }.sortedWith(compareByDescending<NotificationReplyView> { it.needsAttention }
                .thenByDescending { it.ticket.created }
                .thenBy { it.ticket.id })
        }
    }
}
