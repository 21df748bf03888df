/*
 * Describes one message's outcome in a bulk flag change, defaulting to the read-state action.
 */
package app.garrania.android

class BulkFlagResult(
    val subject: String,
    val account: String,
    val status: String,
    val action: String = "Read state",
    val gmailRow: MailRow? = null
)
