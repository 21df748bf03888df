/*
 * Ties an attachment request to the reader and inventory that started it; stillOwnsReader checks
 * both by identity before results apply.
 */
package app.garrania.android

class GoogleAttachmentRequest(
    val reader: MessageReader,
    val inventory: GmailInventory,
    val file: GmailFile?,
    val completion: SavedAttachmentAction?,
    val allowsCachedNavigation: Boolean
) {
    var showCompletion = true

    fun stillOwnsReader(current: MessageReader?) =
        current === reader && current?.gmailInventory === inventory
}
