package app.garrania.android

import android.content.Context
import android.os.Looper
import app.garrania.transfer.LocalAccount
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONArray
import org.json.JSONObject

object NativeMailCore {
    /**
     * Holds the owner and token passed to every native call. The token is volatile so each call
     * reads the latest value written by any thread.
     */
    class Verification internal constructor(
        private val owner: Long,
        @Volatile private var token: Long,
    ) : AutoCloseable {
        fun verify(context: Context, account: String, password: CharArray) {
            withSecret(context, account, password) { id, secret ->
                verifyIncomingNative(owner, token, id, secret)
            }
            // Runs only after the native call returns, so the check covers whatever changed while
            // the call was blocked.
            checkCurrent()
        }

        fun verifyOutgoing(context: Context, account: String, password: CharArray) {
            withSecret(context, account, password) { id, secret ->
                verifyOutgoingNative(owner, token, id, secret)
            }
            checkCurrent()
        }

        fun discoverFolders(context: Context, vault: AccountVault, expected: LocalAccount): JSONObject {
            // The id handed to withSecret comes from the vault's account, not from `expected`.
            return vault.withSendingCredential(expected) { account, password ->
                withSecret(context, account.id, password) { _, secret ->
                    val payload = imapSettings(account)
                        .toString().toByteArray(Charsets.UTF_8)

                    // The outer finally zeroes the request bytes even if the native call throws.
                    try {
                        val response = discoverFoldersNative(owner, token, payload, secret)
                        // The inner finally zeroes the reply bytes even if JSON parsing throws.
                        // The JSONObject is built from a String decoded from those bytes, so
                        // clearing them afterwards leaves the result intact.
                        try {
                            JSONObject(response.toString(Charsets.UTF_8))
                        } finally {
                            response.fill(0)
                        }
                    } finally {
                        payload.fill(0)
                    }
                }
            }
        }


        fun executeMove(
            context: Context,
            vault: AccountVault,
            expected: LocalAccount,
            requestId: String,
            verifyOnly: Boolean,
        ): JSONObject {
            return vault.withSendingCredential(expected) { account, password ->
                withSecret(context, account.id, password) { _, secret ->
                    val payload = JSONObject().put("config", imapSettings(account)).put("request", requestId).put("verify_only", verifyOnly).toString().toByteArray(Charsets.UTF_8)

                    try {
                        val response = executeMoveNative(owner, token, payload, secret)
                        try {
                            JSONObject(response.toString(Charsets.UTF_8))
                        } finally {
                            response.fill(0)
                        }
                    } finally {
                        payload.fill(0)
                    }
                }
            }
        }

        fun fetchAttachment(
            context: Context,
            vault: AccountVault,
            expected: LocalAccount,
            key: JSONObject,
            section: JSONArray,
        ): JSONObject = vault.withSendingCredential(expected) { account, password ->
            withSecret(context, account.id, password) { _, secret ->
                val payload = JSONObject().put("config", imapSettings(account)).put("key", key).put("section", section).toString().toByteArray(Charsets.UTF_8)

                try {
                    val response = fetchAttachmentNative(owner, token, payload, secret)
                    try {
                        JSONObject(response.toString(Charsets.UTF_8))
                    } finally {
                        response.fill(0)
                    }
                } finally {
                    payload.fill(0)
                }
            }
        }

        fun executeFlag(
            context: Context,
            vault: AccountVault,
            expected: LocalAccount,
            requestId: String,
            verifyOnly: Boolean,
            ): JSONObject {
            return vault.withSendingCredential(expected) { account, password ->
                withSecret(context, account.id, password) { _, secret ->
                    val payload = JSONObject().put("config", imapSettings(account)).put("request", requestId).put("verify_only", verifyOnly).toString().toByteArray(Charsets.UTF_8)

                    try {
                        val response = executeFlagNative(owner, token, payload, secret)
                        try {
                            JSONObject(response.toString(Charsets.UTF_8))
                        } finally {
                            response.fill(0)
                        }
                    } finally {
                        payload.fill(0)
                    }
                }
            }
        }

        /**
         * Returns only the "outcome" field. getString throws a JSONException if the reply lacks
         * it.
         */
        fun checkSentCopy(context: Context, vault: AccountVault, expected: LocalAccount, row: Long, revision: Long): String = vault.withSendingCredential(expected) { account, password ->
            withSecret(context, account.id, password) { _, secret ->
                val payload = JSONObject().put("config", imapSettings(account)).put("row", row).put("revision", revision).toString().toByteArray(Charsets.UTF_8)

                try {
                    val response = checkSentCopyNative(owner, token, payload, secret)
                    try {
                        JSONObject(String(response, Charsets.UTF_8)).getString("outcome")
                    } finally {
                        response.fill(0)
                    }
                } finally {
                    payload.fill(0)
                }
            }
        }

        /**
         * Lists the checked exceptions so Java callers must handle them. Kotlin does not enforce
         * this.
         */
        @Throws(
            IOException::class,
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class,
            UnrecoverableKeyException::class,
            CertificateException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class,
        )
        fun discoverCalendar(
            context: Context,
            vault: CalendarCredentialVault,
            key: CalendarCredentialKey,
        ): JSONObject = vault.withPassword(key) { password ->
            // Network calls must not run on the main thread.
            check(Looper.myLooper() != Looper.getMainLooper())
            // Checked before initializeNetworking and again after it, because initialization can
            // take long enough for the state to change in between.
            checkCurrent()
            initializeNetworking(context)
            checkCurrent()
            // The password is not written into this JSON. It goes to the native call as a separate
            // argument.
            val payload = JSONObject()
                .put("account_id", key.account)
                .put("endpoint", key.endpoint)
                .put("username", key.username)
                .put("generation", key.generation)
                .toString()
                .toByteArray(Charsets.UTF_8)

            try {
                // The same finally pattern as the mail calls: the reply is zeroed before the
                // payload, and each is cleared on both success and failure.
                val response = calendarDiscoverNative(
                    owner,
                    token,
                    payload,
                    password,
                )
                try {
                    JSONObject(response.toString(Charsets.UTF_8))
                } finally {
                    response.fill(0)
                }
            } finally {
                payload.fill(0)
            }
        }

        @Throws(
            IOException::class,
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            NoSuchProviderException::class,
            UnrecoverableKeyException::class,
            CertificateException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class,
        )
        fun sendStagedCaldavCreate(
            context: Context,
            vault: CalendarCredentialVault,
            key: CalendarCredentialKey,
            calendar: JSONObject,
            collection: String,
            receipt: Long,
            id: String,
            heldRevision: String,
        ): JSONObject = vault.withPassword(key) { password ->
            // Network calls must not run on the main thread.
            check(Looper.myLooper() != Looper.getMainLooper())
            checkCurrent()
            initializeNetworking(context)
            checkCurrent()
            // Unlike discoverCalendar, the connection fields are nested under "connection" here
            // rather than placed at the top level.
            val payload = JSONObject()
                .put("connection", JSONObject()
                    .put("account_id", key.account)
                    .put("endpoint", key.endpoint)
                    .put("username", key.username)
                    .put("generation", key.generation))
                .put("calendar", calendar)
                .put("collection", collection)
                .put("receipt", receipt)
                .put("id", id)
                .put("held_revision", heldRevision)
                .toString()
                .toByteArray(Charsets.UTF_8)

            try {
                val response = caldavCreateDispatchNative(
                    owner,
                    token,
                    payload,
                    password,
                )
                try {
                    JSONObject(response.toString(Charsets.UTF_8))
                } finally {
                    response.fill(0)
                }
            } finally {
                payload.fill(0)
            }
        }
    }

}
