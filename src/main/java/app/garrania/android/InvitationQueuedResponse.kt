/*
 * Holds one queued invitation reply: key, event index, choice, account, request and optional
 * title.
 */
package app.garrania.android

class InvitationQueuedResponse(
    val key: String,
    val event: Int,
    val choice: String,
    val account: String,
    val request: String,
    val title: String = "",
)
