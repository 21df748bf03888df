package app.garrania.android

import android.content.Context
import android.os.Looper
import app.garrania.transfer.LocalAccount
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets
import org.json.JSONObject

object NativeMailCore {
    // Runs searches, syncs, fetches and follow-ups against the native core and wipes the
    // request and response buffers after each call.
    class Verification internal constructor(
        private val owner: Long,
        @Volatile private var token: Long,
        private val gmailTurnLock: Any,
        private val closed: AtomicBoolean,
        private val cancelled: AtomicBoolean,
    ) : AutoCloseable {
        fun syncInboxHeaders(
            context: Context,
            account: String,
            password: CharArray,
        ): Boolean = withSecret(context, account, password) { id, secret ->
            val response = syncInboxHeadersNative(owner, token, id, secret)
            try {
                val result = JSONObject(String(response, Charsets.UTF_8))
                // The core must echo the requested account; a mismatch throws
                // IllegalStateException, and the finally below still wipes the response.
                check(result.getString("account") == account)
                result.getBoolean("deferred_recent_flags")
            } finally {
                response.fill(0)
            }
        }

        // Runs with invitation discovery while the network lease is held; when the lease is
        // refused with "ATTACHMENT-WIFI" it runs without discovery instead.
        private fun <T> withInvitationDiscovery(policy: AttachmentNetworkPolicy, run: (Boolean) -> T): T {
            val lease = try {
                // The lease callback cancels this verification's network work, so losing the lease
                // stops calls still running under it.
                policy.open { cancel() }
            } catch (error: IllegalStateException) {
                // Only the "ATTACHMENT-WIFI" refusal falls back to running without discovery; any
                // other refusal propagates to the caller.
                if (error.message != "ATTACHMENT-WIFI") throw error
                return run(false)
            }
            // use closes the lease even when run throws.
            return lease.use { run(true) }
        }

        fun followUpInbox(
            context: Context,
            account: String,
            password: CharArray,
            recentFlags: Boolean,
            policy: AttachmentNetworkPolicy,
        ) = withSecret(context, account, password) { id, secret ->
            withInvitationDiscovery(policy) { discover ->
                followUpInboxNative(owner, token, id, secret, recentFlags, discover)
            }
        }

        fun syncInbox(
            context: Context,
            account: String,
            password: CharArray,
            policy: AttachmentNetworkPolicy = AttachmentNetworkPolicy(context),
        ): JSONObject = withSecret(context, account, password) { id, secret ->
            withInvitationDiscovery(policy) { discover ->
                val response = syncInboxNative(owner, token, id, secret, discover)
                try {
                    JSONObject(String(response, Charsets.UTF_8))
                } finally {
                    response.fill(0)
                }
            }
        }

        fun syncFolder(
            context: Context,
            account: String,
            folder: String,
            password: CharArray,
            policy: AttachmentNetworkPolicy = AttachmentNetworkPolicy(context),
        ): JSONObject = withSecret(context, account, password) { _, secret ->
            withInvitationDiscovery(policy) { discover ->
                val request = JSONObject().put("account", account).put("folder", folder)
                    .toString().toByteArray(Charsets.UTF_8)
                // The request buffer is wiped even when the native call throws; the inner finally
                // wipes the response first.
                try {
                    val response = syncFolderNative(owner, token, request, secret, discover)
                    try {
                        JSONObject(String(response, Charsets.UTF_8))
                    } finally {
                        response.fill(0)
                    }
                } finally {
                    request.fill(0)
                }
            }
        }

        /**
         * A null seen or after is sent as JSON null. This call takes no network lease and passes
         * no discovery flag.
         */
        fun searchProvider(
            context: Context,
            account: String,
            folder: String,
            query: String,
            seen: Boolean?,
            after: Long?,
            password: CharArray,
        ): JSONObject = withSecret(context, account, password) { _, secret ->
            val request = JSONObject().put("account", account).put("folder", folder)
                .put("query", query).put("seen", seen ?: JSONObject.NULL)
                .put("after", after ?: JSONObject.NULL).toString()
                .toByteArray(Charsets.UTF_8)
            try {
                val response = searchProviderNative(owner, token, request, secret)
                try {
                    JSONObject(String(response, Charsets.UTF_8))
                } finally {
                    response.fill(0)
                }
            } finally {
                request.fill(0)
            }
        }

        fun remoteImages(
            context: Context,
            key: JSONObject,
            html: String,
            policy: AttachmentNetworkPolicy = AttachmentNetworkPolicy(context),
        ): JSONObject {
            // Throws when called on the main thread.
            check(Looper.myLooper() != Looper.getMainLooper())
            checkCurrent()
            initializeNetworking(context)
            // Checked again after initializeNetworking returns, so the request is built only if
            // the check still passes after that call.
            checkCurrent()
            val request = JSONObject().put("key", key).put("expected_html", html)
                .toString().toByteArray(Charsets.UTF_8)
            try {
                val response = withInvitationDiscovery(policy) { discover ->
                    remoteImagesNative(owner, token, request, discover)
                }
                try {
                    // The account in the returned key must match the requested one; the response
                    // is wiped whether this check passes or throws.
                    return JSONObject(String(response, Charsets.UTF_8)).also {
                        checkCurrent()
                        check(it.getJSONObject("key").getString("account") == key.getString("account"))
                    }
                } finally {
                    response.fill(0)
                }
            } finally {
                request.fill(0)
            }
        }

        /**
         * Throws with ANDROID-CORE-INPUT when the key's account is not the expected account,
         * before any request is built.
         */
        fun fetchReplyContext(
            context: Context,
            expected: LocalAccount,
            key: JSONObject,
            password: CharArray,
        ): JSONObject = withSecret(context, expected.id, password) { _, secret ->
            check(key.getString("account") == expected.id) { "ANDROID-CORE-INPUT" }
            val request = JSONObject()
                .put("config", imapSettings(expected))
                .put("key", key)
                .toString()
                .toByteArray(Charsets.UTF_8)

            try {
                val response = fetchReplyContextNative(owner, token, request, secret)
                try {
                    JSONObject(String(response, Charsets.UTF_8))
                } finally {
                    response.fill(0)
                }
            } finally {
                request.fill(0)
            }
        }

        /**
         * The secret is looked up by the account named in the key, so the key must hold an account
         * string.
         */
        fun fetchMessage(
            context: Context,
            key: JSONObject,
            password: CharArray,
            inboxOnly: Boolean = false,
        ): JSONObject = withSecret(context, key.getString("account"), password) { _, secret ->
            val request = key.toString().toByteArray(Charsets.UTF_8)

            try {
                val response = fetchMessageNative(owner, token, request, secret, inboxOnly)
                try {
                    JSONObject(String(response, Charsets.UTF_8))
                } finally {
                    response.fill(0)
                }
            } finally {
                request.fill(0)
            }
        }

        /**
         * The flag is set before taking gmailTurnLock, so it is visible even while another call
         * holds the lock.
         */
        fun cancel() {
            cancelled.set(true)
            synchronized(gmailTurnLock) { cancelNetworkNative(owner, token) }
        }

        /**
         * Marks the verification closed, then ends network work under the same lock cancel uses,
         * so these two native calls never overlap.
         */
        override fun close() {
            closed.set(true)
            synchronized(gmailTurnLock) { endNetworkNative(owner, token) }
        }
    }
}
