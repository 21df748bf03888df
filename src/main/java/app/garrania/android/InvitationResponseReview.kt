/*
 * Holds a reply awaiting review; handle reads the required "review" long from native at
 * construction.
 */
package app.garrania.android

import org.json.JSONObject

class InvitationResponseReview(
    val key: String,
    val event: Int,
    val choice: String,
    val request: String,
    val native: JSONObject,
) {
    val handle = native.getLong("review")
    var attempted = false
}
