/*
 * Holds one mail folder's name and whether it can be selected.
 */
package app.garrania.android

data class RecoveryMailFolder(
    val name: String,
    val selectable: Boolean,
)
