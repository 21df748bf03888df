/*
 * Immutable holder for a request id, a revision and the JSON payload sent with them.
 */
package app.garrania.android

import org.json.JSONObject

class DraftHandoff(val request: String, val revision: String, val payload: JSONObject)
