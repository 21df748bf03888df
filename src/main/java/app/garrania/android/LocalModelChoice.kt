/*
 * An immutable catalog entry describing one local model, built from a JSON object by read.
 */
package app.garrania.android

import org.json.JSONObject

data class LocalModelChoice(
    val id: String,
    val name: String,
    val revision: String,
    val bytes: Long,
    val sha256: String,
    val ram: Long,
    val license: String,
    val licenseUrl: String,
    val source: String,
    val compatible: Boolean,
    val installed: Boolean,
) {
    companion object {
        /**
         * Several JSON keys differ from the property names, for example estimated_ram_bytes fills
         * ram and source_host fills source. Every key is required, since each getString, getLong
         * or getBoolean throws JSONException when its key is missing.
         */
        fun read(j: JSONObject) =
            LocalModelChoice(
                id = j.getString("id"),
                name = j.getString("name"),
                revision = j.getString("revision"),
                bytes = j.getLong("bytes"),
                sha256 = j.getString("sha256"),
                ram = j.getLong("estimated_ram_bytes"),
                license = j.getString("license"),
                licenseUrl = j.getString("license_url"),
                source = j.getString("source_host"),
                compatible = j.getBoolean("compatible"),
                installed = j.getBoolean("installed"),
            )
    }
}
