package app.garrania.android

import android.content.Context
import android.os.Looper
import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.Manifest
import app.garrania.transfer.TransferBundle
import app.garrania.transfer.TransportSecurity
import app.garrania.transfer.WorkspaceBundle

import java.io.File
import java.nio.CharBuffer

import org.json.JSONObject
import org.prirorel.platformverifier.PlatformVerifierStartup

object NativeMailCore {
    init {
        try {
            // Runs once, on first access to any member of this object.
            System.loadLibrary("strips_android_core")
        } catch (error: LinkageError) {
            // A missing or incompatible library becomes a fixed error code instead of a
            // LinkageError.
            throw IllegalStateException("ANDROID-CORE-LOAD")
        }
    }

    /** Parses an EML file through the native core. */
    fun previewEml(content: ByteArray): EmlDocument {
        // Parsing is refused on the main thread with IllegalStateException. Every blocking call in
        // this object applies the same check.
        check(Looper.myLooper() != Looper.getMainLooper())
        val encoded = previewEmlNative(content)
        try {
            val root = JSONObject(String(encoded, Charsets.UTF_8))
            val attachments = root.getJSONArray("attachments")
            return EmlDocument(
                subject = root.getString("subject"),
                from = root.getString("from"),
                to = root.getString("to"),
                cc = root.getString("cc"),
                date = root.getString("date"),
                body = root.getString("body"),
                html = if (root.isNull("html")) null else root.getString("html"),
                attachments = List(attachments.length()) { index ->
                    val attachment = attachments.getJSONObject(index)
                    // The part path is a list of ints that identifies the attachment to
                    // extractEmlAttachment.
                    val path = attachment.getJSONArray("part")
                    EmlAttachment(
                        name = attachment.getString("name"),
                        mediaType = attachment.getString("media_type"),
                        bytes = attachment.getLong("bytes"),
                        part = List(path.length(), path::getInt),
                        inline = attachment.getBoolean("inline"),
                    )
                },
            )
        } finally {
            // Wipes the native JSON bytes even if parsing throws. Strings already built from them
            // are not wiped.
            encoded.fill(0)
        }
    }

    /** Extracts one attachment selected from a previewed EML document. */
    fun extractEmlAttachment(content: ByteArray, part: List<Int>): ByteArray {
        check(Looper.myLooper() != Looper.getMainLooper())
        return extractEmlAttachmentNative(content, part.toIntArray())
    }

    /** Reports whether local AI runtime support is compiled into the native library. */
    fun localAiRuntimeCompiled(): Boolean = localAiRuntimeCompiledNative()

    /** Starts a local-AI job bound to a 32-byte binding. */
    fun beginLocalAiJob(binding: ByteArray): Long {
        // The binding must be exactly 32 bytes. Any other size throws IllegalArgumentException
        // before native code runs.
        require(binding.size == 32)
        return beginLocalAiJobNative(binding)
    }

    /** Checks that a local-AI job is still current for its binding. */
    fun checkLocalAiJob(id: Long, binding: ByteArray) {
        // Job ids are positive. An id of zero or less is rejected before the native check.
        require(id > 0 && binding.size == 32)
        checkLocalAiJobNative(id, binding)
    }

    /** Checks a 32-byte local-AI result against its job and binding. */
    fun checkLocalAiResult(id: Long, binding: ByteArray, result: ByteArray) {
        // Both the binding and the result must be exactly 32 bytes.
        require(id > 0 && binding.size == 32 && result.size == 32)
        checkLocalAiResultNative(id, binding, result)
    }

    /** Cancels one local-AI job. */
    fun cancelLocalAiJob(id: Long): Boolean = cancelLocalAiJobNative(id)

    /** Releases one local-AI job. */
    fun releaseLocalAiJob(id: Long): Boolean = releaseLocalAiJobNative(id)

    /** Prepares native networking and Android's platform certificate verifier for Prirorel. */
    fun initializeNetworking(context: Context) {
        check(Looper.myLooper() != Looper.getMainLooper())
        // Only the application context is passed on, never the caller's own context.
        val application = context.applicationContext
        initializeNetworkNative(application)
        // Runs after native networking is initialized. A false result from the verifier aborts
        // with a fixed error code.
        if (!PlatformVerifierStartup.prepare()) throw IllegalStateException("ANDROID-CORE-CERTIFICATE")
    }

