/*
 * Holds one Google account run: its account entry, access lease and verification, plus optional
 * work such as a body read, attachment, action, search, send or label browse.
 */
package app.garrania.android

import app.garrania.transfer.LocalAccount

import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class GoogleProfileRun(
    val id: String,
    val entry: LocalAccount,
    val lease: GoogleMailAccess,
    val operation: NativeMailCore.Verification,
    val sync: Boolean,
    val body: MessageReader?,
    val attachment: GoogleAttachmentRequest?,
    val action: GoogleReaderAction?,
    val search: GoogleProviderSearch?,
    val send: OutboxRow?,
    val labels: GmailLabelBrowser?,
    val labelSource: GmailLabelBrowser?
) {
    /**
     * Atomic, so it can be set and read from different threads.
     */
    val stopped = AtomicBoolean(false)
    val readerPriority = AtomicReference<MessageReader?>(null)
    /**
     * Keeps insertion order and ignores duplicate ids. It is not synchronized.
     */
    val priorityBodyAttempts = LinkedHashSet<String>()
}
