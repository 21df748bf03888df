/*
 * Pairs one mail row with its move choice, null when it has none.
 */
package app.garrania.android

class GmailBulkMoveItem(
    val row: MailRow,
    val choice: GmailReaderMoveChoice?
)
