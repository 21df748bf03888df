/*
 * Holds one page of outbox rows for an account, with nullable before and next values.
 */
package app.garrania.android

class SavedSentHistory(
    val account: String,
    val before: Long?,
    val rows: List<OutboxRow>,
    val next: Long?,
)
