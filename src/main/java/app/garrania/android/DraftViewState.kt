/*
 * Holds start and end positions, body focus, and whether recipients and formatting are expanded.
 */
package app.garrania.android

data class DraftViewState(
    val start: Int,
    val end: Int,
    val bodyFocused: Boolean,
    val recipientsExpanded: Boolean,
    val formattingExpanded: Boolean,
)
