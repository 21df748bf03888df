package app.garrania.android

import android.content.Context
import android.os.Looper
import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount
import java.nio.CharBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

// Verification runs Gmail and calendar requests through the native layer, checks the replies
// against the expected account, and wipes secret buffers afterwards.
internal object NativeMailCore {

    class Verification internal constructor(
        private val owner: Long,
        private val inboxScoped: Boolean
    ) : AutoCloseable {
        @Volatile private var token = 0L
        private val closed = AtomicBoolean(false)
        private val cancelled = AtomicBoolean(false)

        private fun gmailRead(
            context: Context,
            expected: LocalAccount,
            access: CharArray,
            scopes: List<String>,
            sync: Boolean,
            message: String?,
            inventory: GmailInventory?,
            part: String?,
            actionRequest: String?,
            search: JSONObject?,
            send: Pair<Long, String>?,
            labels: Boolean,
            discoveryPolicy: AttachmentNetworkPolicy?,
            replyContext: Boolean,
            inboxHeaders: Boolean,
            inboxFollowUp: Boolean
        ): JSONObject =
            try {
                // Native requests block on the network, so every entry point refuses the main
                // thread and throws IllegalStateException there.
                check(Looper.myLooper() != Looper.getMainLooper())
                // Cancellation or close is checked again after each slow step, so a cancelled
                // verification stops before the next native call.
                checkCurrent()
                require(expected.config.connection is Connection.Gmail)
                // The token must be 1 to 8192 characters of printable ASCII with no spaces, since
                // 0x21..0x7e leaves out space and control characters.
                require(access.size in 1..8192 && access.all { it in '\u0021'..'\u007e' })
                require(scopes.size in 1..32 && scopes.all { it.length in 1..512 })
                initializeNetworking(context)
                checkCurrent()
                // The encoded buffer's backing array can be larger than its remaining bytes, so
                // that array is zeroed as well as the copy.
                val material = Charsets.UTF_8.encode(CharBuffer.wrap(access))
                val secret = ByteArray(material.remaining())
                try {
                    material.get(secret)
                    val session =
                        JSONObject()
                            .put("account", expected.id)
                            .put("email", expected.config.email)
                            .put("scopes", JSONArray(scopes))
                    if (message != null) session.put("message_id", message)
                    if (inventory != null) {
                        session.put("thread_id", inventory.thread).put("history_id", inventory.history)
                        // A part id is sent only together with an inventory, never on its own.
                        if (part != null) session.put("part_id", part)
                    }
                    if (actionRequest != null) session.put("request", actionRequest)
                    if (send != null) session.put("row", send.first).put("request", send.second)
                    if (search != null)
                        session
                            .put("query", search.getString("query"))
                            .put("seen", search.get("seen"))
                            .put("after", search.get("after"))
                    val invocation = session.toString().toByteArray(Charsets.UTF_8)
                    try {
                        val turn = beginGmailTurn()
                        try {
                            checkCurrent()
                            // The first matching flag picks the native call.
                            val encoded =
                                when {
                                    inboxHeaders -> gmailSyncHeadersNative(owner, turn, invocation, secret)
                                    // A follow-up needs a caller-supplied policy; if it is null,
                                    // requireNotNull throws IllegalArgumentException instead of
                                    // using the default built from context.
                                    inboxFollowUp -> withInvitationDiscovery(requireNotNull(discoveryPolicy)) { discover ->
                                        gmailFollowUpNative(owner, turn, invocation, secret, discover)
                                    }
                                    replyContext -> gmailReplyContextNative(owner, turn, invocation, secret)
                                    labels -> gmailLabelsNative(owner, turn, invocation, secret)
                                    send != null -> gmailSendNative(owner, turn, invocation, secret)
                                    search != null -> gmailSearchNative(owner, turn, invocation, secret)
                                    actionRequest != null -> gmailActionNative(owner, turn, invocation, secret)
                                    inventory != null -> gmailAttachmentsNative(owner, turn, invocation, secret)
                                    message != null -> gmailBodyNative(owner, turn, invocation, secret, inboxScoped)
                                    !sync -> gmailProfileNative(owner, turn, invocation, secret)
                                    else ->
                                        withInvitationDiscovery(discoveryPolicy ?: AttachmentNetworkPolicy(context)) { discover ->
                                            gmailSyncNative(owner, turn, invocation, secret, discover)
                                        }
                                }
                            try {
                                val body = JSONObject(encoded.toString(Charsets.UTF_8))
                                // A reply that arrives after cancellation is thrown away rather
                                // than returned.
                                checkCurrent()
                                // The account id must match exactly, but the email is compared
                                // ignoring case.
                                check(body.getString("account") == expected.id && body.getString("email").equals(expected.config.email, true))
                                if (message != null) check(body.getString("message_id") == message)
                                if (send != null) {
                                    // A send receipt must echo the same account, the provider
                                    // "gmail", and the row id and request that were sent. Any
                                    // mismatch fails with IllegalStateException.
                                    val receipt = body.getJSONObject("record")
                                    val row = receipt.getJSONObject("entry")
                                    check(
                                        receipt.getString("account") == expected.id &&
                                            receipt.getString("provider") == "gmail" &&
                                            row.getLong("id") == send.first &&
                                            row.getString("request") == send.second
                                    )
                                }
                                if (actionRequest != null) {
                                    val accepted = body.getJSONObject("intent")
                                    check(accepted.getString("account") == expected.id && accepted.getString("request") == actionRequest)
                                }
                                body
                            } finally {
                                // The buffers are wiped in reverse order of creation, so each is
                                // cleared even when a later step throws.
                                encoded.fill(0)
                            }
                        } finally {
                            endGmailTurn(turn)
                        }
                    } finally {
                        invocation.fill(0)
                    }
                } finally {
                    secret.fill(0)
                    if (material.hasArray()) material.array().fill(0)
                }
            } finally {
                // The caller's token array is always cleared, even when validation fails, so it
                // cannot be reused after this call.
                access.fill('\u0000')
            }

        fun checkCurrent() {
            if (cancelled.get() || closed.get()) {
                // Every cancelled or closed path fails with this one message, so callers can tell
                // it apart from other failures.
                throw IllegalStateException("ANDROID-CORE-CANCELLED")
            }
        }

        private fun <T> withSecret(
            context: Context,
            account: String,
            password: CharArray,
            run: (ByteArray, ByteArray) -> T
        ): T {
            try {
                check(Looper.myLooper() != Looper.getMainLooper())
                checkCurrent()
                // Unlike Charset.encode, a fresh encoder reports malformed input such as a lone
                // surrogate instead of replacing it, so such a password throws.
                val buffer = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password))
                val remaining = buffer.remaining()
                val bytes = ByteArray(remaining)
                try {
                    buffer.get(bytes)
                    // The limit counts UTF-8 bytes, not characters. For example, 2000 copies of
                    // "é" come to 4000 bytes and pass, but 2100 come to 4200 and fail. The check
                    // runs after the copy, so the bytes are still wiped on failure.
                    check(remaining != 0 && remaining <= 4096)
                    initializeNetworking(context)
                    checkCurrent()
                    val encoded = account.toByteArray(Charsets.UTF_8)
                    return try {
                        run(encoded, bytes)
                    } finally {
                        encoded.fill(0)
                    }
                } finally {
                    bytes.fill(0)
                    if (buffer.hasArray()) buffer.array().fill(0)
                    // The password is also cleared here, before the encoded account is released to
                    // the caller's result.
                    password.fill('\u0000')
                }
            } finally {
                // This covers failures that happen before the buffer exists, such as the thread
                // check or an encoding error.
                password.fill('\u0000')
            }
        }

        fun syncCalendar(
            context: Context,
            vault: CalendarCredentialVault,
            key: CalendarCredentialKey,
            calendar: JSONObject
        ): JSONObject =
            vault.withPassword(key) { password ->
                check(Looper.myLooper() != Looper.getMainLooper())
                checkCurrent()
                initializeNetworking(context)
                checkCurrent()
                val connectionKey =
                    JSONObject()
                        .put("account_id", key.account)
                        .put("endpoint", key.endpoint)
                        .put("username", key.username)
                        .put("generation", key.generation)
                // The payload holds the endpoint and username, so it is wiped once the native call
                // returns.
                val payload = JSONObject().put("connection", connectionKey).put("calendar", calendar).toString().toByteArray(Charsets.UTF_8)
                try {
                    val encoded = calendarSyncNative(owner, token, payload, password)
                    try {
                        JSONObject(encoded.toString(Charsets.UTF_8))
                    } finally {
                        encoded.fill(0)
                    }
                } finally {
                    payload.fill(0)
                }
            }

        fun checkCaldavCreateCapability(
            context: Context,
            vault: CalendarCredentialVault,
            key: CalendarCredentialKey,
            calendar: JSONObject,
            collection: String
        ): JSONObject =
            vault.withPassword(key) { password ->
                check(Looper.myLooper() != Looper.getMainLooper())
                checkCurrent()
                initializeNetworking(context)
                checkCurrent()
                val connectionKey =
                    JSONObject()
                        .put("account_id", key.account)
                        .put("endpoint", key.endpoint)
                        .put("username", key.username)
                        .put("generation", key.generation)
                // This is the same connection key as syncCalendar, plus the target collection.
                val payload =
                    JSONObject()
                        .put("connection", connectionKey)
                        .put("calendar", calendar)
                        .put("collection", collection)
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                try {
                    val encoded = caldavCreateCapabilityNative(owner, token, payload, password)
                    try {
                        JSONObject(encoded.toString(Charsets.UTF_8))
                    } finally {
                        encoded.fill(0)
                    }
                } finally {
                    payload.fill(0)
                }
            }
    }
}
