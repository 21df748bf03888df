/*
 * Reads a reply's context with an access token; cancel may come from another thread mid-read.
 */
package app.garrania.android

import app.garrania.transfer.LocalAccount

import org.json.JSONObject

interface NotificationReplyContextRead : AutoCloseable {
    fun read(entry: LocalAccount, key: JSONObject, access: CharArray, scopes: List<String>): JSONObject

    fun cancel()
}
