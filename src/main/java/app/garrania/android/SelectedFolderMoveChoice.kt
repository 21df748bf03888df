/*
 * Bundles one account's selected messages for a bulk move; bulkMove moves each of its keys under
 * its revision.
 */
package app.garrania.android

import app.garrania.transfer.LocalAccount

class SelectedFolderMoveChoice(
    val entry: LocalAccount,
    val selection: Set<String>,
    val keys: Set<String>,
    val destinations: List<String>,
    val revision: String,
)
