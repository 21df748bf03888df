/*
 * Describes one update attempt: its kind, fields, device zone and expected values.
 */
package app.garrania.android

import java.util.UUID

import org.json.JSONObject

data class GoogleUpdateAttempt(
    val kind: String,
    val fields: JSONObject,
    val deviceZone: String,
    val expected: String?,
    val intent: JSONObject? = null,
    val nonce: String = UUID.randomUUID().toString(),
    val expectedBase: JSONObject? = null
)
