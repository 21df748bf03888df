package app.garrania.android

import app.garrania.transfer.Connection
import app.garrania.transfer.Workspace

/**
 * Null when no account has this id or its connection is not IMAP.
 */
fun Workspace.imapConnection(account: String): Connection.Imap? =
    accounts.firstOrNull { it.id == account }?.config?.connection as? Connection.Imap

/**
 * 8 * 1024 * 1024 = 8,388,608 bytes in total. The notice text below states the same limit.
 */
private const val DRAFT_ATTACHMENT_MAX_BYTES = 8 * 1024 * 1024

private const val DRAFT_ATTACHMENT_LIMIT_NOTICE =
    "No files were added. This draft would exceed the 8 MiB total attachment limit. " +
        "Choose smaller files or remove an attachment."

/**
 * Carries per-conversation state from the previous reader onto this one. check throws
 * IllegalStateException if the keys differ.
 */
private fun MessageReader.withConversationFrom(previous: MessageReader): MessageReader = apply {
    check(key == previous.key)
    recipientHeaders = previous.recipientHeaders
    autoReadAttempted = previous.autoReadAttempted
    autoReadSuppressed = previous.autoReadSuppressed
    autoReadNotice = previous.autoReadNotice
    // The AI source is reused only when subject, sender and both bodies are unchanged.
    if (subject == previous.subject && from == previous.from &&
        plain == previous.plain && html == previous.html
    ) {
        aiSource = previous.aiSource
    }
    bodyLoadAttempted = previous.bodyLoadAttempted
    // Changed HTML clears the unavailable flag, so the new HTML gets its own attempt.
    htmlUnavailable = previous.htmlUnavailable && html == previous.html
    if (html == previous.html) {
        // Preserve partial/full Show-images state only for the same HTML.
        remoteImagesHtml = previous.remoteImagesHtml
        remoteImageBitmaps = previous.remoteImageBitmaps
        remoteImagesNotice = previous.remoteImagesNotice
        remoteImagesLoaded = previous.remoteImagesLoaded
        remoteImagesTotal = previous.remoteImagesTotal
    }
    actionReviewOnly = previous.actionReviewOnly
    replyNotice = previous.replyNotice
    gmailBodyComplete = previous.gmailBodyComplete
    gmailActions = previous.gmailActions
    gmailActionNotice = previous.gmailActionNotice
    conversation = previous.conversation
    conversationTruncated = previous.conversationTruncated
    flagDisplay = previous.flagDisplay
    flagNotice = previous.flagNotice
    moves = previous.moves
    moveDestinations = previous.moveDestinations
    moveFolderSettings = previous.moveFolderSettings
    moveNotice = previous.moveNotice
}
