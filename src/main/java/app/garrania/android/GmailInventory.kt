/*
 * Immutable record of a thread's file list, history value and completeness flag.
 */
package app.garrania.android

class GmailInventory(
    val thread: String,
    val history: String,
    val files: List<GmailFile>,
    val complete: Boolean,
)
