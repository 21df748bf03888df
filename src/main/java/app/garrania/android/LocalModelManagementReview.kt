/*
 * Management review: Long token, kind, optional model, file and byte counts.
 */
package app.garrania.android

data class LocalModelManagementReview(
    val token: Long,
    val kind: String,
    val model: SavedLocalModel?,
    val files: Int,
    val bytes: Long,
    val shared: Boolean,
)
