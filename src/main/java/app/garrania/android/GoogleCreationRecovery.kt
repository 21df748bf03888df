/*
 * Decides, from a status snapshot read back after a creation attempt, whether that attempt's write
 * took effect. Each attempt kind compares the snapshot's form draft, form revision or pending
 * approval against what the attempt sent and the revision it expected. The result is COMMITTED,
 * NOT_COMMITTED or CONFLICT, and same supplies the structural JSON comparison.
 */
package app.garrania.android

import org.json.JSONArray
import org.json.JSONObject

object GoogleCreationRecovery {
    enum class Result { COMMITTED, NOT_COMMITTED, CONFLICT }

    fun readback(
        attempt: GoogleCreationAttempt,
        status: JSONObject
    ): Result {
        val form = status.optJSONObject("form")
        val approval = status.optJSONObject("approval")
        return when (attempt.kind) {
            "save" -> {
                // A save counts as committed only when the draft payload's fields deep-match and
                // its deviceZone equals the attempt's.
                val draft = form?.optJSONObject("draft")?.optJSONObject("payload")
                when {
                    draft != null &&
                        same(draft.optJSONObject("fields"), attempt.fields) &&
                        draft.optString("deviceZone") == attempt.deviceZone -> Result.COMMITTED
                    // An unchanged revision means the save did not land; because && binds tighter
                    // than ||, the second clause reads as no form and no expected revision.
                    form?.optString("revision") == attempt.expected
                        || form == null && attempt.expected == null -> Result.NOT_COMMITTED
                    else -> Result.CONFLICT
                }
            }
            "discard" -> when {
                // A discard landed once the form is gone.
                form == null -> Result.COMMITTED
                form.optString("revision") == attempt.expected -> Result.NOT_COMMITTED
                else -> Result.CONFLICT
            }
            "approve" -> when {
                // A matching approval request is committed, while any other existing approval is a
                // conflict even if the revision still matches.
                approval != null && same(approval.optJSONObject("request"), attempt.intent) ->
                    Result.COMMITTED
                approval != null -> Result.CONFLICT
                form?.optString("revision") == attempt.expected -> Result.NOT_COMMITTED
                else -> Result.CONFLICT
            }
            else -> Result.CONFLICT
        }
    }

    /**
     * Null and JSONObject.NULL count as equal, objects must have exactly the same key sets, and
     * arrays compare element by element in order.
     */
    fun same(first: Any?, second: Any?): Boolean {
        if (first == null || first == JSONObject.NULL) {
            return second == null || second == JSONObject.NULL
        }
        if (second == null || second == JSONObject.NULL) return false
        return when {
            first is JSONObject && second is JSONObject -> {
                val firstKeys = first.keys().asSequence().toSet()
                val secondKeys = second.keys().asSequence().toSet()
                firstKeys == secondKeys && firstKeys.all { key ->
                    same(first.opt(key), second.opt(key))
                }
            }
            first is JSONArray && second is JSONArray ->
                first.length() == second.length() && (0 until first.length()).all { index ->
                    same(first.opt(index), second.opt(index))
                }
            // Numbers are compared by their text, so Integer 1 and Long 1 match while 1 and 1.0 do
            // not ("1" against "1.0").
            first is Number && second is Number -> first.toString() == second.toString()
            else -> first == second
        }
    }
}
