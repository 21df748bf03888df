package app.garrania.android

import org.json.JSONArray

/** Names one CalDAV credential generation; the vault keeps one encrypted password per key. */
data class CalendarCredentialKey(
    val account: String,
    val generation: Long,
    val endpoint: String,
    val username: String,
) {
    /** AES-GCM associated data for the vault entry: all four fields, so a file cannot be moved to another key. */
    fun aad(): ByteArray =
        JSONArray().put(account).put(generation).put(endpoint).put(username).toString().toByteArray(Charsets.UTF_8)
}
