/*
 * Bundles an account string, a list of JSON rows and an optional next value.
 */
package app.garrania.android

import org.json.JSONObject

/**
 * Each JSONObject row can still be mutated after construction, though the properties cannot be
 * reassigned.
 */
class SenderRules(
    val account: String,
    val rows: List<JSONObject>,
    val next: String?,
)
