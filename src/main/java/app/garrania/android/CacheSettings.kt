/*
 * Wraps one account's cache policy and usage JSON and validates it on construction, throwing
 * IllegalStateException when a check fails.
 */
package app.garrania.android

import app.garrania.transfer.LocalAccount

import org.json.JSONObject

class CacheSettings(
    val entry: LocalAccount,
    val value: JSONObject
) {
    val quota = value.getJSONObject("policy").getLong("quota")
    val usage = value.getJSONObject("usage")

    /**
     * The account id must match, the policy quota must equal the usage quota, and all byte counts
     * must be non-negative.
     */
    init {
        // Quota must lie between 1 MiB and 100 GiB.
        check(
            value.getString("account") == entry.id &&
                1_048_576L <= quota &&
                quota <= 107_374_182_400L &&
                usage.getLong("quota") == quota
        )
        val bytes = usage.getLong("bytes")
        check(bytes >= 0)
        // Each category total may not exceed the overall byte count; a missing key makes getLong
        // throw JSONException.
        listOf("protected_bytes", "attachment_bytes", "image_bytes").forEach { field ->
            check(usage.getLong(field) in 0..bytes)
        }
        check(value.getLong("removed_previews") >= 0)
    }
}
