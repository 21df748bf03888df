/*
 * Reads to, cc and reply-to address lists from a saved JSON object's recipient_headers, dropping
 * blank addresses.
 */
package app.garrania.android

import org.json.JSONObject

data class ReaderRecipients(
    val to: List<String>,
    val cc: List<String>,
    val replyTo: List<String>
) {
    companion object {
        fun read(saved: JSONObject): ReaderRecipients? {
            // A missing recipient_headers object gives null, while a missing single field only
            // gives an empty list.
            val headers = saved.optJSONObject("recipient_headers")
                ?: return null
            return ReaderRecipients(
                headers.values("to"),
                headers.values("cc"),
                headers.values("reply_to")
            )
        }

        private fun JSONObject.values(field: String): List<String> {
            val array = optJSONArray(field) ?: return emptyList()
            // Addresses keep their saved order.
            return List(array.length()) { position -> array.getString(position) }
                .filter { address -> address.isNotBlank() }
        }
    }
}
