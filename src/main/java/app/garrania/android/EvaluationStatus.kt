/*
 * Turns a JSON evaluation status into EvaluationStatus, or throws when the four run counters, the
 * pending flag and the completion flag disagree.
 */
package app.garrania.android

import org.json.JSONObject

data class EvaluationStatus(
    val id: Long,
    val model: String,
    val sha: String,
    val bytes: Long,
    val runs: List<Int>,
    val pending: Boolean,
    val complete: Boolean,
) {
    companion object {
        fun read(j: JSONObject): EvaluationStatus {
            check(!j.getBoolean("private_message_authority"))
            val array = j.getJSONArray("runs")
            require(array.length() == 4)
            // Exactly four counters are accepted, each from 0 to 3.
            val runs = List(4) { array.getInt(it) }.also {
                require(it.all { value -> value in 0..3 })
            }
            val pending = j.getBoolean("pending_review")
            val complete = j.getBoolean("measurements_complete")
            // A pending review is allowed only while at least one counter is still below 3.
            require(!pending || runs.any { it != 3 })
            // Complete must match the counters exactly: [3,3,3,2] needs false, and [3,3,3,3] with
            // nothing pending needs true.
            require(complete == (runs == listOf(3, 3, 3, 3) && !pending))
            return EvaluationStatus(
                id = j.getLong("evaluation").also { require(it > 0) },
                model = j.getString("model_id"),
                sha = j.getString("model_sha256"),
                bytes = j.getLong("model_bytes"),
                runs = runs,
                pending = pending,
                complete = complete,
            )
        }
    }
}
