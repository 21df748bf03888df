/*
 * Declares the calendar operations the app relies on, passing selectors, calendar entries, date
 * windows and results as JSON objects. Implementations must supply every member except the two
 * owned-write methods, which have default bodies.
 */
package app.garrania.android

import app.garrania.transfer.LocalAccount
import org.json.JSONException
import org.json.JSONObject

interface GoogleCalendarBackend {
    @Throws(JSONException::class)
    fun accounts(): JSONObject
    @Throws(JSONException::class)
    fun catalog(selector: JSONObject): JSONObject
    fun remove(selector: JSONObject)
    @Throws(JSONException::class)
    fun begin(account: String, email: String): JSONObject
    @Throws(JSONException::class)
    fun read(
        operation: NativeMailCore.Verification,
        entry: LocalAccount,
        read: JSONObject,
        access: CharArray,
        scopes: List<String>
    ): JSONObject
    @Throws(JSONException::class)
    fun view(selector: JSONObject, calendar: JSONObject, window: JSONObject, after: JSONObject?): JSONObject
    /**
     * These default bodies throw IllegalStateException with GOOGLE-CREATION-UNAVAILABLE, so a
     * backend that does not override both methods cannot write owned events.
     */
    @Throws(JSONException::class)
    fun beginOwnedWrite(selector: JSONObject): JSONObject {
        throw IllegalStateException("GOOGLE-CREATION-UNAVAILABLE")
    }
    @Throws(JSONException::class)
    fun ownedWriteStatus(selector: JSONObject): JSONObject {
        throw IllegalStateException("GOOGLE-CREATION-UNAVAILABLE")
    }
    fun discard(selector: JSONObject)
}
