package app.garrania.android

import java.util.UUID

import org.json.JSONObject

/** One Google creation attempt, identified by a random nonce. */
data class GoogleCreationAttempt(
    val kind: String,
    val fields: JSONObject,
    val deviceZone: String,
    val expected: String?,
    val intent: JSONObject? = null,
    val nonce: String = UUID.randomUUID().toString(),
)
