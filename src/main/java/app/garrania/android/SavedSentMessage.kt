/*
 * Pairs an account with the JSON content of a sent message.
 */
package app.garrania.android

import org.json.JSONObject

class SavedSentMessage(
    val account: String,
    val content: JSONObject,
)
