/*
 * Declares one immutable value type whose generated equality, hashing and copy cover all sixteen
 * constructor properties.
 */
package app.garrania.android

import org.json.JSONObject

/**
 * Omitting requireExplicitSave forces target and base to be passed by name, since they follow it
 * without defaults.
 */
data class GoogleUpdateBuffer(
    val id: String,
    val account: String,
    val calendar: JSONObject,
    val fields: JSONObject,
    val expected: String?,
    val dirty: Boolean,
    val attempt: GoogleUpdateAttempt?,
    val conflict: Boolean,
    val owner: String,
    val requireExplicitSave: Boolean = false,
    val target: String,
    val base: JSONObject?,
    val failedRebase: Boolean = false,
    val canonicalConflict: JSONObject? = null,
    val deleteIntent: Boolean = false,
    val recurrenceId: String? = null
)
