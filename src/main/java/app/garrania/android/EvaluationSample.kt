/*
 * Turns one JSON record into an immutable EvaluationSample, or throws when a field is missing, out
 * of range or malformed. A record whose private_message_authority is true is refused first,
 * through check. Both text fields then pass through readText.
 */
package app.garrania.android

import org.json.JSONObject

data class EvaluationSample(
    val series: Long,
    val review: Long,
    val task: LocalAiTask,
    val text: String,
    val source: String,
    val elapsed: Long,
    val peak: Long,
    val energy: Long,
    val remaining: Long,
    val modelSha: String,
    val runtimeSha: String,
    val editorSource: Boolean = false,
) {
    companion object {
        fun read(j: JSONObject): EvaluationSample {
            check(!j.getBoolean("private_message_authority"))
            val task = j.getInt("task")
            // Task codes are one-based, so code 3 selects LocalAiTask.entries[2].
            require(task in 1..4)
            return EvaluationSample(
                series = j.getLong("evaluation"),
                review = j.getLong("review"),
                task = LocalAiTask.entries[task - 1],
                text = readText(j, "text", 12_000),
                source = readText(j, "source_text", 64 * 1024),
                elapsed = j.getLong("elapsed_ms"),
                peak = j.getLong("peak_rss_bytes"),
                energy = j.getLong("energy_used_micro_wh"),
                remaining = j.getLong("remaining_energy_micro_wh"),
                modelSha = j.getString("model_sha256"),
                runtimeSha = j.getString("runtime_sha256"),
                editorSource = j.optString("source_kind", "message")
                    .also { require(it == "message" || it == "editor") } == "editor",
            )
        }

        private fun readText(
            json: JSONObject,
            key: String,
            maximumBytes: Int,
        ): String {
            val value = json.getString(key)
            // Blank text is rejected. The limit counts UTF-8 bytes, not characters, so 4,000
            // three-byte characters already fill 12,000. No control character other than newline,
            // carriage return or tab may appear.
            require(
                value.isNotBlank() &&
                    value.toByteArray(Charsets.UTF_8).size <= maximumBytes &&
                    value.all { it.code >= 0x20 || it == '\n' || it == '\r' || it == '\t' },
            )
            return value
        }
    }
}
