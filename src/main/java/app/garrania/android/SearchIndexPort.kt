/*
 * Lets SearchIndexRunner switch indexing on or off, advance it by epoch, and discard an epoch's
 * work.
 */
package app.garrania.android

import org.json.JSONObject

interface SearchIndexPort {
    fun searchIndexActive(active: Boolean): Long

    fun advanceSearchIndex(epoch: Long): JSONObject

    fun discardSearchIndex(epoch: Long) = Unit
}
