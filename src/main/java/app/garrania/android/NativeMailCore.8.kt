package app.garrania.android

import android.content.Context
import android.os.Looper
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.WorkspaceExportSource
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object NativeMailCore {
    /**
     * A session is unusable once close() has run. Every native entry point first checks that the
     * handle is non-zero.
     */
    class Session : AutoCloseable, SearchIndexPort {
        // Native session handle; 0 once closed.
        @Volatile private var handle: Long = 0L

        fun setSentFolder(account: String, folder: String?, expected: String): JSONObject =
            JSONObject(request(JSONObject()
                .put("operation", "set_sent_folder").put("account", account)
                .put("folder", folder ?: JSONObject.NULL).put("expected", expected)))

        fun sentFilings(
            account: String,
            before: Long? = null,
            limit: Int = 100,
        ): JSONArray =
            JSONArray(request(JSONObject()
                .put("operation", "sent_filings").put("account", account)
                .put("before", before ?: JSONObject.NULL).put("limit", limit)))

        fun automaticSentFilingRevision(
            account: String,
            row: Long,
        ): Long? {
            // The row itself is fetched as the single item before row + 1. For example, row 42
            // asks for one filing before 43. addExact throws instead of wrapping when row is
            // Long.MAX_VALUE.
            val item = sentFilings(account, Math.addExact(row, 1), 1).optJSONObject(0) ?: return null
            // Any check that fails yields null, not an exception. retry_after is compared in
            // seconds, so the millisecond clock is divided by 1000.
            if (item.getLong("row") != row ||
                item.getString("state") != "ready" ||
                !item.getBoolean("connection_current") ||
                !item.getBoolean("can_recheck") ||
                !item.isNull("review_reason") ||
                item.getInt("attempts") != 0 ||
                item.getLong("retry_after") > System.currentTimeMillis() / 1000
            ) return null
            return item.getLong("revision")
        }

        fun composeOutboxPage(
            account: String,
            before: Long? = null,
            queuedOnly: Boolean = false,
        ): JSONObject =
            JSONObject(request(JSONObject()
                .put("operation", "compose_outbox_page").put("account", account)
                .put("before", before ?: JSONObject.NULL).put("limit", 100)
                .put("queued_only", queuedOnly)))

        /**
         * This uses the same native operation as composeOutboxPage, filtered by saved_sent_only,
         * with the page size fixed at 100.
         */
        fun composeSavedSentPage(account: String, before: Long?): JSONObject =
            JSONObject(request(JSONObject()
                .put("operation", "compose_outbox_page").put("account", account)
                .put("before", before ?: JSONObject.NULL).put("limit", 100)
                .put("saved_sent_only", true)))

        fun composeOutbox(account: String): JSONArray =
            JSONArray(request(JSONObject()
                .put("operation", "compose_outbox").put("account", account)))

        fun savedSentMessage(account: String, row: Long, requestId: String): JSONObject? {
            val result = request(JSONObject()
                .put("operation", "saved_sent_message").put("account", account)
                .put("row", row).put("request", requestId))
            // The native reply is the literal text "null" when there is no such row. It maps to a
            // Kotlin null rather than a parse error.
            return if (result == "null") null else JSONObject(result)
        }

        fun composeQueueStatus(account: String, row: Long, requestId: String): JSONObject? {
            val result = request(JSONObject()
                .put("operation", "compose_queue_status").put("account", account)
                .put("row", row).put("request", requestId))
            return if (result == "null") null else JSONObject(result)
        }

        fun composeDeliveryWindow(account: String, row: Long, requestId: String): JSONObject? {
            val result = request(JSONObject()
                .put("operation", "compose_delivery_window").put("account", account)
                .put("row", row).put("request", requestId))
            return if (result == "null") null else JSONObject(result)
        }

        fun undoComposeQueue(account: String, row: Long, requestId: String): JSONObject =
            JSONObject(request(JSONObject()
                .put("operation", "undo_compose_queue").put("account", account)
                .put("row", row).put("request", requestId)))

        fun cancelComposeQueue(account: String, row: Long, requestId: String) {
            request(JSONObject()
                .put("operation", "cancel_compose_queue").put("account", account)
                .put("row", row).put("request", requestId))
        }

        fun restoreCancelledCompose(account: String, row: Long, requestId: String): JSONObject =
            JSONObject(request(JSONObject()
                .put("operation", "restore_cancelled_compose").put("account", account)
                .put("row", row).put("request", requestId)))

        fun removeAfterCredentials(account: String) {
            request(JSONObject().put("operation", "remove_after_credentials").put("account", account))
        }
        class PreparedExport internal constructor(
            val token: String,
            val source: WorkspaceExportSource,
        )

        /**
         * The handle is read once, so the closed check and the native call use the same value.
         */
        fun beginInboxRead(account: String): Verification {
            val target = handle
            check(target != 0L) { "ANDROID-CORE-CLOSED" }
            val native = account.toByteArray(Charsets.UTF_8)
            try {
                return Verification(
                    owner = target,
                    token = beginInboxReadNative(target, native),
                    inboxScoped = true,
                )
            } finally {
                // The UTF-8 account bytes are zeroed whether or not the native call throws.
                native.fill(0)
            }
        }

        fun beginVerification(): Verification {
            val target = handle
            check(target != 0L) { "ANDROID-CORE-CLOSED" }
            return Verification(
                owner = target,
                token = beginNetworkNative(target)
            )
        }

        /** Starts listening for a pairing on [bind]. */
        fun listenPairing(
            bind: String,
            scannerSends: Boolean,
            credentialsAllowed: Boolean = true,
            templates: Boolean = false,
            workspace: Boolean = false,
        ): Pairing = startPairing(
            JSONObject()
                .put("operation", "listen")
                .put("bind", bind)
                .put("scanner_sends", scannerSends)
                .put("credentials_allowed", credentialsAllowed)
                .put("templates", templates)
                .put("workspace", workspace)
        )

        /** Connects to the pairing described by [descriptor]. */
        fun connectPairing(
            descriptor: String,
            templates: Boolean = false,
            workspace: Boolean = false,
            compatible: Boolean = false,
        ): Pairing = startPairing(
            JSONObject()
                .put("operation", "connect")
                .put("descriptor", descriptor)
                .put("templates", templates)
                .put("workspace", workspace)
                .put("compatible", compatible)
        )

        private fun startPairing(command: JSONObject): Pairing {
            // Pairing start blocks on native work, so calling it on the main thread throws
            // IllegalStateException.
            check(Looper.myLooper() != Looper.getMainLooper())
            val target = handle
            check(target != 0L) { "ANDROID-CORE-CLOSED" }
            // The command bytes are zeroed in the outer finally, and the reply bytes in the inner
            // one, on every exit path.
            val native = command.toString().toByteArray(Charsets.UTF_8)
            try {
                val result = pairingStartNative(target, native)
                val value = try {
                    val parsed = JSONObject(String(result, Charsets.UTF_8))
                    val token = parsed.getLong("token")
                    // A started pairing with an unusable reply is cancelled natively before failing.
                    try {
                        // A token of zero or below counts as a malformed reply, the same as a
                        // missing field.
                        check(token > 0L) { "PAIRING-FORMAT" }
                        Pairing(
                            owner = target,
                            token = token,
                            descriptor = parsed.takeIf { !it.isNull("descriptor") }?.getString("descriptor"),
                            sendsAccounts = parsed.getBoolean("sends_accounts"),
                            credentialsAllowed = parsed.getBoolean("credentials_allowed"),
                        )
                    } catch (_: Exception) {
                        // Any failure after a token was parsed cancels that pairing natively, so
                        // no native pairing is left without an owner. If "token" itself can't be
                        // read, there is nothing to cancel.
                        pairingCancelNative(target, token)
                        throw IllegalStateException("PAIRING-FORMAT")
                    }
                } finally { result.fill(0) }
                return value
            } finally { native.fill(0) }
        }

        override fun close() {
            check(Looper.myLooper() != Looper.getMainLooper())
            // The handle is cleared before closeNative runs, so a second close() is a no-op. Later
            // calls fail the ANDROID-CORE-CLOSED check.
            val current = handle
            handle = 0L
            if (current != 0L) closeNative(current)
        }
    }

    /**
     * A Verification is tied to the session handle that created it. Its token is replaced on each
     * later Gmail turn.
     */
    class Verification internal constructor(
        private val owner: Long,
        token: Long,
        private val inboxScoped: Boolean = false,
    ) : AutoCloseable {
        private val closed = AtomicBoolean(false)
        private val cancelled = AtomicBoolean(false)
        private val gmailTurnLock = Any()
        private var gmailTurnUsed = false
        private var gmailInFlight = false
        /**
         * Volatile because beginGmailTurn may swap the token from another thread.
         */
        @Volatile private var token = token

        /**
         * Only one Gmail turn may be in flight at a time. The first turn uses the constructor's
         * token. Every later turn asks for a new network token, which inbox-scoped verifications
         * refuse with ANDROID-CORE-INPUT.
         */
        private fun beginGmailTurn(): Long = synchronized(gmailTurnLock) {
            checkCurrent()
            check(!gmailInFlight) { "ANDROID-CORE-BUSY" }
            if (gmailTurnUsed) {
                check(!inboxScoped) { "ANDROID-CORE-INPUT" }
                // Each later turn gets a fresh network token; inbox-scoped reads allow only one turn.
                token = beginNetworkNative(owner)
            }
            gmailTurnUsed = true
            gmailInFlight = true
            token
        }

        /**
         * The in-flight flag is cleared even when endNetworkNative throws, so a failed end doesn't
         * lock out later turns.
         */
        private fun endGmailTurn(turn: Long) {
            try {
                endNetworkNative(owner, turn)
            } finally {
                synchronized(gmailTurnLock) { gmailInFlight = false }
            }
        }

        fun gmailProfile(
            context: Context,
            expected: LocalAccount,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject = gmailRead(context, expected, access, scopes, includeSentFolders = false)

        fun gmailInboxHeaders(
            context: Context,
            expected: LocalAccount,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject = gmailRead(context, expected, access, scopes, includeSentFolders = false, inboxHeaders = true)

        fun followUpGmailInbox(
            context: Context,
            expected: LocalAccount,
            access: CharArray,
            scopes: List<String>,
            policy: AttachmentNetworkPolicy,
        ): JSONObject = gmailRead(
            context = context,
            expected = expected,
            access = access,
            scopes = scopes,
            includeSentFolders = false,
            networkPolicy = policy,
            followUpInbox = true,
        )

        /**
         * When no policy is passed, one is built from the same context.
         */
        fun gmailSync(
            context: Context,
            expected: LocalAccount,
            access: CharArray,
            scopes: List<String>,
            policy: AttachmentNetworkPolicy = AttachmentNetworkPolicy(context),
        ): JSONObject = gmailRead(
            context, expected, access, scopes,
            includeSentFolders = true, networkPolicy = policy,
        )

        fun gmailReplyContext(
            context: Context,
            expected: LocalAccount,
            key: JSONObject,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject = try {
            // The key must name this same account and the gmail provider, or require throws
            // IllegalArgumentException.
            require(key.getString("account") == expected.id && key.getString("provider") == "gmail")
            val messageId = key.getString("message_id")
            // The message id is limited to 1–256 characters from letters, digits, '_' and '-'.
            require(Regex("[a-zA-Z0-9_-]{1,256}").matches(messageId))
            gmailRead(
                context, expected, access, scopes,
                includeSentFolders = false, messageId = messageId, replyContext = true,
            )
        } finally { access.fill('\u0000') }

        fun gmailBody(
            context: Context,
            expected: LocalAccount,
            key: JSONObject,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject = try {
            require(key.getString("account") == expected.id && key.getString("provider") == "gmail")
            val messageId = key.getString("message_id")
            require(Regex("[a-zA-Z0-9_-]{1,256}").matches(messageId))
            gmailRead(context, expected, access, scopes, includeSentFolders = false, messageId = messageId)
        } finally { access.fill('\u0000') }

        fun gmailLabels(
            context: Context,
            expected: LocalAccount,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject = gmailRead(context, expected, access, scopes, includeSentFolders = false, labelsOnly = true)

    }
}
