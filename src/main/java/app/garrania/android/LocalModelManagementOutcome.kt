/*
 * Management result: nullable removed id, file and byte counts, and two status flags.
 */
package app.garrania.android

data class LocalModelManagementOutcome(
    val removed: String?,
    val files: Int,
    val bytes: Long,
    val pending: Boolean,
    val cancelled: Boolean,
)
