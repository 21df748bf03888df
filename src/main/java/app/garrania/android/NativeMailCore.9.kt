package app.garrania.android

import android.content.Context
import android.os.Looper
import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount
import org.json.JSONArray
import org.json.JSONObject

// The nested Verification class holds the Gmail and Google Calendar request paths, which check
// their inputs, wipe the secret characters and bytes they touch, and hand work to the native layer.
object NativeMailCore {

    class Verification(
        private val owner: Long,
        @Volatile private var token: Long
    ) : AutoCloseable {

        fun gmailAttachments(
            context: Context,
            expected: LocalAccount,
            key: JSONObject,
            inventory: GmailInventory,
            part: String?,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject {
            return try {
                require(key.getString("account") == expected.id && key.getString("provider") == "gmail")
                val messageId = key.getString("message_id")
                require(messageId.matches(Regex("[a-zA-Z0-9_-]{1,256}")))
                // A null or empty part skips the pattern. Otherwise it must be dot-separated
                // digits such as "1.2.3", within 256 characters.
                require(part == null || part.length <= 256 && (
                    part.isEmpty() || part.matches(Regex("[0-9]+(\\.[0-9]+)*"))
                ))
                gmailRead(context, expected, access, scopes, false, messageId, inventory, part)
            } finally {
                // Access is wiped on every exit, including a failed require, so the caller must
                // not reuse the array.
                access.fill('\u0000')
            }
        }

        fun gmailAction(
            context: Context,
            expected: LocalAccount,
            request: String,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject {
            return try {
                require(request.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")))
                gmailRead(context, expected, access, scopes, false, null, null, null, request)
            } finally {
                access.fill('\u0000')
            }
        }

        fun gmailSend(
            context: Context,
            expected: LocalAccount,
            row: Long,
            request: String,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject {
            return try {
                // The row must be positive and the request shaped like a UUID, in either letter
                // case.
                require(row > 0 && request.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")))
                gmailRead(
                    context, expected, access, scopes, false, null, null, null, null, null, row to request
                )
            } finally {
                access.fill('\u0000')
            }
        }

        fun gmailSearch(
            context: Context,
            expected: LocalAccount,
            query: String,
            read: String,
            after: Long?,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject {
            return try {
                // Both limits apply: at most 2048 UTF-16 units and 512 code points. For example,
                // 512 emoji take 1024 units and pass. Control characters are refused.
                require(query.isNotBlank() && query.length <= 2048 && query.codePointCount(0, query.length) <= 512 &&
                    query.none(Char::isISOControl) && read in setOf("all", "read", "unread") &&
                    (after == null || after > 0))
                gmailRead(
                    context, expected, access, scopes, false, null, null, null, null,
                    JSONObject()
                        .put("query", query)
                        .put(
                            "seen",
                            when (read) {
                                "read" -> true
                                "unread" -> false
                                else -> JSONObject.NULL
                            }
                        )
                        .put("after", after ?: JSONObject.NULL)
                )
            } finally {
                access.fill('\u0000')
            }
        }

        fun googleCalendarRead(
            context: Context,
            expected: LocalAccount,
            read: JSONObject,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject {
            // This kind is only built by googleCalendarOwnedWrite under its lease, so callers
            // cannot request it here. Access is wiped first because this exit skips the bound
            // method's finally.
            if (read.optString("kind") == "upgrade_owned_write") {
                access.fill('\u0000')
                error("GOOGLE-GRANT-PURPOSE")
            }
            return googleCalendarReadBound(context, expected, read, access, scopes)
        }

        fun googleCalendarCreationWork(
            context: Context,
            expected: LocalAccount,
            work: JSONObject,
            lease: GoogleMailAccess,
        ): JSONObject {
            // Identity, not equality: the lease must have been issued for this exact account
            // object, and a different instance with the same contents is rejected.
            if (lease.account !== expected) error("GOOGLE-GRANT-STALE")
            // Reconcile work needs only the calendar read purpose; anything else needs the
            // owned-write purpose.
            val purpose = if (work.getBoolean("reconcile"))
                GoogleAccessPurpose.CALENDAR_READ
            else GoogleAccessPurpose.CALENDAR_OWNED_WRITE
            require(work.getJSONObject("selector").getString("account") == expected.id)
            return lease.useCalendarOwner(purpose, ::cancel) { access, scopes ->
                googleCalendarCreationWorkBound(context, expected, work, access, scopes)
            }
        }

        private fun googleCalendarCreationWorkBound(
            context: Context,
            expected: LocalAccount,
            work: JSONObject,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject {
            return try {
                // These calls are refused on the main looper thread.
                check(Looper.myLooper() != Looper.getMainLooper())
                // checkCurrent runs again after initializeNetworking and after the native call, so
                // a change during either step stops the work before its result is used.
                checkCurrent()
                initializeNetworking(context)
                checkCurrent()
                val transport = expected.config.connection
                // Same access rule as googleCalendarReadBound, but scopes are not bounded here.
                require(transport is Connection.Gmail && access.size in 1..8192 && access.none {
                    it < '!' || it.code >= 0x7f
                })
                // Round-tripping through a string gives a copy, so the added email and scopes
                // never appear in the caller's work object.
                val payload = JSONObject(work.toString())
                    .put("email", expected.config.email)
                    .put("scopes", JSONArray(scopes))
                val encodedAccess = Charsets.UTF_8.encode(java.nio.CharBuffer.wrap(access))
                val accessBytes = ByteArray(encodedAccess.remaining())
                var requestBytes: ByteArray? = null
                var responseBytes: ByteArray? = null
                try {
                    encodedAccess.get(accessBytes)
                    requestBytes = payload.toString().toByteArray(Charsets.UTF_8)
                    responseBytes = googleCalendarCreationWorkNative(
                        owner, token, requestBytes, accessBytes,
                    )
                    val response = JSONObject(String(responseBytes, Charsets.UTF_8))
                    checkCurrent()
                    // A response naming any other account is refused even if the native call
                    // succeeded.
                    check(response.getString("account") == expected.id)
                    response
                } finally {
                    responseBytes?.fill(0)
                    requestBytes?.fill(0)
                    accessBytes.fill(0)
                    // The encoded buffer's backing array can be larger than its remaining bytes,
                    // so the whole array is wiped, not just the part copied into accessBytes.
                    if (encodedAccess.hasArray()) encodedAccess.array().fill(0)
                }
            } finally {
                access.fill('\u0000')
            }
        }

        fun googleCalendarOwnedWrite(
            context: Context,
            expected: LocalAccount,
            pending: JSONObject,
            lease: GoogleMailAccess,
        ): JSONObject {
            // Identity check, as in googleCalendarCreationWork.
            if (lease.account !== expected) error("GOOGLE-GRANT-STALE")
            require(pending.getString("account") == expected.id)
            return lease.useOwnedCalendarWrite(
                ::cancel
            ) { access, scopes ->
                googleCalendarReadBound(
                    context, expected, JSONObject()
                        .put("kind", "upgrade_owned_write")
                        .put("generation", pending.getLong("generation")),
                    access, scopes
                )
            }
        }

        private fun googleCalendarReadBound(
            context: Context,
            expected: LocalAccount,
            read: JSONObject,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject {
            return try {
                check(Looper.myLooper() != Looper.getMainLooper())
                checkCurrent()
                val transport = expected.config.connection
                require(transport is Connection.Gmail)
                // Access must be 1 to 8192 printable ASCII characters with no space, so UTF-8
                // gives one byte per character; for example, 40 characters become 40 bytes.
                require(access.size in 1..8192 && access.none { it < '!' || it.code >= 0x7f })
                // Between 1 and 32 scopes, each 1 to 512 characters long.
                require(scopes.size in 1..32 && scopes.all { it.length in 1..512 })
                initializeNetworking(context)
                checkCurrent()
                val encodedAccess = Charsets.UTF_8.encode(java.nio.CharBuffer.wrap(access))
                val accessBytes = ByteArray(encodedAccess.remaining())
                var requestBytes: ByteArray? = null
                var responseBytes: ByteArray? = null
                try {
                    encodedAccess.get(accessBytes)
                    requestBytes = JSONObject()
                        .put("account", expected.id)
                        .put("email", expected.config.email)
                        .put("scopes", JSONArray(scopes))
                        .put("read", read)
                        .toString().toByteArray(Charsets.UTF_8)
                    responseBytes = googleCalendarReadNative(owner, token, requestBytes, accessBytes)
                    val response = JSONObject(String(responseBytes, Charsets.UTF_8))
                    checkCurrent()
                    check(response.getString("account") == expected.id)
                    response
                } finally {
                    responseBytes?.fill(0)
                    requestBytes?.fill(0)
                    accessBytes.fill(0)
                    // As above, the whole backing array of the encoded buffer is zeroed, including
                    // any spare capacity.
                    if (encodedAccess.hasArray()) encodedAccess.array().fill(0)
                }
            } finally {
                access.fill('\u0000')
            }
        }

    }
}