    // Encodes the password as UTF-8, enforces the transfer-password rules and wipes the bytes after use.
    private fun <T> withTransferPassword(password: CharArray, run: (ByteArray) -> T): T {
        check(Looper.myLooper() != Looper.getMainLooper())
        // Counts Unicode code points, not chars, so a character outside the BMP counts once toward
        // the minimum of 12. For example, an emoji is 2 chars, 1 code point and 4 UTF-8 bytes.
        val scalarCount = password.codePointCount(0, password.size)
        // A fresh encoder reports malformed input, so an unpaired surrogate throws here instead of
        // being replaced.
        val encoded = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password))
        val utf8 = try {
            // The 1024 limit is on encoded bytes, not characters. A password made only of
            // whitespace is rejected at any length.
            if (
                scalarCount < 12 || encoded.remaining() > 1024 ||
                password.all(Char::isWhitespace)
            ) {
                throw IllegalStateException("TRANSFER-PASSWORD")
            }
            // Copies exactly the remaining bytes, because the encoder's backing array can be
            // longer than its content.
            ByteArray(encoded.remaining()).also(encoded::get)
        } finally {
            // Wipes the encoder's buffer whether the password was accepted or rejected, since the
            // copied bytes are all that remain in use.
            if (encoded.hasArray()) encoded.array().fill(0)
        }
        return try {
            run(utf8)
        } finally {
            // The UTF-8 copy is wiped after the callback returns or throws. Callbacks must not
            // keep a reference to it.
            utf8.fill(0)
        }
    }

    /** Opens a password-sealed workspace archive. */
    fun openWorkspaceFile(file: ByteArray, password: CharArray): WorkspaceBundle =
        withTransferPassword(password) { utf8 ->
            if (file.size > 8_388_662) throw IllegalStateException("TRANSFER-LIMIT")
            // Runs only for files of at most 8_388_662 bytes. Larger files are rejected before any
            // native work.
            val plaintext = openTransferFileNative(file, utf8)
            try {
                // The decoded plaintext is wiped whether decoding succeeds or fails.
                WorkspaceBundle.decodeAuthenticated(plaintext)
            } finally {
                plaintext.fill(0)
            }
        }

    /** Seals a workspace archive with the chosen sections. */
    fun sealWorkspaceFile(
        bundle: WorkspaceBundle,
        password: CharArray,
        credentials: Boolean,
        templates: Boolean,
        focused: Boolean,
        preferences: Boolean,
    ): ByteArray =
        withTransferPassword(password) { utf8 ->
            val plaintext = bundle.encode(
                credentials,
                templates,
                focused,
                preferences,
            )
            try {
                // Tag 3 is used only for workspace archives. Account archives use 1 and template
                // archives use 2, and the section flags passed here match the ones used to encode
                // the plaintext.
                sealTransferFileNative(
                    3,
                    plaintext,
                    utf8,
                    credentials,
                    templates,
                    focused,
                    preferences,
                )
            } finally {
                plaintext.fill(0)
            }
        }

    /** Seals an account archive. */
    fun sealAccountFile(
        manifest: Manifest,
        password: CharArray,
        credentials: Boolean,
    ): ByteArray =
        withTransferPassword(password) { utf8 ->
            val plaintext = manifest.encode(credentials)
            try {
                // Account archives carry no template, focused or preference sections, so those
                // flags are always false.
                sealTransferFileNative(1, plaintext, utf8, credentials, false, false, false)
            } finally {
                plaintext.fill(0)
            }
        }

    /** Seals templates into an encrypted archive. */
    fun sealTemplateFile(
        bundle: TransferBundle,
        password: CharArray,
        credentials: Boolean,
    ): ByteArray =
        withTransferPassword(password) { utf8 ->
            val plaintext = bundle.encode(credentials, true)
            try {
                // The templates flag is always true here, matching the true passed to encode
                // above.
                sealTransferFileNative(2, plaintext, utf8, credentials, true, false, false)
            } finally {
                plaintext.fill(0)
            }
        }

    /** Opens a session on a directory with a 32-byte key. */
    fun open(directory: File, key: ByteArray): Session {
        check(Looper.myLooper() != Looper.getMainLooper())
        // Throws IllegalStateException, not IllegalArgumentException, when the key is not 32
        // bytes.
        check(key.size == 32)
        // The canonical path resolves relative segments and symlinks, so the same directory always
        // reaches native code as the same bytes.
        val handle = openNative(directory.canonicalPath.toByteArray(), key)
        return Session(handle)
    }

    /** Opens recovery storage. */
    fun openRecovery(keys: MailDatabaseKey): Recovery =
        openRecoveryOwner(keys, settlement = false, missingPrimary = false)

    /** Opens recovery storage in settlement mode. */
    fun openRecoverySettlement(keys: MailDatabaseKey): Recovery =
        openRecoveryOwner(keys, settlement = true, missingPrimary = false)

    /** Opens recovery storage when the primary database is missing. */
    fun openMissingPrimaryRecovery(keys: MailDatabaseKey): Recovery =
        openRecoveryOwner(keys, settlement = false, missingPrimary = true)

    private fun openRecoveryOwner(
        keys: MailDatabaseKey,
        settlement: Boolean,
        missingPrimary: Boolean,
    ): Recovery {
        check(Looper.myLooper() != Looper.getMainLooper())
        val existing = keys.loadExistingForRecovery()
        var handle = 0L
        try {
            handle = when {
                // missingPrimary is checked before settlement, so it wins if both are set. The
                // public entry points never set both.
                missingPrimary -> beginRecoveryMissingPrimaryNative(
                    keys.directory.canonicalPath.toByteArray(),
                    existing.key,
                )
                settlement -> beginRecoverySettlementNative(
                    keys.directory.canonicalPath.toByteArray(),
                    existing.key,
                )
                else -> beginRecoveryNative(
                    keys.directory.canonicalPath.toByteArray(),
                    existing.key,
                )
            }
            // A handle of zero or less means the native open failed. Because handle starts at 0,
            // the catch below closes only a handle that was really opened.
            if (handle <= 0) throw IllegalStateException("ANDROID-CORE-RECOVERY")
            // Runs after the native open succeeds. If the envelope check throws, the catch closes
            // the native handle and wipes the envelope.
            keys.requireExistingRecoveryEnvelope(existing.sealed)
            return Recovery(handle, keys, existing.sealed)
        } catch (error: Throwable) {
            // The sealed envelope is only wiped here; on success the Recovery owns it.
            if (handle > 0) closeRecoveryNative(handle)
            // The sealed envelope is wiped only on failure. On success it is handed to the
            // Recovery unwiped.
            existing.sealed.fill(0)
            throw error
        } finally {
            // The key is wiped on every path, including success, because the returned owner does
            // not receive it.
            existing.key.fill(0)
        }
    }

    /** Opens the recovered workspace for one 32-hex-digit request id. */
    fun openRecoveredWorkspace(keys: MailDatabaseKey, requestId: String): RecoveredWorkspace {
        check(Looper.myLooper() != Looper.getMainLooper())
        // Only lowercase hex is accepted, so uppercase ids are rejected rather than normalized.
        require(requestId.matches(Regex("[a-f0-9]{32}")))
        val existing = keys.loadExistingForRecovery()
        var handle = 0L
        try {
            handle = openRecoveredLocalNative(
                keys.directory.canonicalPath.toByteArray(),
                existing.key,
                requestId.toByteArray(),
            )
            if (handle <= 0) throw IllegalStateException("ANDROID-CORE-RECOVERY")
            keys.requireExistingRecoveryEnvelope(existing.sealed)
            return RecoveredWorkspace(handle, keys, existing.sealed)
        } catch (error: Throwable) {
            // The sealed envelope is only wiped here; on success the workspace owns it.
            if (handle > 0) closeNative(handle)
            // As in openRecoveryOwner, the envelope is wiped only on failure and is owned by the
            // RecoveredWorkspace on success.
            existing.sealed.fill(0)
            throw error
        } finally {
            existing.key.fill(0)
        }
    }

    private fun imapSettings(entry: LocalAccount): JSONObject {
        // Only IMAP connections can be serialized. Any other connection type fails with a fixed
        // input error.
        val connection = entry.config.connection as? Connection.Imap ?: throw IllegalStateException("ANDROID-CORE-INPUT")
        return JSONObject()
            .put("id", entry.id)
            .put("email", entry.config.email)
            .put("username", connection.username)
            .put("imap_host", connection.imap.host)
            .put("imap_port", connection.imap.port)
            .put("imap_security", if (connection.imap.security == TransportSecurity.TLS) "tls" else "start_tls")
            .put("smtp_host", connection.smtp.host)
            .put("smtp_port", connection.smtp.port)
            .put(
                "smtp_security",
                if (connection.smtp.security == TransportSecurity.TLS) "tls" else "start_tls",
            )
    }

    private external fun extractEmlAttachmentNative(
        content: ByteArray,
        part: IntArray,
    ): ByteArray
    private external fun beginLocalAiJobNative(binding: ByteArray): Long
    private external fun checkLocalAiJobNative(id: Long, binding: ByteArray)
    private external fun checkLocalAiResultNative(
        id: Long,
        binding: ByteArray,
        result: ByteArray,
    )
    private external fun cancelLocalAiJobNative(id: Long): Boolean
    private external fun beginRecoveryNative(directory: ByteArray, key: ByteArray): Long
    private external fun beginRecoverySettlementNative(directory: ByteArray, key: ByteArray): Long
    private external fun beginRecoveryMissingPrimaryNative(directory: ByteArray, key: ByteArray): Long
    private external fun closeRecoveryNative(owner: Long)
    private external fun closeNative(handle: Long)
    private external fun beginSenderNative(handle: Long): Long
    private external fun endSenderNative(handle: Long, token: Long)
    private external fun cancelSenderNative(handle: Long, token: Long): Boolean
    private external fun deliverNative(handle: Long, token: Long, request: ByteArray, password: ByteArray): ByteArray
    private external fun fileSentCopyNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun checkSentCopyNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun discoverFoldersNative(handle: Long, token: Long, account: ByteArray, password: ByteArray): ByteArray
    private external fun beginLocalAiEvaluationNative(handle: Long, id: ByteArray): ByteArray
    private external fun cancelLocalAiEvaluationNative(handle: Long, id: Long): Boolean
    private external fun acceptLocalModelCatalogNative(
        handle: Long,
        payload: ByteArray,
        signature: ByteArray,
    ): ByteArray
    private external fun applyLocalModelManagementNative(
        handle: Long,
        token: Long,
        job: Long,
        binding: ByteArray,
    ): ByteArray
    private external fun cancelLocalModelReviewNative(handle: Long, token: Long): Boolean
    private external fun advanceSearchIndexNative(handle: Long, epoch: Long): ByteArray
    private external fun applyStagedTemplatesNative(handle: Long, payload: ByteArray): ByteArray
    private external fun applyStagedWorkspaceNative(handle: Long, payload: ByteArray): ByteArray
    private external fun attachFileNative(handle: Long, metadata: ByteArray, content: ByteArray): ByteArray
    private external fun beginInboxReadNative(handle: Long, account: ByteArray): Long
    private external fun beginNetworkNative(handle: Long): Long
    private external fun caldavCreateCapabilityNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun caldavCreateDispatchNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun calendarDiscoverNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun calendarSyncNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun cancelLocalAiDeviceApprovalReviewNative(handle: Long, token: Long): Boolean
    private external fun cancelNetworkNative(handle: Long, token: Long)
    private external fun controlSearchIndexNative(handle: Long, active: Boolean): Long
    private external fun endNetworkNative(handle: Long, token: Long)
    private external fun executeFlagNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun executeMoveNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun fetchAttachmentNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun fetchMessageNative(
        handle: Long,
        token: Long,
        key: ByteArray,
        password: ByteArray,
        inboxOnly: Boolean,
    ): ByteArray
    private external fun fetchReplyContextNative(handle: Long, token: Long, key: ByteArray, password: ByteArray): ByteArray
    private external fun followUpInboxNative(
        handle: Long,
        token: Long,
        account: ByteArray,
        password: ByteArray,
        recentFlags: Boolean,
        discover: Boolean,
    )
    private external fun forgetLocalAiDeviceApprovalNative(handle: Long, token: Long, job: Long, binding: ByteArray): Boolean
    private external fun generateLocalAiSuggestionNative(
        handle: Long,
        source: ByteArray,
        job: Long,
        binding: ByteArray,
        device: AndroidLocalAiDevice,
    ): ByteArray
    private external fun gmailActionNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray
    private external fun gmailAttachmentsNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray
    private external fun gmailBodyNative(
        handle: Long,
        token: Long,
        payload: ByteArray,
        access: ByteArray,
        inboxScoped: Boolean,
    ): ByteArray
    private external fun gmailFollowUpNative(
        handle: Long,
        token: Long,
        payload: ByteArray,
        access: ByteArray,
        discover: Boolean,
    ): ByteArray
    private external fun gmailLabelsNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray
    private external fun gmailProfileNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray
    private external fun gmailReplyContextNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray
    private external fun gmailSearchNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray
    private external fun gmailSendNative(handle: Long, token: Long, payload: ByteArray, access: ByteArray): ByteArray

}
