package app.garrania.android

import org.json.JSONObject

/** In-memory selection and draft fields for a Google creation. */
data class GoogleCreationBuffer(
    val id: String,
    val account: String,
    val calendar: JSONObject,
    val fields: JSONObject,
    val expected: String?,
    val dirty: Boolean,
    val attempt: GoogleCreationAttempt?,
    val conflict: Boolean,
    val owner: String,
    val requireExplicitSave: Boolean = false,
)
