/*
 * Holds the move choices for selected Gmail rows, one optional choice per row. Instances are never
 * changed: selecting and keepingAll return new ones, and destinations stays empty until every row
 * that has a choice has a source picked.
 */
package app.garrania.android

import app.garrania.transfer.LocalAccount

class GmailBulkMoveChoice(
    val entry: LocalAccount,
    val selection: Set<String>,
    val revision: String,
    val labels: List<GmailMoveLabel>,
    val items: List<GmailBulkMoveItem>
) {
    val keys: Set<String> get() = items.map { it.row.key }.toSet()
    /**
     * Returns false when no item has a choice; items without a choice are ignored.
     */
    val sourcesReady: Boolean get() = items.any { it.choice != null } &&
        items.filter { it.choice != null }.all { it.choice!!.source != null }
    /**
     * Keeps the order of labels and includes a label if any item's choice offers it.
     */
    val destinations: List<GmailMoveLabel>
        get() = if (!sourcesReady) emptyList()
            else labels.filter { label ->
                items.any { it.choice?.destinations?.any { choice -> choice.id == label.id } == true }
            }

    fun actionLabel(item: GmailBulkMoveItem, destination: GmailMoveLabel): String {
        val source = item.choice?.source ?: return "Label change to ${destination.name}"
        return if (source.id == null) "Add label ${destination.name}"
        else "Move from ${source.name} to ${destination.name}"
    }

    fun selecting(item: GmailBulkMoveItem, source: GmailMoveLabel): GmailBulkMoveChoice =
        GmailBulkMoveChoice(entry, selection, revision, labels, items.map {
            // Matches by identity, so only the passed instance changes; !! throws if that item has
            // no choice.
            if (it === item) GmailBulkMoveItem(it.row, it.choice!!.selecting(source)) else it
        })

    /** Leave every item's labels unchanged by selecting the one source whose id is null. */
    fun keepingAll(): GmailBulkMoveChoice = GmailBulkMoveChoice(entry, selection, revision, labels, items.map { item ->
        val keep = item.choice?.let { choice ->
            val inbox = choice.sources.single { it.id == null }
            // single throws unless exactly one source has a null id.
            choice.selecting(inbox)
        }
        GmailBulkMoveItem(item.row, keep)
    })
}
