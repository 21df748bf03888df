/*
 * Summarizes saved local models together with counts of unused files and bytes, read from JSON;
 * the defaults give an empty summary.
 */
package app.garrania.android

import org.json.JSONObject

data class SavedLocalModels(
    val models: List<SavedLocalModel> = emptyList(),
    val unusedFiles: Int = 0,
    val unusedBytes: Long = 0,
    val limited: Boolean = false,
) {
    companion object {
        fun read(j: JSONObject): SavedLocalModels {
            val array = j.getJSONArray("models")
            // Entries are read in array order, and one malformed entry makes the whole read throw.
            val models = (0 until array.length()).map { SavedLocalModel.read(array.getJSONObject(it)) }
            return SavedLocalModels(
                models,
                j.getInt("unused_files"),
                j.getLong("unused_bytes"),
                j.getBoolean("scan_limited"),
            )
        }
    }
}
