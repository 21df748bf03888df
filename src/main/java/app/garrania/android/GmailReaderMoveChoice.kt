/*
 * Builds the label options for moving one Gmail message. from() parses the available labels and
 * the label ids already on the message, then picks a default source label. destinations then lists
 * the labels that exclude the chosen source. selecting() returns a new choice with another source,
 * so each pick recomputes destinations.
 */
package app.garrania.android

import app.garrania.transfer.LocalAccount
import org.json.JSONObject

/** Gmail label choices for moving a message of one account. */
class GmailReaderMoveChoice(
    val entry: LocalAccount,
    val snapshot: JSONObject,
    val revision: String,
    val labels: List<GmailMoveLabel>,
    val sources: List<GmailMoveLabel>,
    val source: GmailMoveLabel?
) {
    val destinations: List<GmailMoveLabel>
        get() {
            val chosenSource = source ?: return emptyList()
            // A null id marks the "Keep current labels" entry: every label already on the message
            // is excluded, so the move only adds labels it lacks.
            if (chosenSource.id == null) {
                val currentLabels = snapshot.getJSONArray("labels").let { array ->
                    (0 until array.length()).map { array.getString(it) }.toSet()
                }
                return labels.filterNot { it.id in currentLabels }
            }
            return labels.filterNot { it.id == chosenSource.id }
        }

    fun selecting(value: GmailMoveLabel) = GmailReaderMoveChoice(entry, snapshot, revision, labels, sources, value)

    companion object {
        fun from(
            entry: LocalAccount,
            snapshot: JSONObject,
            value: JSONObject,
            contextLabel: String?
        ): GmailReaderMoveChoice {
            val allLabels = value.getJSONArray("labels").let { labels ->
                (0 until labels.length()).map { labels.getJSONObject(it) }.map {
                    GmailMoveLabel(it.getString("id"), it.getString("name"))
                }
            }
            val activeIds = snapshot.getJSONArray("labels").let { labels ->
                (0 until labels.length()).map { labels.getString(it) }.toSet()
            }
            val sources = allLabels.filter { it.id in activeIds }
            val keepCurrent = GmailMoveLabel(null, "Keep current labels")
            // Default order: contextLabel if it is on the message, else INBOX, else the only
            // source. keepCurrent is used only when no source matches; otherwise the default is
            // null and destinations stays empty until selecting(). Example: sources [INBOX, Work]
            // with a null contextLabel gives INBOX.
            val selected = sources.firstOrNull { it.id == contextLabel }
                ?: sources.firstOrNull { it.id == "INBOX" }
                ?: sources.singleOrNull()
                ?: keepCurrent.takeIf { sources.isEmpty() }
            return GmailReaderMoveChoice(
                entry,
                snapshot,
                value.getString("revision"),
                allLabels,
                sources + keepCurrent,
                selected
            )
        }
    }
}
