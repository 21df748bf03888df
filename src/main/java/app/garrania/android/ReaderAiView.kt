/*
 * Immutable reader AI panel state whose defaults describe a hidden, closed panel with nothing
 * selected.
 */
package app.garrania.android

data class ReaderAiView(
    val visible: Boolean = false,
    val phase: String = "closed",
    val models: List<ReaderAiModel> = emptyList(),
    val selected: SavedLocalModel? = null,
    val task: LocalAiTask? = null,
    val notice: String = ""
)
