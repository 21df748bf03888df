package app.garrania.android

/**
 * Only title has a default. Every value is read-only after construction.
 */
class InvitationQueuedResponse(
    key: String,
    event: Int,
    choice: String,
    account: String,
    request: String,
    val title: String = "",
) {
    val key = key
    val event = event
    val choice = choice
    val account = account
    val request = request
}
