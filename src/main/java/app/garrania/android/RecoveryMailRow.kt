/*
 * Holds one message row: a key plus its subject and from text.
 */
package app.garrania.android

data class RecoveryMailRow(
    val key: String,
    val subject: String,
    val from: String,
)
