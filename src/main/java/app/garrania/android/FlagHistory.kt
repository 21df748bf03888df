package app.garrania.android

import org.json.JSONObject

/**
 * Plain holder like MoveHistory; rows stay as raw JSON objects, and next may be null.
 */
class FlagHistory(
    val account: String,
    val pendingOnly: Boolean,
    val rows: List<JSONObject>,
    val next: JSONObject?,
)
