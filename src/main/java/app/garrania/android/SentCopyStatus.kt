/*
 * Holds an outbox row's Sent-copy filing state, as outboxRow reads it, and turns it into the
 * one-line label shown once the server accepted a message.
 */
package app.garrania.android

class SentCopyStatus(
    val state: String,
    val folder: String?,
    val connectionCurrent: Boolean,
    val canRecheck: Boolean,
    val reviewRequired: Boolean,
    val revision: Long,
    val canFile: Boolean,
) {
    val needsFolderSetup: Boolean
        get() = state == "ready" &&
                connectionCurrent &&
                !reviewRequired &&
                folder == null &&
                !canRecheck

    /**
     * The cases are checked in order and the first match wins; e.g. a filed copy reads as recorded
     * even when the connection changed since.
     */
    fun acceptedLabel(): String = when {
        state == "filed" -> "Server accepted · Sent copy recorded"
        !connectionCurrent -> "Server accepted · Sent filing paused because account settings changed"
        state == "uncertain" -> "Server accepted · Sent-copy filing uncertain; do not repeat the send"
        state == "applying" -> "Server accepted · Sent copy being filed; wait for its result"
        reviewRequired -> "Server accepted · Sent filing needs review"
        needsFolderSetup -> "Server accepted · choose and verify a Sent folder before filing"
        else -> "Server accepted · Sent-folder filing pending"
    }
}
