package app.garrania.android

import android.content.Context
import android.os.Looper
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.Manifest
import app.garrania.transfer.TransferBundle
import app.garrania.transfer.WorkspaceBundle
import java.nio.CharBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets
import org.json.JSONObject

object NativeMailCore {
    private external fun gmailSyncHeadersNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray

    private external fun gmailSyncNative(
        handle: Long,
        token: Long,
        payload: ByteArray,
        access: ByteArray,
        discoverInvitations: Boolean,
    ): ByteArray

    private external fun googleCalendarCreationWorkNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray

    private external fun googleCalendarReadNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray

    private external fun importLocalModelNative(handle: Long, token: Long, job: Long, binding: ByteArray, fd: Int): ByteArray

    private external fun initializeNetworkNative(context: Context)

    private external fun insertReviewedLocalAiReplyNative(handle: Long, payload: ByteArray, cancelled: AtomicBoolean): ByteArray

    private external fun localAiDeviceChecksPresenceNative(handle: Long, id: ByteArray): ByteArray

    private external fun localAiEvaluationStatusNative(handle: Long, id: Long): ByteArray

    private external fun localAiRuntimeCompiledNative(): Boolean

    private external fun localModelChoicesNative(handle: Long): ByteArray

    private external fun openNative(directory: ByteArray, key: ByteArray): Long

    private external fun openRecoveredLocalNative(directory: ByteArray, key: ByteArray, request: ByteArray): Long

    private external fun openTransferFileNative(file: ByteArray, password: ByteArray): ByteArray

    private external fun pairingCancelNative(handle: Long, token: Long)

    private external fun pairingControlNative(handle: Long, token: Long, operation: Int, payload: ByteArray): ByteArray

    private external fun pairingStartNative(handle: Long, payload: ByteArray): ByteArray

    private external fun previewEmlNative(content: ByteArray): ByteArray

    private external fun readAttachmentNative(handle: Long, payload: ByteArray): ByteArray

    private external fun readGmailAttachmentNative(handle: Long, payload: ByteArray): ByteArray

    private external fun readLocalAiDraftTargetNative(handle: Long, payload: ByteArray): ByteArray

    private external fun readLocalAiEditorSourceNative(handle: Long, payload: ByteArray): ByteArray

    private external fun readLocalAiMessageSourceNative(handle: Long, key: ByteArray): ByteArray

    private external fun recoveredMailRequestNative(owner: Long, request: ByteArray): ByteArray

    private external fun recoveryRequestNative(owner: Long, payload: ByteArray): ByteArray

    private external fun releaseLocalAiJobNative(id: Long): Boolean

    private external fun remoteImagesNative(handle: Long, token: Long, payload: ByteArray, allowDownload: Boolean): ByteArray

    private external fun requestNative(handle: Long, payload: ByteArray): ByteArray

    private external fun reviewLocalAiDeviceApprovalNative(handle: Long, id: ByteArray): ByteArray

    private external fun reviewLocalAiEvaluationSampleNative(handle: Long, id: Long, sample: Long, quality: Boolean): ByteArray

    private external fun reviewLocalModelManagementNative(handle: Long, id: ByteArray): ByteArray

    private external fun reviewLocalModelNative(handle: Long, id: ByteArray): ByteArray

    private external fun reviewWorkspaceNative(handle: Long, payload: ByteArray): ByteArray

    private external fun runLocalAiEvaluationNative(
        handle: Long,
        id: Long,
        task: Int,
        job: Long,
        binding: ByteArray,
        device: AndroidLocalAiDevice,
    ): ByteArray

    private external fun saveLocalAiDeviceApprovalNative(
        handle: Long,
        id: Long,
        job: Long,
        binding: ByteArray,
        device: AndroidLocalAiDevice,
    ): Boolean

    private external fun savedLocalModelsNative(handle: Long): ByteArray

    private external fun sealTransferFileNative(
        version: Int,
        payload: ByteArray,
        password: ByteArray,
        credentials: Boolean,
        templates: Boolean,
        focused: Boolean,
        preferences: Boolean,
    ): ByteArray

