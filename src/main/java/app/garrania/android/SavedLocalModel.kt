/*
 * Describes one saved local model file read from JSON; read throws JSONException if any key is
 * missing or has the wrong type.
 */
package app.garrania.android

import org.json.JSONObject

data class SavedLocalModel(
    val id: String,
    val revision: String,
    val runtime: String,
    val bytes: Long,
    val sha256: String,
    val fileState: String,
) {
    companion object {
        fun read(j: JSONObject) = SavedLocalModel(
            j.getString("id"),
            j.getString("revision"),
            j.getString("runtime"),
            j.getLong("bytes"),
            j.getString("sha256"),
            j.getString("file_state"),
        )
    }
}
