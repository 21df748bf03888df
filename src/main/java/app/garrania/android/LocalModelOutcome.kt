/*
 * Import result: model id, byte count, and whether it was reused.
 */
package app.garrania.android

data class LocalModelOutcome(val id: String, val bytes: Long, val reused: Boolean)
