/*
 * Immutable value pairing a link's URL with its host and display label.
 */
package app.garrania.android

data class MessageWebLink(
    val url: String,
    val host: String,
    val label: String,
)
