/*
 * Immutable recipient lists, subject and body, flagged when truncated.
 */
package app.garrania.android

data class RecoveredDraftPreview(
    val to: List<String>,
    val cc: List<String>,
    val bcc: List<String>,
    val subject: String,
    val body: String,
    val truncated: Boolean,
)