    private external fun searchProviderNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray

    private external fun syncFolderNative(
        handle: Long,
        token: Long,
        payload: ByteArray,
        password: ByteArray,
        discoverInvitations: Boolean,
    ): ByteArray

    private external fun syncInboxHeadersNative(handle: Long, token: Long, account: ByteArray, password: ByteArray): ByteArray

    private external fun syncInboxNative(
        handle: Long,
        token: Long,
        account: ByteArray,
        password: ByteArray,
        discoverInvitations: Boolean,
    ): ByteArray

    private external fun verifyIncomingNative(handle: Long, token: Long, account: ByteArray, password: ByteArray)

    private external fun verifyOutgoingNative(handle: Long, token: Long, account: ByteArray, password: ByteArray)

    enum class DeliveryState { WAITING, SENT, FAILED, UNCERTAIN }

    class Delivery(
        private val owner: Long,
        private val token: Long,
    ) : AutoCloseable {
        // A delivery handle runs at most one operation.
        private val started = AtomicBoolean(false)
        private val closed = AtomicBoolean(false)

        fun deliver(context: Context, vault: AccountVault, expected: LocalAccount, row: Long, requestId: String): DeliveryState {
            check(Looper.myLooper() != Looper.getMainLooper())
            check(!closed.get() && started.compareAndSet(false, true)) { "ANDROID-CORE-INPUT" }
            check(row > 0L && requestId.isNotEmpty() && requestId.length <= 256) { "ANDROID-CORE-INPUT" }
            return vault.withSendingCredential(expected) { actual, password ->
                val passwordBytes = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password))
                val secret = ByteArray(passwordBytes.remaining()).also { passwordBytes.get(it) }
                try {
                    check(secret.isNotEmpty() && secret.size <= 4096) { "ANDROID-CORE-INPUT" }
                    initializeNetworking(context)
                    val request = JSONObject()
                        .put("config", imapSettings(actual))
                        .put("row", row)
                        .put("request", requestId)
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                    try {
                        val response = deliverNative(owner, token, request, secret)
                        try {
                            when (JSONObject(String(response, Charsets.UTF_8)).getString("state")) {
                                "waiting" -> DeliveryState.WAITING
                                "sent" -> DeliveryState.SENT
                                "failed" -> DeliveryState.FAILED
                                "uncertain" -> DeliveryState.UNCERTAIN
                                else -> error("ANDROID-CORE-INTERNAL")
                            }
                        } finally {
                            response.fill(0)
                        }
                    } finally {
                        request.fill(0)
                    }
                } finally {
                    secret.fill(0)
                    if (passwordBytes.hasArray()) passwordBytes.array().fill(0)
                    password.fill('\u0000')
                }
            }
        }

        fun fileSentCopy(context: Context, vault: AccountVault, expected: LocalAccount, row: Long, revision: Long): String {
            check(Looper.myLooper() != Looper.getMainLooper())
            check(!closed.get() && started.compareAndSet(false, true)) { "ANDROID-CORE-INPUT" }
            return vault.withSendingCredential(expected) { actual, password ->
                val passwordBytes = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password))
                val secret = ByteArray(passwordBytes.remaining()).also { passwordBytes.get(it) }
                try {
                    check(secret.isNotEmpty() && secret.size <= 4096)
                    initializeNetworking(context)
                    val request = JSONObject()
                        .put("config", imapSettings(actual))
                        .put("row", row)
                        .put("revision", revision)
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                    try {
                        val response = fileSentCopyNative(owner, token, request, secret)
                        try {
                            JSONObject(String(response, Charsets.UTF_8)).getString("outcome")
                        } finally {
                            response.fill(0)
                        }
                    } finally {
                        request.fill(0)
                    }
                } finally {
                    secret.fill(0)
                    if (passwordBytes.hasArray()) passwordBytes.array().fill(0)
                    password.fill('\u0000')
                }
            }
        }

        fun cancel(): Boolean = cancelSenderNative(owner, token)

        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            runCatching { endSenderNative(owner, token) }.onFailure {
                if (it !is IllegalStateException || it.message != "ANDROID-CORE-CLOSED") throw it
            }
        }
    }

    class Pairing(
        private val owner: Long,
        private val token: Long,
        val descriptor: String,
        val sendsAccounts: Boolean,
        val credentialsAllowed: Boolean,
    ) : AutoCloseable {
        private val closed = AtomicBoolean(false)

        private fun control(operation: Int, payload: ByteArray = ByteArray(0)): ByteArray {
            try {
                check(Looper.myLooper() != Looper.getMainLooper())
                check(!closed.get()) { "PAIRING-CLOSED" }
                return pairingControlNative(owner, token, operation, payload)
            } finally {
                payload.fill(0)
            }
        }

        fun snapshot(): PairingStatus {
            val response = control(0)
            return try {
                JSONObject(String(response, Charsets.UTF_8)).let {
                    PairingStatus(
                        it.getString("phase"),
                        if (it.isNull("comparison_code")) null else it.getString("comparison_code"),
                        it.getBoolean("payload_admitted"),
                        if (it.isNull("error")) null else it.getString("error"),
                        it.getBoolean("templates_supported"),
                        it.getBoolean("workspace_supported"),
                    )
                }
            } finally {
                response.fill(0)
            }
        }

        fun confirm(code: String) = control(1, code.toByteArray(Charsets.UTF_8)).fill(0)
        fun send(manifest: Manifest, includeCredentials: Boolean) {
            check(Looper.myLooper() != Looper.getMainLooper())
            control(if (includeCredentials) 3 else 2, manifest.encode(includeCredentials)).fill(0)
        }
        fun sendBundle(bundle: TransferBundle, includeCredentials: Boolean, includeTemplates: Boolean) {
            check(Looper.myLooper() != Looper.getMainLooper())
            check(includeTemplates) { "TRANSFER-CONSENT" }
            control(if (includeCredentials) 6 else 5, bundle.encode(includeCredentials, includeTemplates)).fill(0)
        }

        fun sendWorkspace(bundle: WorkspaceBundle, credentials: Boolean, templates: Boolean, focused: Boolean, preferences: Boolean) {
            check(Looper.myLooper() != Looper.getMainLooper())
            val encoded = bundle.encode(credentials, templates, focused, preferences)
            try {
                val prefix = """{"bundle":""".toByteArray(Charsets.US_ASCII)
                val suffix = ""","templates":${templates},"focused":${focused},"preferences":${preferences}}""".toByteArray(Charsets.US_ASCII)
                check(encoded.size <= 8 * 1024 * 1024 - prefix.size - suffix.size) { "TRANSFER-LIMIT" }
                val wrapped = ByteArray(prefix.size + encoded.size + suffix.size)
                prefix.copyInto(wrapped)
                encoded.copyInto(wrapped, prefix.size)
                suffix.copyInto(wrapped, prefix.size + encoded.size)
                control(if (credentials) 9 else 8, wrapped).fill(0)
            } finally {
                encoded.fill(0)
            }
        }

        fun takeReceivedWorkspace(): WorkspaceBundle? = control(10).let { bytes ->
            try {
                if (bytes.contentEquals(ByteArray(0))) null else WorkspaceBundle.decodeAuthenticated(bytes)
            } finally {
                bytes.fill(0)
            }
        }

        fun takeReceivedBundle(): TransferBundle? = control(7).let { bytes ->
            try {
                if (bytes.contentEquals(ByteArray(0))) null else TransferBundle.decodeAuthenticated(bytes)
            } finally {
                bytes.fill(0)
            }
        }

        fun takeReceived(): Manifest? = control(4).let { bytes ->
            try {
                if (bytes.contentEquals(ByteArray(0))) null else Manifest.decodeAuthenticated(bytes)
            } finally {
                bytes.fill(0)
            }
        }

        override fun close() {
            if (closed.compareAndSet(false, true)) pairingCancelNative(owner, token)
        }
    }

}
