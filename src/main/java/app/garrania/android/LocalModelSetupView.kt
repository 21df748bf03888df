/*
 * Immutable state of the local model setup screen; the defaults describe a hidden, idle screen
 * with nothing chosen or saved.
 */
package app.garrania.android

data class LocalModelSetupView(
    val visible: Boolean = false,
    val compiled: Boolean = false,
    val phase: String = "idle",
    val notice: String = "",
    val choices: List<LocalModelChoice> = emptyList(),
    val review: LocalModelReview? = null,
    val selected: Boolean = false,
    val saved: SavedLocalModels = SavedLocalModels(),
    val management: LocalModelManagementReview? = null,
)
