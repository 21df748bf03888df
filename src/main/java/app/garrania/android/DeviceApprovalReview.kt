/*
 * Holds one model approval review read from JSON. The read function refuses any object whose
 * private_message_authority is true and requires a positive review token.
 */
package app.garrania.android

import org.json.JSONObject

data class DeviceApprovalReview(
    val token: Long,
    val model: String,
    val revision: String,
    val runtime: String,
    val sha: String,
    val bytes: Long,
    val stored: Boolean,
    val currentInstallation: Boolean = stored
) {
    companion object {
        /**
         * Missing keys throw JSONException, a zero or negative token fails require, and a true
         * authority flag throws IllegalStateException. currentInstallation is always read
         * explicitly.
         */
        fun read(j: JSONObject) = if (!j.getBoolean("private_message_authority")) {
            val token = j.getLong("review")
            require(token > 0)
            DeviceApprovalReview(
                token, j.getString("model_id"), j.getString("model_revision"),
                j.getString("runtime"), j.getString("model_sha256"),
                j.getLong("model_bytes"), j.getBoolean("stored_checks"),
                j.getBoolean("current_installation")
            )
        } else error("Check failed.")
    }
}
