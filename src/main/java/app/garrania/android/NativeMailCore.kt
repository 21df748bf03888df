/*
 * Connects the app's Kotlin code to a native mail core loaded from the strips_android_core
 * library. Each public method checks its inputs, builds a request (usually JSON as UTF-8 bytes),
 * calls one of the private external functions and decodes the JSON or raw reply. NativeMailCore
 * opens the long-lived native handles: Session for local mail, drafts, calendars, templates and
 * local model setup, and Recovery and RecoveredWorkspace for recovery storage. Session then hands
 * out Delivery, Verification and Pairing objects, which pair its raw handle with a per-operation
 * token. Many calls refuse to run on the main looper thread. Request, response, password and key
 * buffers are zero-filled in finally blocks once they have been consumed.
 */
package app.garrania.android

import android.content.Context
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import app.garrania.transfer.AppPreferences
import app.garrania.transfer.Connection
import app.garrania.transfer.LocalAccount
import app.garrania.transfer.Manifest
import app.garrania.transfer.StagedTemplatePayload
import app.garrania.transfer.StagedWorkspacePayload
import app.garrania.transfer.TemplateExportSource
import app.garrania.transfer.TransferBundle
import app.garrania.transfer.TransportSecurity
import app.garrania.transfer.WorkspaceBundle
import app.garrania.transfer.WorkspaceExportBundle
import app.garrania.transfer.WorkspaceExportSource

import java.io.File
import java.io.IOException
import java.nio.CharBuffer
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import org.prirorel.platformverifier.PlatformVerifierStartup

/**
 * Because this is a Kotlin object, the init block and the library load run once, under the JVM's
 * class initialization, on the first access to any member. Every wrapper below reaches the native
 * library through the private external declarations in this object.
 */
object NativeMailCore {
    init {
        try {
            // If the library cannot be linked, the LinkageError is replaced by
            // IllegalStateException("ANDROID-CORE-LOAD") without the original as its cause.
            // Because this throw happens during object initialization, the first caller sees it
            // wrapped in ExceptionInInitializerError, and later accesses fail as well.
            System.loadLibrary("strips_android_core")
        } catch (error: LinkageError) {
            throw IllegalStateException("ANDROID-CORE-LOAD")
        }
    }

    /** Parses an EML file through the native core. */
    fun previewEml(content: ByteArray): EmlDocument {
        // check throws IllegalStateException when this runs on the main looper thread. The native
        // parse covers the whole message, so callers must use a worker thread.
        check(Looper.myLooper() != Looper.getMainLooper())
        // The native parser returns UTF-8 JSON describing the message. Every field read below uses
        // getString, getLong or getBoolean, so a missing key throws JSONException and fails the
        // whole preview rather than producing a partial document.
        val encoded = previewEmlNative(content)
        try {
            // The reply bytes are decoded to a String here, and the JSON tree built from it is
            // what feeds EmlDocument. Only the byte array is wiped afterwards.
            val root = JSONObject(String(encoded, Charsets.UTF_8))
            // A missing attachments key throws. A message without attachments must therefore come
            // back with an empty array, which yields an empty list.
            val attachments = root.getJSONArray("attachments")
            // An html value of JSON null maps to Kotlin null. Every other header field is required
            // and copied through unchanged.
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
                    // part is a JSON array of integers that becomes EmlAttachment.part. That same
                    // list is what extractEmlAttachment later takes back to pick this attachment
                    // out of the original content.
                    val path = attachment.getJSONArray("part")
                    // List(path.length(), path::getInt) copies the integers in order. For example,
                    // [1, 2] becomes listOf(1, 2). A non-integer entry throws JSONException.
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
            // Runs whether parsing succeeds or fails, so the raw reply never outlives this call.
            encoded.fill(0)
        }
    }

    /** Extracts one attachment selected from a previewed EML document. */
    fun extractEmlAttachment(content: ByteArray, part: List<Int>): ByteArray {
        // The content must be the same bytes that were previewed. The part list must be one
        // returned in an EmlAttachment, because the native side resolves the selector against this
        // content.
        check(Looper.myLooper() != Looper.getMainLooper())
        // The List<Int> is flattened to an IntArray for JNI. The extracted attachment bytes are
        // returned as they are, and the caller owns them.
        return extractEmlAttachmentNative(content, part.toIntArray())
    }

    /** Reports whether local AI runtime support is compiled into the native library. */
    fun localAiRuntimeCompiled(): Boolean = localAiRuntimeCompiledNative()

    /** Starts a local-AI job bound to a 32-byte binding. */
    fun beginLocalAiJob(binding: ByteArray): Long {
        // require throws IllegalArgumentException unless the binding is exactly 32 bytes. The
        // returned id is what checkLocalAiJob, checkLocalAiResult, cancelLocalAiJob and
        // releaseLocalAiJob take afterwards.
        require(binding.size == 32)
        // The id comes from the native side. The check functions below reject ids of zero or less
        // before reaching native code.
        return beginLocalAiJobNative(binding)
    }

    /** Checks that a local-AI job is still current for its binding. */
    fun checkLocalAiJob(id: Long, binding: ByteArray) {
        // Both rules are checked together, so an id of 0 with a valid binding still fails with
        // IllegalArgumentException. Verification failures from the native call surface as
        // exceptions, because the function returns nothing.
        require(id > 0 && binding.size == 32)
        checkLocalAiJobNative(id, binding)
    }

    /** Checks a 32-byte local-AI result against its job and binding. */
    fun checkLocalAiResult(id: Long, binding: ByteArray, result: ByteArray) {
        // The result is held to the same 32-byte size as the binding. A 31-byte result is rejected
        // here, before native code sees it.
        require(id > 0 && binding.size == 32 && result.size == 32)
        checkLocalAiResultNative(id, binding, result)
    }

    /** Cancels one local-AI job. */
    fun cancelLocalAiJob(id: Long): Boolean = cancelLocalAiJobNative(id)

    /** Releases one local-AI job. */
    fun releaseLocalAiJob(id: Long): Boolean = releaseLocalAiJobNative(id)

    /** Prepares native networking and Android's platform certificate verifier for Prirorel. */
    fun initializeNetworking(context: Context) {
        // Network paths in this file call this before each native network operation, so it runs
        // many times rather than once per process.
        check(Looper.myLooper() != Looper.getMainLooper())
        // Only the application context is passed down, so a short-lived Activity context is not
        // the one handed to native code.
        initializeNetworkNative(context.applicationContext)
        // Runs after native networking is set up. A false return from
        // PlatformVerifierStartup.prepare() aborts with ANDROID-CORE-CERTIFICATE, so no network
        // operation continues without certificate verification prepared.
        if (!PlatformVerifierStartup.prepare()) throw IllegalStateException("ANDROID-CORE-CERTIFICATE")
    }

    // Encodes the password as UTF-8, enforces the transfer-password rules and wipes the bytes after use.
    private fun <T> withTransferPassword(password: CharArray, run: (ByteArray) -> T): T {
        // Used by every transfer-file open and seal, which makes all of them worker-thread only.
        check(Looper.myLooper() != Looper.getMainLooper())
        // Counts Unicode code points, not UTF-16 chars. For example, twelve emoji that each take a
        // surrogate pair are 24 chars but count as 12 here, which meets the minimum.
        val scalarCount = Character.codePointCount(password, 0, password.size)
        // newEncoder() reports malformed input, so a lone surrogate in the password throws
        // CharacterCodingException here instead of being silently replaced.
        val encoded = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password))
        val utf8 = try {
            // Three rules must all hold: at least 12 code points, at most 1024 UTF-8 bytes, and at
            // least one character that is not whitespace. For example, twelve spaces fail the
            // whitespace rule. Four hundred characters of a script that takes 3 bytes each encode
            // to 1200 bytes and fail the size rule.
            if (
                scalarCount < 12 || encoded.remaining() > 1024 ||
                password.all(Char::isWhitespace)
            ) {
                // The rejection is raised inside the try, so the encoder's buffer is still wiped
                // in the finally below.
                throw IllegalStateException("TRANSFER-PASSWORD")
            }
            // Copies exactly remaining() bytes, because the encoder's backing array can be larger
            // than the encoded content.
            ByteArray(encoded.remaining()).also(encoded::get)
        } finally {
            // hasArray() guards against buffers that expose no array. When an array is present,
            // its bytes, including any spare capacity, are zeroed.
            if (encoded.hasArray()) encoded.array().fill(0)
        }
        return try {
            // The caller's CharArray is not wiped here; only the derived UTF-8 bytes are, in the
            // finally below.
            run(utf8)
        } finally {
            // Runs even when the transfer operation throws, so the password bytes never outlive
            // the call.
            utf8.fill(0)
        }
    }

    /** Opens a password-sealed workspace archive. */
    fun openWorkspaceFile(file: ByteArray, password: CharArray): WorkspaceBundle =
        withTransferPassword(password) { utf8 ->
            if (file.size > 8_388_662) throw IllegalStateException("TRANSFER-LIMIT")
            // The size cap is checked inside the password wrapper, so a bad password is reported
            // before an oversized file. The native open returns the decrypted plaintext.
            val plaintext = openTransferFileNative(file, utf8)
            try {
                // decodeAuthenticated parses the plaintext. The finally wipes the plaintext
                // whether decoding succeeds or throws.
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
            // The same four section flags go both to bundle.encode and to the native sealer, so
            // both see the same section choices.
            try {
                // Workspace archives pass 3 as the version argument. Account archives pass 1 and
                // template archives pass 2.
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
                // The plaintext workspace encoding is wiped whether or not sealing succeeds.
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
            // The manifest was encoded with the same credentials flag that is passed to the
            // sealer.
            try {
                // Version 1 is the account archive. The templates, focused and preferences flags
                // are always false for this kind.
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
            // The template bundle is always encoded with templates set to true, which matches the
            // true passed to the sealer below.
            try {
                // Version 2 is the template archive. Only credentials varies with the caller;
                // templates is fixed true, and focused and preferences are fixed false.
                sealTransferFileNative(2, plaintext, utf8, credentials, true, false, false)
            } finally {
                plaintext.fill(0)
            }
        }

    /** Opens a session on a directory with a 32-byte key. */
    fun open(directory: File, key: ByteArray): Session {
        // Opening touches storage, so the main looper thread is refused.
        check(Looper.myLooper() != Looper.getMainLooper())
        // This uses check, not require, so a key that is not 32 bytes throws
        // IllegalStateException. The key array is not wiped here; the caller keeps ownership of
        // it.
        check(key.size == 32)
        // canonicalPath resolves relative parts and symbolic links, and it can throw IOException.
        // The Session constructor then rejects a native handle of zero or less with
        // ANDROID-CORE-OPEN.
        return Session(openNative(directory.canonicalPath.toByteArray(), key))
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

    /**
     * Shared by the three openRecovery entry points. openRecovery passes both flags false, and
     * each of the others sets exactly one. Because the when below tests missingPrimary first, it
     * would win if both flags were ever true.
     */
    private fun openRecoveryOwner(
        keys: MailDatabaseKey,
        settlement: Boolean,
        missingPrimary: Boolean,
    ): Recovery {
        // Recovery storage access is refused on the main looper thread, as with the other open
        // calls.
        check(Looper.myLooper() != Looper.getMainLooper())
        // Yields a key and a sealed envelope. The key is needed only for the native open and is
        // always wiped in the finally. The envelope is handed to the Recovery on success and wiped
        // here only on failure.
        val existing = keys.loadExistingForRecovery()
        // Starts at 0 so that the catch block can tell whether a native handle was opened and must
        // be closed.
        var handle = 0L
        try {
            // Each branch passes the same canonical directory path and key. Only the native entry
            // point differs: missing-primary, settlement or plain recovery.
            handle = when {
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
            // A non-positive native reply means no owner was opened. Because handle is not
            // positive, the catch skips closeRecoveryNative and only wipes the envelope.
            if (handle <= 0) throw IllegalStateException("ANDROID-CORE-RECOVERY")
            // The envelope check runs after the native open. If it fails, the catch closes the
            // freshly opened handle, so no native owner leaks.
            keys.requireExistingRecoveryEnvelope(existing.sealed)
            // Ownership of the sealed envelope passes to the Recovery, which re-checks it before
            // each request and zeroes it in close().
            return Recovery(handle, keys, existing.sealed)
        } catch (error: Throwable) {
            // The sealed envelope is only wiped here; on success the Recovery owns it.
            if (handle > 0) closeRecoveryNative(handle)
            existing.sealed.fill(0)
            throw error
        } finally {
            // The key is wiped on success and on failure alike. Neither the Recovery nor the
            // native side gets the Kotlin array after this point.
            existing.key.fill(0)
        }
    }

    /** Opens the recovered workspace for one 32-hex-digit request id. */
    fun openRecoveredWorkspace(keys: MailDatabaseKey, requestId: String): RecoveredWorkspace {
        // Worker-thread only, like openRecoveryOwner.
        check(Looper.myLooper() != Looper.getMainLooper())
        // Accepts exactly 32 lowercase hex digits. For example, "0123456789abcdef0123456789abcdef"
        // passes, but the same text in uppercase or with dashes fails with
        // IllegalArgumentException.
        require(requestId.matches(Regex("[a-f0-9]{32}")))
        // Same key-and-envelope ownership split as openRecoveryOwner: the key is always wiped, and
        // the envelope goes to the RecoveredWorkspace on success.
        val existing = keys.loadExistingForRecovery()
        var handle = 0L
        try {
            // The request id is passed as ASCII bytes, which the regex above guarantees.
            handle = openRecoveredLocalNative(
                keys.directory.canonicalPath.toByteArray(),
                existing.key,
                requestId.toByteArray(),
            )
            // This handle comes from openRecoveredLocalNative and is released with closeNative,
            // both in the catch below and in RecoveredWorkspace.close(). It is not released with
            // closeRecoveryNative.
            if (handle <= 0) throw IllegalStateException("ANDROID-CORE-RECOVERY")
            // The envelope is validated after the native open. On failure, the catch closes the
            // handle and wipes the envelope.
            keys.requireExistingRecoveryEnvelope(existing.sealed)
            return RecoveredWorkspace(handle, keys, existing.sealed)
        } catch (error: Throwable) {
            // The sealed envelope is only wiped here; on success the workspace owns it.
            if (handle > 0) closeNative(handle)
            // The envelope is zeroed only on the failure path; the rethrow keeps the original
            // error.
            existing.sealed.fill(0)
            throw error
        } finally {
            // The key is wiped however the open ends.
            existing.key.fill(0)
        }
    }

    /**
     * Builds the IMAP connection JSON used by register, delivery, folder discovery, moves, flags,
     * attachment fetches and export requests.
     */
    private fun imapSettings(entry: LocalAccount): JSONObject {
        // Only IMAP connections are accepted. Any other connection type fails with
        // ANDROID-CORE-INPUT before JSON is built.
        val connection = entry.config.connection as? Connection.Imap ?: throw IllegalStateException("ANDROID-CORE-INPUT")
        // The security fields map TransportSecurity.TLS to "tls" and every other value to
        // "start_tls". The email comes from the account config, and the username from the IMAP
        // connection.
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

    /**
     * Called only by extractEmlAttachment, with the part list flattened to an IntArray.
     */
    private external fun extractEmlAttachmentNative(
        content: ByteArray,
        part: IntArray,
    ): ByteArray
    /**
     * Returns the job id that the other local-AI job calls take. beginLocalAiJob only forwards it
     * and does not check it.
     */
    private external fun beginLocalAiJobNative(binding: ByteArray): Long
    private external fun checkLocalAiJobNative(id: Long, binding: ByteArray)
    private external fun checkLocalAiResultNative(
        id: Long,
        binding: ByteArray,
        result: ByteArray,
    )
    private external fun cancelLocalAiJobNative(id: Long): Boolean
    /**
     * The three recovery entry points share one signature: canonical directory bytes and key bytes
     * in, a native owner out. The Kotlin side treats an owner of zero or less as failure.
     */
    private external fun beginRecoveryNative(directory: ByteArray, key: ByteArray): Long
    private external fun beginRecoverySettlementNative(directory: ByteArray, key: ByteArray): Long
    private external fun beginRecoveryMissingPrimaryNative(directory: ByteArray, key: ByteArray): Long
    /**
     * Releases owners opened by the begin-recovery functions. It is used by Recovery.close() and
     * by the failure path of openRecoveryOwner.
     */
    private external fun closeRecoveryNative(owner: Long)
    /**
     * Releases Session handles and recovered-workspace handles.
     */
    private external fun closeNative(handle: Long)
    /**
     * Returns the sender token that Delivery keeps beside the session handle. endSenderNative and
     * cancelSenderNative take the same pair.
     */
    private external fun beginSenderNative(handle: Long): Long
    private external fun endSenderNative(handle: Long, token: Long)
    private external fun cancelSenderNative(handle: Long, token: Long): Boolean
    /**
     * Takes the UTF-8 request JSON and the password bytes, and returns a JSON reply whose "state"
     * field Delivery.deliver maps to DeliveryState.
     */
    private external fun deliverNative(handle: Long, token: Long, request: ByteArray, password: ByteArray): ByteArray
    private external fun fileSentCopyNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun checkSentCopyNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun discoverFoldersNative(handle: Long, token: Long, account: ByteArray, password: ByteArray): ByteArray
    /**
     * Receives the evaluation id as UTF-8 bytes of 1 to 96 bytes, checked in
     * Session.beginLocalAiEvaluation.
     */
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
    /**
     * Reached only through Session.advanceSearchIndex, which wipes the returned bytes after
     * parsing them.
     */
    private external fun advanceSearchIndexNative(handle: Long, epoch: Long): ByteArray
    private external fun applyStagedTemplatesNative(handle: Long, payload: ByteArray): ByteArray
    private external fun applyStagedWorkspaceNative(handle: Long, payload: ByteArray): ByteArray
    private external fun attachFileNative(handle: Long, metadata: ByteArray, content: ByteArray): ByteArray
    private external fun beginInboxReadNative(handle: Long, account: ByteArray): Long
    /**
     * Returns a fresh network token. It is used by Session.beginVerification and by
     * Verification.beginGmailTurn for every Gmail turn after the first.
     */
    private external fun beginNetworkNative(handle: Long): Long
    private external fun caldavCreateCapabilityNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun caldavCreateDispatchNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun calendarDiscoverNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun calendarSyncNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun cancelLocalAiDeviceApprovalReviewNative(handle: Long, token: Long): Boolean
    private external fun cancelNetworkNative(handle: Long, token: Long)
    /**
     * Called with no looper check, through Session.searchIndexActive.
     */
    private external fun controlSearchIndexNative(handle: Long, active: Boolean): Long
    private external fun endNetworkNative(handle: Long, token: Long)
    private external fun executeFlagNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun executeMoveNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    private external fun fetchAttachmentNative(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray
    /**
     * inboxOnly is forwarded straight from Verification.fetchMessage.
     */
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
    /**
     * The device object is passed through unchanged. The reply is returned by the Kotlin wrapper
     * as plain text, not JSON.
     */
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

    /**
     * Receives the raw file descriptor number. The ParcelFileDescriptor that owns it stays with
     * the caller of Session.importLocalModel.
     */
    private external fun importLocalModelNative(handle: Long, token: Long, job: Long, binding: ByteArray, fd: Int): ByteArray

    /**
     * Receives the application context, never an Activity context, because initializeNetworking
     * converts it first.
     */
    private external fun initializeNetworkNative(context: Context)

    /**
     * Receives the caller's AtomicBoolean instance itself rather than a copied value.
     */
    private external fun insertReviewedLocalAiReplyNative(handle: Long, payload: ByteArray, cancelled: AtomicBoolean): ByteArray

    private external fun localAiDeviceChecksPresenceNative(handle: Long, id: ByteArray): ByteArray

    private external fun localAiEvaluationStatusNative(handle: Long, id: Long): ByteArray

    /**
     * The only native query here that takes no handle and has no main-thread check.
     */
    private external fun localAiRuntimeCompiledNative(): Boolean

    private external fun localModelChoicesNative(handle: Long): ByteArray

    /**
     * Returns the raw Session handle. The Session constructor rejects values of zero or less.
     */
    private external fun openNative(directory: ByteArray, key: ByteArray): Long

    private external fun openRecoveredLocalNative(directory: ByteArray, key: ByteArray, request: ByteArray): Long

    /**
     * Returns decrypted plaintext, which openWorkspaceFile wipes after decoding.
     */
    private external fun openTransferFileNative(file: ByteArray, password: ByteArray): ByteArray

    private external fun pairingCancelNative(handle: Long, token: Long)

    /**
     * The generic pairing channel. Pairing.control passes an operation code from 0 to 10 and a
     * payload, and returns the reply bytes.
     */
    private external fun pairingControlNative(handle: Long, token: Long, operation: Int, payload: ByteArray): ByteArray

    private external fun pairingStartNative(handle: Long, payload: ByteArray): ByteArray

    /**
     * Returns UTF-8 JSON that previewEml parses field by field.
     */
    private external fun previewEmlNative(content: ByteArray): ByteArray

    private external fun readAttachmentNative(handle: Long, payload: ByteArray): ByteArray

    private external fun readGmailAttachmentNative(handle: Long, payload: ByteArray): ByteArray

    private external fun readLocalAiDraftTargetNative(handle: Long, payload: ByteArray): ByteArray

    private external fun readLocalAiEditorSourceNative(handle: Long, payload: ByteArray): ByteArray

    private external fun readLocalAiMessageSourceNative(handle: Long, key: ByteArray): ByteArray

    /**
     * Takes the recovered-workspace owner and a UTF-8 JSON request, and returns a UTF-8 JSON
     * reply.
     */
    private external fun recoveredMailRequestNative(owner: Long, request: ByteArray): ByteArray

    /**
     * Serves every Recovery operation. Recovery.request decodes the returned bytes straight to
     * JSON.
     */
    private external fun recoveryRequestNative(owner: Long, payload: ByteArray): ByteArray

    private external fun releaseLocalAiJobNative(id: Long): Boolean

    private external fun remoteImagesNative(handle: Long, token: Long, payload: ByteArray, allowDownload: Boolean): ByteArray

    /**
     * The single entry point behind Session.request, and behind the workspace and template export
     * calls that skip that method.
     */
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

    /**
     * The version argument is 1, 2 or 3 for account, template or workspace archives, as passed by
     * the three seal functions above.
     */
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

    /**
     * Matches the four "state" strings returned by the native delivery call, one to one.
     */
    enum class DeliveryState { WAITING, SENT, FAILED, UNCERTAIN }

    /**
     * Holds the session's raw handle and a sender token from beginSenderNative, not a reference to
     * the Session. Closing the Session therefore does not close a Delivery.
     */
    class Delivery(
        private val owner: Long,
        private val token: Long,
    ) : AutoCloseable {
        // A delivery handle runs at most one operation.
        private val started = AtomicBoolean(false)
        /**
         * Set once by close(). A closed Delivery refuses to start an operation.
         */
        private val closed = AtomicBoolean(false)

        /**
         * Sends one queued row through native delivery using the credential the vault holds for
         * the expected account. It returns the delivery state reported by the native reply.
         */
        fun deliver(context: Context, vault: AccountVault, expected: LocalAccount, row: Long, requestId: String): DeliveryState {
            // Delivery does network work, so the main looper thread is refused.
            check(Looper.myLooper() != Looper.getMainLooper())
            // closed is checked first, then started is claimed atomically. deliver and
            // fileSentCopy share the started flag, so a second call of either fails with
            // ANDROID-CORE-INPUT.
            check(!closed.get() && started.compareAndSet(false, true)) { "ANDROID-CORE-INPUT" }
            // row must be positive and the request id 1 to 256 chars long. For example, a 300-char
            // request id is rejected before any credential is read.
            check(row > 0L && requestId.isNotEmpty() && requestId.length <= 256) { "ANDROID-CORE-INPUT" }
            // The vault supplies the stored account record and its password chars. The JSON config
            // below uses that stored record rather than the expected one passed in.
            return vault.withSendingCredential(expected) { actual, password ->
                val passwordBytes = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password))
                // Copies exactly the encoded bytes, because the encoder's backing array can be
                // larger than its content.
                val secret = ByteArray(passwordBytes.remaining()).also { passwordBytes.get(it) }
                try {
                    // The password must encode to 1 to 4096 UTF-8 bytes. An empty password fails
                    // here, inside the try, so the wiping below still runs.
                    check(secret.isNotEmpty() && secret.size <= 4096) { "ANDROID-CORE-INPUT" }
                    // The native networking and certificate verifier setup is repeated before each
                    // delivery.
                    initializeNetworking(context)
                    // The request carries the IMAP config of the vault's account, the row and the
                    // request id.
                    val request = JSONObject()
                        .put("config", imapSettings(actual))
                        .put("row", row)
                        .put("request", requestId)
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                    try {
                        // The session handle and sender token select the sender opened by
                        // beginDelivery.
                        val response = deliverNative(owner, token, request, secret)
                        try {
                            // Any state string other than the four known ones raises
                            // ANDROID-CORE-INTERNAL instead of guessing a state.
                            when (JSONObject(String(response, Charsets.UTF_8)).getString("state")) {
                                "waiting" -> DeliveryState.WAITING
                                "sent" -> DeliveryState.SENT
                                "failed" -> DeliveryState.FAILED
                                "uncertain" -> DeliveryState.UNCERTAIN
                                else -> error("ANDROID-CORE-INTERNAL")
                            }
                        } finally {
                            // The raw reply is wiped after the state is read, whether or not the
                            // mapping succeeds.
                            response.fill(0)
                        }
                    } finally {
                        // The request JSON is wiped after the native call returns or throws.
                        request.fill(0)
                    }
                } finally {
                    // Wipes the copied password bytes, the encoder's backing array and the
                    // password chars the vault handed in. The chars are left zero-filled when the
                    // vault's callback returns.
                    secret.fill(0)
                    if (passwordBytes.hasArray()) passwordBytes.array().fill(0)
                    password.fill('\u0000')
                }
            }
        }

        /**
         * Files the sent copy of a delivered message and returns the native "outcome" string
         * unchanged. It shares the one-operation rule of deliver.
         */
        fun fileSentCopy(context: Context, vault: AccountVault, expected: LocalAccount, row: Long, revision: Long): String {
            check(Looper.myLooper() != Looper.getMainLooper())
            // Same single-start rule as deliver. Calling fileSentCopy after deliver on the same
            // Delivery fails with ANDROID-CORE-INPUT.
            check(!closed.get() && started.compareAndSet(false, true)) { "ANDROID-CORE-INPUT" }
            return vault.withSendingCredential(expected) { actual, password ->
                val passwordBytes = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password))
                val secret = ByteArray(passwordBytes.remaining()).also { passwordBytes.get(it) }
                try {
                    // Same 1 to 4096 byte limit as deliver, but the check here throws with no
                    // message code.
                    check(secret.isNotEmpty() && secret.size <= 4096)
                    initializeNetworking(context)
                    // The request carries the vault account's IMAP config, the row and the
                    // revision. No request id is sent.
                    val request = JSONObject()
                        .put("config", imapSettings(actual))
                        .put("row", row)
                        .put("revision", revision)
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                    try {
                        // The reply's "outcome" string is returned without checking it against a
                        // fixed set of values.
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
                    // The same three-way wipe as deliver: copied bytes, encoder array and the
                    // vault's password chars.
                    secret.fill(0)
                    if (passwordBytes.hasArray()) passwordBytes.array().fill(0)
                    password.fill('\u0000')
                }
            }
        }

        /**
         * Not gated by the closed or started flags, so it can be called while deliver is running
         * on another thread.
         */
        fun cancel(): Boolean = cancelSenderNative(owner, token)

        /**
         * Closing is idempotent: only the first call reaches endSenderNative.
         */
        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            // An IllegalStateException whose message is exactly ANDROID-CORE-CLOSED is swallowed.
            // Every other failure from ending the sender is rethrown.
            runCatching { endSenderNative(owner, token) }.onFailure {
                if (it !is IllegalStateException || it.message != "ANDROID-CORE-CLOSED") throw it
            }
        }
    }

    /**
     * Wraps one native pairing. descriptor, sendsAccounts and credentialsAllowed come from the
     * start reply parsed in Session.startPairing.
     */
    class Pairing(
        private val owner: Long,
        private val token: Long,
        val descriptor: String?,
        val sendsAccounts: Boolean,
        val credentialsAllowed: Boolean,
    ) : AutoCloseable {
        /**
         * Set by close(). Every later control call fails with PAIRING-CLOSED.
         */
        private val closed = AtomicBoolean(false)

        /**
         * Every pairing operation goes through here with a numeric code. The codes used in this
         * class are: 0 snapshot, 1 confirm, 2 and 3 send a manifest, 4 take a manifest, 5 and 6
         * send a bundle, 7 take a bundle, 8 and 9 send a workspace, 10 take a workspace.
         */
        private fun control(operation: Int, payload: ByteArray = ByteArray(0)): ByteArray {
            try {
                // Both checks sit inside the try, so the payload is wiped even when the call is
                // refused on the main thread or after close.
                check(Looper.myLooper() != Looper.getMainLooper())
                check(!closed.get()) { "PAIRING-CLOSED" }
                return pairingControlNative(owner, token, operation, payload)
            } finally {
                // The caller's payload array is always zeroed after the call. Callers therefore
                // pass freshly encoded arrays they do not need again.
                payload.fill(0)
            }
        }

        /**
         * Reads the current pairing state through operation 0 and maps it to a PairingStatus.
         */
        fun snapshot(): PairingStatus {
            // Operation 0 sends the default empty payload.
            val response = control(0)
            return try {
                // phase, payload_admitted and the two support flags are required. comparison_code
                // and error map JSON null to Kotlin null.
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
                // The reply is wiped whether or not parsing succeeds.
                response.fill(0)
            }
        }

        /**
         * Operation 1 carries the comparison code as UTF-8 bytes. Both that payload and the reply
         * are zero-filled.
         */
        fun confirm(code: String) = control(1, code.toByteArray(Charsets.UTF_8)).fill(0)
        /**
         * Sends a manifest. Operation 3 is used when credentials are included and 2 when they are
         * not.
         */
        fun send(manifest: Manifest, includeCredentials: Boolean) {
            check(Looper.myLooper() != Looper.getMainLooper())
            // The manifest is encoded with the same credentials flag that picks the operation
            // code, so the code and the content agree.
            control(if (includeCredentials) 3 else 2, manifest.encode(includeCredentials)).fill(0)
        }
        /**
         * Sends a template bundle. Operation 6 is used with credentials and 5 without.
         */
        fun sendBundle(bundle: TransferBundle, includeCredentials: Boolean, includeTemplates: Boolean) {
            check(Looper.myLooper() != Looper.getMainLooper())
            // Sending a bundle without templates is refused with TRANSFER-CONSENT.
            check(includeTemplates) { "TRANSFER-CONSENT" }
            control(if (includeCredentials) 6 else 5, bundle.encode(includeCredentials, includeTemplates)).fill(0)
        }

        /**
         * Sends a workspace through operation 9 with credentials or 8 without. The encoded bundle
         * is wrapped in a small JSON envelope that also carries the section flags.
         */
        fun sendWorkspace(bundle: WorkspaceBundle, credentials: Boolean, templates: Boolean, focused: Boolean, preferences: Boolean) {
            check(Looper.myLooper() != Looper.getMainLooper())
            // The encoded bundle is wiped in the finally below. The wrapped copy is wiped by
            // control().
            val encoded = bundle.encode(credentials, templates, focused, preferences)
            try {
                // The prefix {"bundle": is 10 ASCII bytes. The encoded bundle is spliced in
                // unchanged as the value of "bundle".
                val prefix = """{"bundle":""".toByteArray(Charsets.US_ASCII)
                // The suffix carries the three flags as JSON booleans. With all three true it is
                // 52 bytes, and each false adds one byte.
                val suffix = ""","templates":${templates},"focused":${focused},"preferences":${preferences}}""".toByteArray(Charsets.US_ASCII)
                // The whole wrapped message must fit in 8 MiB (8,388,608 bytes). With all flags
                // true, that leaves 8,388,608 − 10 − 52 = 8,388,546 bytes for the encoded bundle.
                // One byte more fails with TRANSFER-LIMIT.
                check(encoded.size <= 8 * 1024 * 1024 - prefix.size - suffix.size) { "TRANSFER-LIMIT" }
                // The array is sized exactly as prefix plus bundle plus suffix, so there are no
                // spare bytes.
                val wrapped = ByteArray(prefix.size + encoded.size + suffix.size)
                prefix.copyInto(wrapped)
                encoded.copyInto(wrapped, prefix.size)
                suffix.copyInto(wrapped, prefix.size + encoded.size)
                // control() zeroes the wrapped array after the call. The reply is discarded after
                // being zero-filled.
                control(if (credentials) 9 else 8, wrapped).fill(0)
            } finally {
                // Zeroes the original encoding whether or not wrapping and sending succeed.
                encoded.fill(0)
            }
        }

        /**
         * Operation 10. An empty reply means no workspace has been received yet and yields null;
         * anything else must pass decodeAuthenticated.
         */
        fun takeReceivedWorkspace(): WorkspaceBundle? = control(10).let { bytes ->
            try {
                if (bytes.contentEquals(ByteArray(0))) null else WorkspaceBundle.decodeAuthenticated(bytes)
            } finally {
                bytes.fill(0)
            }
        }

        /**
         * Operation 7, with the same empty-means-null rule, for template bundles.
         */
        fun takeReceivedBundle(): TransferBundle? = control(7).let { bytes ->
            try {
                if (bytes.contentEquals(ByteArray(0))) null else TransferBundle.decodeAuthenticated(bytes)
            } finally {
                bytes.fill(0)
            }
        }

        /**
         * Operation 4, with the same empty-means-null rule, for account manifests.
         */
        fun takeReceived(): Manifest? = control(4).let { bytes ->
            try {
                if (bytes.contentEquals(ByteArray(0))) null else Manifest.decodeAuthenticated(bytes)
            } finally {
                bytes.fill(0)
            }
        }

        /**
         * Only the first close cancels the native pairing. Later closes do nothing.
         */
        override fun close() {
            if (closed.compareAndSet(false, true)) pairingCancelNative(owner, token)
        }
    }

  /**
   * 2 shl 20 is 2 × 1,048,576 = 2,097,152 bytes. Session.request refuses any command whose UTF-8
   * encoding is larger.
   */
  const val MaxRequestBytes = 2 shl 20

  /**
   * Mirrors the fields of the snapshot reply. workspaceSupported defaults to false, although
   * snapshot() always sets it from the reply.
   */
  class PairingStatus(
    val phase: String,
    val comparisonCode: String?,
    val payloadAdmitted: Boolean,
    val error: String?,
    val templatesSupported: Boolean,
    val workspaceSupported: Boolean = false,
  )

  /**
   * Owns a native handle from openRecoveredLocalNative and the sealed recovery envelope. owner
   * becomes 0 once closed.
   */
  class RecoveredWorkspace(
    @Volatile private var owner: Long,
    private val keys: MailDatabaseKey,
    private val envelope: ByteArray,
  ) : AutoCloseable {
    /**
     * Sends one JSON request to the recovered workspace and returns its JSON reply.
     */
    fun cachedMail(value: JSONObject): JSONObject {
      // Recovered mail access is refused on the main looper thread.
      check(Looper.myLooper() != Looper.getMainLooper())
      // Reads the volatile field once, so the check and the native call use the same value.
      val owner = this.owner
      // After close() the field is 0, so this throws ANDROID-CORE-CLOSED.
      check(owner > 0) { "ANDROID-CORE-CLOSED" }
      // The envelope is validated before every request, not only when the workspace is opened.
      keys.requireExistingRecoveryEnvelope(envelope)
      val bytes = value.toString().toByteArray(Charsets.UTF_8)
      return try {
        // Both the request bytes and the reply bytes are wiped once the JSON is built.
        val response = recoveredMailRequestNative(owner, bytes)
        try {
          JSONObject(String(response, Charsets.UTF_8))
        } finally { response.fill(0) }
      } finally { bytes.fill(0) }
    }

    /**
     * Synchronized, so two concurrent closes cannot both reach closeNative with the same handle.
     */
    @Synchronized
    override fun close() {
      val owner = this.owner
      if (owner > 0) {
        // Uses closeNative, which matches the native open that produced this handle.
        closeNative(owner)
        this.owner = 0
      }
      // The envelope is zeroed on every close, even when the handle was already 0.
      envelope.fill(0)
    }
  }

  /**
   * Owns a native recovery owner from one of the begin-recovery calls and the sealed envelope
   * handed over by openRecoveryOwner.
   */
  class Recovery(
    @Volatile private var owner: Long,
    private val keys: MailDatabaseKey,
    private val envelope: ByteArray,
  ) : AutoCloseable {
    /**
     * Shared path for every recovery operation: it checks the thread, the owner and the envelope,
     * then sends the JSON command.
     */
    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    private fun request(value: JSONObject): JSONObject {
      check(Looper.myLooper() != Looper.getMainLooper())
      // Reads the volatile field once, so the check and the native call agree.
      val owner = this.owner
      // Fails with ANDROID-CORE-CLOSED once close() has reset the owner to 0.
      check(owner > 0) { "ANDROID-CORE-CLOSED" }
      // Each request re-validates the envelope before touching native state.
      keys.requireExistingRecoveryEnvelope(envelope)
      val bytes = value.toString().toByteArray(Charsets.UTF_8)
      return try {
        // Only the request bytes are wiped in this method. The reply bytes are decoded straight
        // into JSON.
        JSONObject(String(recoveryRequestNative(owner, bytes), Charsets.UTF_8))
      } finally { bytes.fill(0) }
    }

    /**
     * Sends {"operation":"status"} with no other fields.
     */
    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun status(): JSONObject = request(JSONObject().put("operation", "status"))

    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun catalog(): JSONObject = request(JSONObject().put("operation", "catalog"))

    /**
     * Puts the chosen copy string under "copy" for a review.
     */
    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun review(copy: String): JSONObject =
      request(JSONObject().put("operation", "review").put("copy", copy))

    /**
     * A review is cancelled by the token passed in.
     */
    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun cancelReview(token: Long): JSONObject =
      request(JSONObject().put("operation", "cancel_review").put("token", token))

    /**
     * approve and approveMissingPrimary differ only in the operation name. Both send the review
     * token.
     */
    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun approve(token: Long): JSONObject =
      request(JSONObject().put("operation", "approve").put("token", token))

    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun approveMissingPrimary(token: Long): JSONObject =
      request(JSONObject().put("operation", "approve_missing_primary").put("token", token))

    /**
     * settle and terminal both address a request by its id under "request".
     */
    fun settle(requestId: String): JSONObject =
      request(JSONObject().put("operation", "settle").put("request", requestId))

    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun terminal(requestId: String): JSONObject =
      request(JSONObject().put("operation", "terminal").put("request", requestId))

    /**
     * Synchronized for the same reason as RecoveredWorkspace.close: the native owner is released
     * at most once.
     */
    @Synchronized
    override fun close() {
      val owner = this.owner
      if (owner > 0) {
        // Releases the owner with closeRecoveryNative, the counterpart of the begin-recovery
        // calls.
        closeRecoveryNative(owner)
        this.owner = 0
      }
      // The envelope is wiped on every close, even a repeated one.
      envelope.fill(0)
    }
  }

  /**
   * Wraps one native session handle. Most operations build a JSON command with an "operation" key
   * and send it through request(). Delivery, Verification and Pairing objects get a copy of the
   * raw handle.
   */
  class Session internal constructor(@Volatile private var handle: Long) : AutoCloseable, SearchIndexPort {
    // Native session handle; 0 once closed.
    init { check(handle > 0) { "ANDROID-CORE-OPEN" } }

    /**
     * Runs with no looper check. It only requires an open handle and returns the native Long
     * unchanged.
     */
    override fun searchIndexActive(active: Boolean): Long {
      val handle = this.handle
      check(handle != 0L) { "ANDROID-CORE-CLOSED" }
      return controlSearchIndexNative(handle, active)
    }

    /**
     * Any failure is swallowed by runCatching, including a closed session or a main-thread call.
     * Discarding therefore never throws.
     */
    override fun discardSearchIndex(epoch: Long) { runCatching { advanceSearchIndex(epoch) } }

    /**
     * Moves the search index forward for the given epoch and returns the native JSON reply.
     */
    @Throws(JSONException::class)
    override fun advanceSearchIndex(epoch: Long): JSONObject {
      check(Looper.myLooper() != Looper.getMainLooper())
      val handle = this.handle
      check(handle != 0L) { "ANDROID-CORE-CLOSED" }
      // Uses the snapshot of the handle taken just above.
      val value = advanceSearchIndexNative(handle, epoch)
      // The reply bytes are zeroed after they are parsed.
      return try { JSONObject(value.toString(Charsets.UTF_8)) } finally { value.fill(0) }
    }

    // Request and response buffers are zeroed once consumed.
    fun request(command: JSONObject): String {
      // Used by most Session operations, so all of them are worker-thread only.
      check(Looper.myLooper() != Looper.getMainLooper())
      // Fails with ANDROID-CORE-CLOSED after close() has set the handle to 0.
      check(handle != 0L) { "ANDROID-CORE-CLOSED" }
      val bytes = command.toString().toByteArray(Charsets.UTF_8)
      // Commands above MaxRequestBytes fail with IllegalStateException without a message. For
      // example, a draft whose JSON command encodes to 3,000,000 bytes fails here.
      check(bytes.size <= MaxRequestBytes)
      return try {
        // The reply comes back as a String. Callers parse it as a JSON object, a JSON array, a
        // boolean, a number or the literal text null.
        val response = requestNative(handle, bytes)
        try { String(response, Charsets.UTF_8) } finally { response.fill(0) }
      } finally { bytes.fill(0) }
    }

    /**
     * Shared guard for the local AI and model-setup calls. It refuses the main thread and a closed
     * session, and returns the handle snapshot they pass to native code.
     */
    private fun modelSetupOwner(): Long {
      check(Looper.myLooper() != Looper.getMainLooper())
      val handle = this.handle
      check(handle != 0L) { "ANDROID-CORE-CLOSED" }
      return handle
    }

    /**
     * Starts an evaluation and returns the native JSON reply.
     */
    fun beginLocalAiEvaluation(id: String): JSONObject {
      val owner = modelSetupOwner()
      val value = id.toByteArray(Charsets.UTF_8)
      // The id must encode to 1 to 96 UTF-8 bytes, since `1 until 97` excludes 97. An empty id
      // fails with IllegalArgumentException.
      require(value.size in 1 until 97)
      return JSONObject(String(beginLocalAiEvaluationNative(owner, value), Charsets.UTF_8))
    }

    /**
     * The id here is a numeric evaluation id, unlike the string id used to begin an evaluation.
     */
    fun localAiEvaluationStatus(id: Long): JSONObject =
      JSONObject(String(localAiEvaluationStatusNative(modelSetupOwner(), id), Charsets.UTF_8))

    fun cancelLocalAiEvaluation(id: Long): Boolean =
      cancelLocalAiEvaluationNative(modelSetupOwner(), id)

    /**
     * Forwards the sample number and the quality flag for one evaluation sample.
     */
    fun reviewLocalAiEvaluationSample(id: Long, sample: Long, quality: Boolean): JSONObject =
      JSONObject(String(reviewLocalAiEvaluationSampleNative(modelSetupOwner(), id, sample, quality), Charsets.UTF_8))

    fun runLocalAiEvaluation(
      id: Long,
      task: LocalAiTask,
      job: Long,
      binding: ByteArray,
      device: AndroidLocalAiDevice,
    ): JSONObject {
      val owner = modelSetupOwner()
      // Both ids must be positive and the binding exactly 32 bytes.
      require(id > 0 && job > 0 && binding.size == 32)
      // Native task numbers start at 1.
      return JSONObject(String(
        runLocalAiEvaluationNative(
          owner,
          id,
          task.ordinal + 1,
          job,
          binding,
          device,
        ),
        Charsets.UTF_8,
      ))
    }

    /**
     * Checks presence for a device id and returns the native JSON reply.
     */
    @Throws(JSONException::class)
    fun localAiDeviceChecksPresence(id: String): JSONObject {
      val owner = modelSetupOwner()
      val value = id.toByteArray(Charsets.UTF_8)
      return try {
        // The size rule sits inside the try, so an id outside 1 to 96 bytes is still wiped before
        // the exception propagates.
        require(value.size in 1 until 97)
        val response = localAiDeviceChecksPresenceNative(owner, value)
        try {
          JSONObject(String(response, Charsets.UTF_8))
        } finally { response.fill(0) }
      } finally {
        value.fill(0)
      }
    }

    /**
     * Uses the same 1 to 96 byte id rule as beginLocalAiEvaluation.
     */
    fun reviewLocalAiDeviceApproval(id: String): JSONObject {
      val owner = modelSetupOwner()
      val value = id.toByteArray(Charsets.UTF_8)
      require(value.size in 1 until 97)
      val response = reviewLocalAiDeviceApprovalNative(owner, value)
      return try {
        JSONObject(String(response, Charsets.UTF_8))
      } finally {
        // The reply bytes are zeroed after parsing.
        response.fill(0)
      }
    }

    /**
     * Cancels by review token; the token value is not checked on the Kotlin side.
     */
    fun cancelLocalAiDeviceApprovalReview(token: Long): Boolean =
      cancelLocalAiDeviceApprovalReviewNative(modelSetupOwner(), token)

    fun forgetLocalAiDeviceApproval(
      token: Long,
      job: Long,
      binding: ByteArray,
    ): Boolean {
      val owner = modelSetupOwner()
      // The token, the job id and the 32-byte binding are all checked before native code runs.
      require(token > 0 && job > 0 && binding.size == 32)
      return forgetLocalAiDeviceApprovalNative(owner, token, job, binding)
    }

    fun saveLocalAiDeviceApproval(
      id: Long,
      job: Long,
      binding: ByteArray,
      device: AndroidLocalAiDevice,
    ): Boolean {
      val owner = modelSetupOwner()
      // The approval id and job id must be positive, and the binding must be 32 bytes.
      require(id > 0 && job > 0 && binding.size == 32)
      return saveLocalAiDeviceApprovalNative(owner, id, job, binding, device)
    }

    /**
     * Reads a message's text for local AI. The request is the JSON key itself, limited to 4096
     * bytes.
     */
    @Throws(JSONException::class)
    fun readLocalAiMessageSource(key: JSONObject): JSONObject {
      val owner = modelSetupOwner()
      val value = key.toString().toByteArray(Charsets.UTF_8)
      return try {
        // The key must encode to 1 to 4096 UTF-8 bytes.
        require(value.size in 1..4096)
        val response = readLocalAiMessageSourceNative(owner, value)
        try {
          // The reply must be 1 to 524,288 bytes (512 KiB). A larger reply is rejected after the
          // native call but still wiped.
          require(response.size in 1..512 * 1024)
          JSONObject(String(response, Charsets.UTF_8))
        } finally { response.fill(0) }
      } finally { value.fill(0) }
    }

    /**
     * Wraps the draft in {"expected": ..., "payload": draft}. A null expected revision is sent as
     * JSON null.
     */
    fun readLocalAiDraftTarget(
      expected: String?,
      draft: JSONObject,
    ): JSONObject {
      val owner = modelSetupOwner()
      val value = JSONObject()
        .put("expected", expected ?: JSONObject.NULL)
        .put("payload", draft)
        .toString()
        .toByteArray(Charsets.UTF_8)
      return try {
        // The request must be at most 3 MiB, which is 3,145,728 bytes.
        require(value.size in 1..3 * 1024 * 1024)
        val response = readLocalAiDraftTargetNative(owner, value)
        try {
          // Only small replies are accepted here: 1 to 4096 bytes.
          require(response.size in 1..4096)
          JSONObject(String(response, Charsets.UTF_8))
        } finally { response.fill(0) }
      } finally { value.fill(0) }
    }

    /**
     * Builds the same request shape as readLocalAiDraftTarget, but accepts a reply of up to 512
     * KiB.
     */
    @Throws(JSONException::class)
    fun readLocalAiEditorSource(
      expected: String?,
      draft: JSONObject,
    ): JSONObject {
      val owner = modelSetupOwner()
      val value = JSONObject()
        .put("expected", expected ?: JSONObject.NULL)
        .put("payload", draft)
        .toString()
        .toByteArray(Charsets.UTF_8)
      return try {
        // Uses the same 3 MiB request limit as the draft-target read.
        require(value.size in 1..3 * 1024 * 1024)
        val response = readLocalAiEditorSourceNative(owner, value)
        try {
          require(response.size in 1..512 * 1024)
          JSONObject(String(response, Charsets.UTF_8))
        } finally { response.fill(0) }
      } finally { value.fill(0) }
    }

    /**
     * The cancelled flag is passed to native code as the same AtomicBoolean instance the caller
     * holds.
     */
    @Throws(JSONException::class)
    fun insertReviewedLocalAiReply(
      payload: JSONObject,
      cancelled: AtomicBoolean,
    ): JSONObject {
      val owner = modelSetupOwner()
      val value = payload.toString().toByteArray(Charsets.UTF_8)
      return try {
        // The request may be up to 3 MiB, and the reply below up to 2 MiB (2,097,152 bytes).
        require(value.size in 1..3 * 1024 * 1024)
        val response = insertReviewedLocalAiReplyNative(owner, value, cancelled)
        try {
          require(response.size in 1..2 * 1024 * 1024)
          JSONObject(String(response, Charsets.UTF_8))
        } finally { response.fill(0) }
      } finally { value.fill(0) }
    }

        /**
         * Returns the suggestion as plain text decoded from UTF-8, not as JSON.
         */
        fun generateLocalAiSuggestion(
            source: JSONObject,
            job: Long,
            binding: ByteArray,
            device: AndroidLocalAiDevice
        ): String {
            val owner = modelSetupOwner()
            // The job id must be positive and the binding 32 bytes, checked before any encoding.
            require(job > 0L && binding.size == 32)
            val encoded = source.toString().toByteArray(Charsets.UTF_8)
            return try {
                // The source JSON must encode to 1 to 3,145,728 bytes.
                require(encoded.size in 1..(3 * 1024 * 1024))
                val responseBytes = generateLocalAiSuggestionNative(owner, encoded, job, binding, device)
                try {
                    // A reply longer than 12,000 bytes, or an empty one, is rejected after the
                    // native call and still wiped.
                    require(responseBytes.size in 1..12_000)
                    responseBytes.toString(Charsets.UTF_8)
                } finally {
                    responseBytes.fill(0)
                }
            } finally {
                encoded.fill(0)
            }
        }

        /**
         * Reads the saved models as a JSON object; the raw bytes are zeroed afterwards.
         */
        fun savedLocalModels(): JSONObject {
            val bytes = savedLocalModelsNative(modelSetupOwner())
            return try {
                JSONObject(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        }

        /**
         * The catalog payload may be at most 65,536 bytes and the signature at most 8,192. Both
         * may be empty as far as this check goes.
         */
        fun acceptLocalModelCatalog(payload: ByteArray, signature: ByteArray): JSONArray {
            val owner = modelSetupOwner()
            require(payload.size <= 64 * 1024 && signature.size <= 8 * 1024)
            // The reply is a JSON array, not an object.
            val bytes = acceptLocalModelCatalogNative(owner, payload, signature)
            return try {
                JSONArray(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        }

        /**
         * Returns the available model choices as a JSON array and wipes the raw bytes.
         */
        fun localModelChoices(): JSONArray {
            val bytes = localModelChoicesNative(modelSetupOwner())
            return try {
                JSONArray(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        }

        fun reviewLocalModel(id: String): JSONObject {
            val owner = modelSetupOwner()
            val encoded = id.toByteArray(Charsets.UTF_8)
            // The same 1 to 96 byte id rule as the other review calls, written here as 1..96.
            require(encoded.size in 1..96)
            val bytes = reviewLocalModelNative(owner, encoded)
            return try {
                JSONObject(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        }

        /**
         * Cancels a model review by its token; the token is not checked on the Kotlin side.
         */
        fun cancelLocalModelReview(token: Long): Boolean {
            return cancelLocalModelReviewNative(modelSetupOwner(), token)
        }

        /**
         * The method reads source.fd but never closes source. The caller must keep the descriptor
         * open for the duration of the call and close it afterwards.
         */
        fun importLocalModel(
            token: Long,
            job: Long,
            binding: ByteArray,
            source: ParcelFileDescriptor
        ): JSONObject {
            val owner = modelSetupOwner()
            // The token, the job id and the 32-byte binding are checked before the fd is read.
            require(token > 0L && job > 0L && binding.size == 32)
            val bytes = importLocalModelNative(
                owner,
                token,
                job,
                binding,
                source.fd
            )
            return try {
                JSONObject(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        }

        /**
         * A null id is sent as zero bytes. A non-null id must be 1 to 96 bytes, so "" is rejected
         * while null is accepted.
         */
        fun reviewLocalModelManagement(id: String?): JSONObject {
            val owner = modelSetupOwner()
            val encoded = (id ?: "").toByteArray(Charsets.UTF_8)
            require(
                encoded.size <= 96 &&
                    (id == null || encoded.isNotEmpty())
            )
            val bytes = reviewLocalModelManagementNative(owner, encoded)
            return try {
                JSONObject(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        }

        /**
         * All three values are checked before the native apply. The reply bytes are zeroed after
         * parsing.
         */
        fun applyLocalModelManagement(
            token: Long,
            job: Long,
            binding: ByteArray
        ): JSONObject {
            val owner = modelSetupOwner()
            require(
                token > 0L && job > 0L && binding.size == 32
            )
            val bytes = applyLocalModelManagementNative(
                owner,
                token,
                job,
                binding
            )
            return try {
                JSONObject(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        }

        /**
         * The reply of request() is parsed as a JSON object.
         */
        fun cacheSettings(account: String): JSONObject {
            return JSONObject(
                request(
                    JSONObject()
                        .put("operation", "cache_settings")
                        .put("account", account)
                )
            )
        }

        /**
         * The quota goes into the command as a JSON number with no range check here.
         */
        fun setCacheQuota(account: String, quota: Long): JSONObject {
            return JSONObject(
                request(
                    JSONObject()
                        .put("operation", "set_cache_quota")
                        .put("account", account)
                        .put("quota", quota)
                )
            )
        }

        fun gmailLabelSettings(account: String): JSONObject {
            return JSONObject(
                request(
                    JSONObject()
                        .put("operation", "gmail_label_settings")
                        .put("account", account)
                )
            )
        }

        /**
         * A null label, and a null cursor, are sent as explicit JSON null rather than left out.
         * read and category default to "all".
         */
        fun cachedGmailLabel(
            account: String,
            label: String?,
            cursor: JSONObject? = null,
            read: String = "all",
            category: String = "all"
        ): JSONObject {
            return JSONObject(
                request(
                    JSONObject()
                        .put("operation", "gmail_cached_label")
                        .put("account", account)
                        .put("label", label ?: JSONObject.NULL)
                        .put("cursor", cursor ?: JSONObject.NULL)
                        .put("read", read)
                        .put("category", category)
                )
            )
        }

        /**
         * This is the only Gmail cache call here that parses its reply as an array.
         */
        fun gmailCacheStatus(): JSONArray {
            return JSONArray(request(JSONObject().put("operation", "gmail_cache_status")))
        }

        /**
         * The reply is discarded, so only an exception reports a failed registration.
         */
        fun register(entry: LocalAccount) {
            request(
                if (entry.config.connection is Connection.Imap) {
                    // IMAP accounts register with the full connection settings from imapSettings.
                    JSONObject()
                        .put("operation", "register_imap")
                        .put("config", imapSettings(entry))
                } else {
                    // Every other connection type registers as a local Gmail account with only its
                    // id and email.
                    JSONObject()
                        .put("operation", "register_gmail_local")
                        .put(
                            "config",
                            JSONObject()
                                .put("id", entry.id)
                                .put("email", entry.config.email),
                        )
                },
            )
        }

        /**
         * Applies a staged workspace import for one account and returns the native "applied" flag
         * after matching the receipt.
         */
        fun applyStagedWorkspace(entry: LocalAccount): Boolean {
            check(Looper.myLooper() != Looper.getMainLooper())
            // Checked before reading the pending import, so a closed session fails with
            // ANDROID-CORE-CLOSED.
            if (handle == 0L) {
                throw IllegalStateException("ANDROID-CORE-CLOSED")
            }
            // checkNotNull throws IllegalStateException when there is no staged workspace import.
            val pending = checkNotNull(entry.pendingWorkspaceImport)
            // The pending import is validated against the account's current config before anything
            // is encoded.
            pending.validate(entry.config)
            val staged = StagedWorkspacePayload.encode(entry)
            return try {
                val responseBytes = applyStagedWorkspaceNative(handle, staged)
                try {
                    val response = JSONObject(responseBytes.toString(Charsets.UTF_8))
                    // The reply's receipt must equal the pending import's receipt. If it does not,
                    // check throws and the applied flag is never returned.
                    check(response.getString("receipt") == pending.receipt)
                    response.getBoolean("applied")
                } finally {
                    responseBytes.fill(0)
                }
            } finally {
                // The staged payload is wiped whether the apply succeeds or fails.
                staged.fill(0)
            }
        }

        /**
         * Works like applyStagedWorkspace, for staged templates.
         */
        fun applyStagedTemplates(entry: LocalAccount): Boolean {
            check(Looper.myLooper() != Looper.getMainLooper())
            if (handle == 0L) {
                throw IllegalStateException("ANDROID-CORE-CLOSED")
            }
            val pending = checkNotNull(entry.pendingTemplateImport)
            pending.validate(entry.config)
            val staged = StagedTemplatePayload.encode(entry)
            return try {
                // The staged payload may be at most 8 MiB (8,388,608 bytes). The size is checked
                // inside the try, so an oversized payload is still wiped.
                if (staged.size > 8 * 1024 * 1024) {
                    throw IllegalStateException("ANDROID-CORE-LIMIT")
                }
                val responseBytes = applyStagedTemplatesNative(handle, staged)
                try {
                    val response = JSONObject(responseBytes.toString(Charsets.UTF_8))
                    // Uses the same receipt match as the workspace path before trusting the
                    // "applied" flag.
                    check(response.getString("receipt") == pending.receipt)
                    response.getBoolean("applied")
                } finally {
                    responseBytes.fill(0)
                }
            } finally {
                staged.fill(0)
            }
        }

        /**
         * Creates a Delivery from a snapshot of the handle and a fresh sender token. The Delivery
         * does not track later closes of this Session.
         */
        fun beginDelivery(): Delivery {
            val current = handle
            if (current == 0L) {
                throw IllegalStateException("ANDROID-CORE-CLOSED")
            }
            return Delivery(current, beginSenderNative(current))
        }

        /**
         * Sends the review decision for one move request.
         */
        fun reviewMove(account: String, requestId: String, reviewed: Boolean): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "review_move")
                        .put("account", account)
                        .put("request", requestId)
                        .put("reviewed", reviewed),
                ),
            )

        /**
         * The original string is passed through as "original" with no check on the Kotlin side.
         */
        fun prepareMoveUndo(account: String, requestId: String, original: String): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "prepare_move_undo")
                        .put("account", account)
                        .put("request", requestId)
                        .put("original", original),
                ),
            )

        /**
         * pending_only filters the history, and before pages backwards. A null cursor is sent as
         * JSON null.
         */
        fun moveHistory(
            account: String,
            pendingOnly: Boolean,
            before: JSONObject? = null,
        ): JSONObject = JSONObject(
            request(
                JSONObject()
                    .put("operation", "move_history")
                    .put("account", account)
                    .put("pending_only", pendingOnly)
                    .put("before", before ?: JSONObject.NULL),
            ),
        )

        fun prepareMove(requestId: String, key: JSONObject, role: String): JSONObject {
            // Only "archive", "trash" and "junk" are accepted; any other role throws
            // IllegalArgumentException.
            require(role == "archive" || role == "trash" || role == "junk")
            return JSONObject(
                request(
                    JSONObject()
                        .put("operation", "prepare_move")
                        .put("request", requestId)
                        .put("key", key)
                        .put("role", role),
                ),
            )
        }

        /**
         * Moves to an explicit destination. expected_inventory is passed as given.
         */
        fun prepareFolderMove(
            requestId: String,
            key: JSONObject,
            destination: String,
            expectedInventory: String,
        ): JSONObject = JSONObject(
            request(
                JSONObject()
                    .put("operation", "prepare_folder_move")
                    .put("request", requestId)
                    .put("key", key)
                    .put("destination", destination)
                    .put("expected_inventory", expectedInventory),
            ),
        )

        /**
         * Returns all moves recorded for a message key as an array.
         */
        fun messageMoves(key: JSONObject): JSONArray =
            JSONArray(
                request(
                    JSONObject()
                        .put("operation", "message_moves")
                        .put("key", key),
                ),
            )

        /**
         * The reply is ignored; a failure surfaces only as an exception.
         */
        fun cancelMove(account: String, requestId: String) {
            request(
                JSONObject()
                    .put("operation", "cancel_move")
                    .put("account", account)
                    .put("request", requestId),
            )
        }

        fun setActionFolder(
            account: String,
            role: String,
            folder: String?,
            expected: String,
        ): JSONObject {
            // Uses the same three-role rule as prepareMove. A null folder is sent as JSON null,
            // and expected is always sent.
            require(role == "archive" || role == "trash" || role == "junk")
            return JSONObject(
                request(
                    JSONObject()
                        .put("operation", "set_action_folder")
                        .put("account", account)
                        .put("role", role)
                        .put("folder", folder ?: JSONObject.NULL)
                        .put("expected", expected),
                ),
            )
        }

        /**
         * Has the same paging shape as moveHistory, for flag changes.
         */
        fun flagHistory(
            account: String,
            pendingOnly: Boolean,
            before: JSONObject? = null,
        ): JSONObject = JSONObject(
            request(
                JSONObject()
                    .put("operation", "flag_history")
                    .put("account", account)
                    .put("pending_only", pendingOnly)
                    .put("before", before ?: JSONObject.NULL),
            ),
        )

        fun flagDisplay(key: JSONObject): JSONObject = JSONObject(
            request(
                JSONObject()
                    .put("operation", "flag_display")
                    .put("key", key),
            ),
        )

        fun prepareFlag(
            requestId: String,
            key: JSONObject,
            flag: String,
            desired: Boolean,
        ): JSONObject {
            // Only "seen" and "flagged" can be changed; desired is the wanted final value.
            require(flag == "seen" || flag == "flagged")
            return JSONObject(
                request(
                    JSONObject()
                        .put("operation", "prepare_flag")
                        .put("request", requestId)
                        .put("key", key)
                        .put("flag", flag)
                        .put("desired", desired),
                ),
            )
        }

        /**
         * The native reply is either the literal text null, which maps to Kotlin null, or a JSON
         * object.
         */
        fun flagIntent(account: String, requestId: String): JSONObject? =
            request(
                JSONObject()
                    .put("operation", "flag_intent")
                    .put("account", account)
                    .put("request", requestId),
            ).let { response -> if (response == "null") null else JSONObject(response) }

        /**
         * Copies request, revision and token out of the intent. A missing field throws
         * JSONException before anything is sent.
         */
        fun resumeFlag(account: String, intent: JSONObject): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "resume_flag")
                        .put("account", account)
                        .put("request", intent.getString("request"))
                        .put("revision", intent.getLong("revision"))
                        .put("token", intent.getString("token")),
                ),
            )

        // The Session nested class's calendar, reminder, priority, invitation and inbox operations.
        // Each operation builds a JSON command, sends it through the session and decodes the reply.
        @Throws(JSONException::class)
        fun cancelFlag(account: String, intent: JSONObject) {
            // Takes the same three intent fields as resumeFlag; the reply is discarded.
            request(JSONObject()
                .put("operation", "cancel_flag")
                .put("account", account)
                .put("request", intent.getString("request"))
                .put("revision", intent.getLong("revision"))
                .put("token", intent.getString("token")))
        }

        /**
         * Returns the pending-arrival list for an account as a JSON object.
         */
        @Throws(JSONException::class)
        fun pendingArrivals(account: String) =
            JSONObject(request(JSONObject().put("operation", "pending_arrivals").put("account", account)))

        @Throws(JSONException::class)
        fun acknowledgeArrivals(
            account: String,
            keys: org.json.JSONArray,
            receipt: String? = null,
        ) {
            val command = JSONObject()
                .put("operation", "acknowledge_arrivals")
                .put("account", account)
                .put("keys", keys)
            // The receipt key is left out entirely when null, instead of being sent as JSON null.
            receipt?.let { command.put("receipt", it) }
            request(command)
        }

        @Throws(JSONException::class)
        fun dismissArrivals(account: String) {
            // The reply is discarded; only an exception reports failure.
            request(JSONObject().put("operation", "dismiss_arrivals").put("account", account))
        }

        @Throws(JSONException::class)
        fun cachedInvitationPreview(key: JSONObject, part: JSONObject): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "cached_invitation_preview")
                        .put("key", key)
                        .put("part", part),
                ),
            )

        @Throws(JSONException::class)
        fun indexCachedInvitations(account: String): JSONObject =
            JSONObject(request(JSONObject().put("operation", "index_cached_invitations").put("account", account)))

        /**
         * Prepares an invitation reply. The event index and request id are passed without checks
         * here.
         */
        @Throws(JSONException::class)
        fun prepareInvitationResponse(
            key: JSONObject,
            part: JSONObject,
            event: Int,
            requestId: String,
        ): JSONObject = JSONObject(
            request(
                JSONObject()
                    .put("operation", "prepare_invitation_response")
                    .put("key", key)
                    .put("part", part)
                    .put("event", event)
                    .put("request", requestId),
            ),
        )

        /**
         * Approves a prepared response under its review number with the chosen answer.
         */
        @Throws(JSONException::class)
        fun approveInvitationResponse(review: Long, choice: String): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "approve_invitation_response")
                        .put("review", review)
                        .put("choice", choice),
                ),
            )

        @Throws(JSONException::class)
        fun closeInvitationResponse(review: Long) {
            // The reply is ignored, as with the other close and cancel commands.
            request(JSONObject().put("operation", "close_invitation_response").put("review", review))
        }

        fun nextCalendarReminder(): Long? {
            val result = request(JSONObject().put("operation", "next_calendar_reminder"))
            // The reply is either the literal null or a decimal number. Anything else makes
            // toLong() throw NumberFormatException.
            return if (result == "null") null else result.toLong()
        }

        /**
         * toBooleanStrict accepts only the texts true and false and throws
         * IllegalArgumentException for anything else, such as "null".
         */
        fun calendarReminderAlertCurrent(id: String): Boolean =
            request(
                JSONObject()
                    .put("operation", "calendar_reminder_alert_current")
                    .put("request", id),
            ).toBooleanStrict()

        /**
         * Returns every stored reminder as an array.
         */
        fun calendarReminders(): org.json.JSONArray =
            org.json.JSONArray(request(JSONObject().put("operation", "calendar_reminders")))

        fun calendarReminderPreview(
            target: JSONObject,
            window: JSONObject,
            timezone: String,
        ): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "calendar_reminder_preview")
                        .put("target", target)
                        .put("window", window)
                        .put("timezone", timezone),
                ),
            )

        /**
         * lead_minutes and show_title are nested under an "options" object. The reply is the
         * updated reminder list as an array.
         */
        fun scheduleCalendarReminder(
            id: String,
            target: JSONObject,
            window: JSONObject,
            timezone: String,
            lead: Int,
            showTitle: Boolean,
        ): org.json.JSONArray =
            org.json.JSONArray(
                request(
                    JSONObject()
                        .put("operation", "schedule_calendar_reminder")
                        .put("request", id)
                        .put("target", target)
                        .put("window", window)
                        .put("timezone", timezone)
                        .put(
                            "options",
                            JSONObject()
                                .put("lead_minutes", lead)
                                .put("show_title", showTitle),
                        ),
                ),
            )

        /**
         * Dismissing also returns the reminder list as an array.
         */
        fun dismissCalendarReminder(id: String): org.json.JSONArray =
            org.json.JSONArray(
                request(JSONObject().put("operation", "dismiss_calendar_reminder").put("request", id)),
            )

        @Throws(JSONException::class)
        fun dueCalendarReminder(): JSONObject? {
            val result = request(JSONObject().put("operation", "due_calendar_reminder"))
            // A due reminder comes back as a JSON object, and none as the literal null.
            return if (result == "null") null else JSONObject(result)
        }

        /**
         * Confirms a receipt is ready; the reply must be exactly true or false.
         */
        @Throws(JSONException::class)
        fun calendarReminderReady(receipt: Long): Boolean =
            request(JSONObject().put("operation", "calendar_reminder_ready").put("receipt", receipt))
                .toBooleanStrict()

        /**
         * Reports whether a reminder was delivered; the reply must be a strict boolean.
         */
        @Throws(JSONException::class)
        fun finishCalendarReminder(receipt: Long, success: Boolean): Boolean =
            request(
                JSONObject()
                    .put("operation", "finish_calendar_reminder")
                    .put("receipt", receipt)
                    .put("success", success),
            ).toBooleanStrict()

        /**
         * Returns the raw reply string, unparsed.
         */
        @Throws(JSONException::class)
        internal fun requestLocalCaldavReview(
            receipt: Long,
            calendar: JSONObject,
            id: String,
            revision: String,
        ): String = request(
            JSONObject()
                .put("operation", "review_local_caldav_form")
                .put("receipt", receipt)
                .put("calendar", calendar)
                .put("id", id)
                .put("revision", revision),
        )

        /**
         * The connection object copies account, endpoint, username and generation from the
         * credential key. A null expected revision becomes JSON null.
         */
        @Throws(JSONException::class)
        internal fun saveLocalCaldavForm(
            connection: CalendarCredentialKey,
            calendar: JSONObject,
            collection: String,
            id: String,
            expected: String?,
            fields: JSONObject,
            zone: String,
        ): JSONObject = JSONObject(
            request(
                JSONObject()
                    .put("operation", "save_local_caldav_form")
                    .put(
                        "connection",
                        JSONObject()
                            .put("account_id", connection.account)
                            .put("endpoint", connection.endpoint)
                            .put("username", connection.username)
                            .put("generation", connection.generation),
                    )
                    .put("calendar", calendar)
                    .put("collection", collection)
                    .put("id", id)
                    .put(
                        "expected",
                        expected ?: JSONObject.NULL,
                    )
                    .put("fields", fields)
                    .put("device_zone", zone),
            ),
        )

        /**
         * The reply must be a decimal handle, which becomes a second Session. The caller must
         * close that Session separately.
         */
        fun calendarSetupSession(): Session =
            Session(request(JSONObject().put("operation", "caldav_setup_session")).toLong())

        /**
         * Returns the raw reply string of the setup step.
         */
        @Throws(JSONException::class)
        fun calendarSetup(command: JSONObject) =
            request(JSONObject().put("operation", "caldav_setup").put("command", command))

        /**
         * Sends the calendar under the operation name calendar_bounds_backfill.
         */
        @Throws(JSONException::class)
        fun advanceCalendarBounds(calendar: JSONObject): JSONObject =
            JSONObject(
                request(JSONObject().put("operation", "calendar_bounds_backfill").put("calendar", calendar)),
            )

        /**
         * floating and after become JSON null when absent.
         */
        fun calendarSourceView(
            calendar: JSONObject,
            window: JSONObject,
            floating: String?,
            after: Long? = null,
        ): JSONObject = JSONObject(
            request(
                JSONObject()
                    .put("operation", "calendar_source_view")
                    .put("calendar", calendar)
                    .put("window", window)
                    .put("floating", floating ?: JSONObject.NULL)
                    .put("after", after ?: JSONObject.NULL),
            ),
        )

        /**
         * Reads the owned-write status for a Google calendar selector.
         */
        @Throws(JSONException::class)
        fun googleCalendarOwnedWriteStatus(selector: JSONObject): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "google_calendar_owned_write_status")
                        .put("selector", selector),
                ),
            )

        @Throws(JSONException::class)
        fun beginGoogleCalendarOwnedWrite(selector: JSONObject): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "begin_google_calendar_owned_write")
                        .put("selector", selector),
                ),
            )

        /**
         * Starts Google calendar setup for an account id and email.
         */
        @Throws(JSONException::class)
        fun beginGoogleCalendar(account: String, email: String): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "begin_google_calendar")
                        .put("account", account)
                        .put("email", email),
                ),
            )

        @Throws(JSONException::class)
        fun googleCalendarCatalog(selector: JSONObject): JSONObject =
            JSONObject(
                request(JSONObject().put("operation", "google_calendar_catalog").put("selector", selector)),
            )

        /**
         * Takes no arguments; the reply is a JSON object.
         */
        @Throws(JSONException::class)
        fun googleCalendarAccounts(): JSONObject =
            JSONObject(request(JSONObject().put("operation", "google_calendar_accounts")))

        /**
         * A null after cursor is sent as JSON null; the reply is a page object.
         */
        @Throws(JSONException::class)
        fun googleCalendarView(
            selector: JSONObject,
            calendar: JSONObject,
            window: JSONObject,
            after: JSONObject? = null,
        ): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "google_calendar_view")
                        .put("selector", selector)
                        .put("calendar", calendar)
                        .put("window", window)
                        .put("after", after ?: JSONObject.NULL),
                ),
            )

        /**
         * Both removal and discarding setup return strict booleans.
         */
        fun removeGoogleCalendar(selector: JSONObject): Boolean =
            request(JSONObject().put("operation", "remove_google_calendar").put("selector", selector))
                .toBooleanStrict()

        fun discardGoogleCalendarSetup(selector: JSONObject): Boolean =
            request(
                JSONObject()
                    .put("operation", "discard_google_calendar_setup")
                    .put("selector", selector),
            ).toBooleanStrict()

        /**
         * Lists the calendars of one provider and account as an array.
         */
        @Throws(JSONException::class)
        fun calendarCatalog(provider: String, account: String): org.json.JSONArray =
            org.json.JSONArray(
                request(
                    JSONObject().put("operation", "calendar_catalog").put("provider", provider).put("account", account),
                ),
            )

        /**
         * The page size is fixed at 50 entries per call.
         */
        @Throws(JSONException::class)
        fun calendarWindow(calendar: JSONObject, window: JSONObject, after: JSONObject? = null): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "calendar_window")
                        .put("calendar", calendar)
                        .put("window", window)
                        .put("after", after ?: JSONObject.NULL)
                        .put("limit", 50),
                ),
            )

        /**
         * A null after cursor becomes JSON null.
         */
        @Throws(JSONException::class)
        fun prioritySenderRules(account: String, after: String? = null): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "priority_sender_rules")
                        .put("account", account)
                        .put("after", after ?: JSONObject.NULL),
                ),
            )

        /**
         * The rule object is sent back as given; the reply is a strict boolean.
         */
        @Throws(JSONException::class)
        fun removePrioritySenderRule(rule: JSONObject): Boolean =
            request(JSONObject().put("operation", "remove_priority_sender_rule").put("rule", rule))
                .toBooleanStrict()

        @Throws(JSONException::class)
        fun priorityContext(key: JSONObject): JSONObject =
            JSONObject(request(JSONObject().put("operation", "priority_context").put("key", key)))

        /**
         * The choice is nested under "choice". The revision is renamed source_revision, and a null
         * category becomes JSON null.
         */
        @Throws(JSONException::class)
        fun setPriorityChoice(key: JSONObject, revision: String, scope: String, category: String?): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "set_priority_choice")
                        .put(
                            "choice",
                            JSONObject()
                                .put("key", key)
                                .put("source_revision", revision)
                                .put("scope", scope)
                                .put("category", category ?: JSONObject.NULL),
                        ),
                ),
            )

        /**
         * The page size is fixed at 50. Omitted cursor and account are sent as JSON null, and read
         * and category default to "all".
         */
        fun inbox(
            cursor: JSONObject? = null,
            read: String = "all",
            category: String = "all",
            account: String? = null,
        ): JSONObject = JSONObject(request(
            JSONObject()
                .put("operation", "inbox")
                .put("cursor", cursor ?: JSONObject.NULL)
                .put("limit", 50)
                .put("read", read)
                .put("category", category)
                .put("account", account ?: JSONObject.NULL),
        ))

        /**
         * All parameters are sent unchanged, with a null account sent as JSON null.
         */
        @Throws(JSONException::class)
        fun refreshCachedSelection(
            keys: org.json.JSONArray,
            query: String,
            read: String,
            category: String,
            account: String?,
        ): JSONObject = JSONObject(request(
            JSONObject()
                .put("operation", "cached_selection")
                .put("keys", keys)
                .put("query", query)
                .put("read", read)
                .put("category", category)
                .put("account", account ?: JSONObject.NULL),
        ))

        /**
         * Unlike inbox, search sends no limit field.
         */
        fun search(
            query: String,
            read: String = "all",
            category: String = "all",
            account: String? = null,
            cursor: JSONObject? = null,
        ): JSONObject = JSONObject(request(
            JSONObject()
                .put("operation", "search")
                .put("query", query)
                .put("cursor", cursor ?: JSONObject.NULL)
                .put("read", read)
                .put("category", category)
                .put("account", account ?: JSONObject.NULL),
        ))

        /**
         * Returns the per-account sync status as an array.
         */
        @Throws(JSONException::class)
        fun inboxSyncStatus(): org.json.JSONArray =
            org.json.JSONArray(request(JSONObject().put("operation", "inbox_sync_status")))

        // Assembles JSON commands for the native core, calls it, and decodes the replies.
        class PreparedExport(
            val token: String,
            val source: WorkspaceExportSource,
        )

        /**
         * Reads one shelved draft by account and id.
         */
        fun readShelvedDraft(account: String, id: String): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "read_shelved_draft")
                        .put("account", account)
                        .put("id", id),
                ),
            )

        /**
         * Lists the fields of one template revision as an array.
         */
        fun templateFields(account: String, id: String, revision: String): JSONArray =
            JSONArray(
                request(
                    JSONObject()
                        .put("operation", "template_fields")
                        .put("account", account)
                        .put("id", id)
                        .put("revision", revision),
                ),
            )

        /**
         * Always encodes every section, credentials included, whatever the caller will later
         * choose.
         */
        fun reviewWorkspace(bundle: WorkspaceBundle) {
            check(Looper.myLooper() != Looper.getMainLooper())
            // Checked only after the thread check, so a closed session on a worker thread fails
            // here with ANDROID-CORE-CLOSED.
            check(handle != 0L) { "ANDROID-CORE-CLOSED" }
            val encoded = bundle.encode(
                credentials = true,
                templates = true,
                focused = true,
                preferences = true,
            )
            // Buffers are wiped after use since they may carry account data.
            try {
                // The native reply is zero-filled without being read, so only an exception reports
                // a problem.
                reviewWorkspaceNative(handle, encoded).fill(0)
            } finally {
                encoded.fill(0)
            }
        }

        /**
         * Calls requestNative directly instead of request(), so the MaxRequestBytes cap does not
         * apply. The reply is decoded as binary source data, not text.
         */
        fun exportWorkspaceSource(
            entries: List<LocalAccount>,
            templates: Boolean,
            focused: Boolean,
        ): WorkspaceExportSource {
            check(Looper.myLooper() != Looper.getMainLooper())
            check(handle != 0L) { "ANDROID-CORE-CLOSED" }
            // Exports 1 to 100 accounts. An empty list or 101 entries fails with
            // IllegalStateException.
            check(entries.isNotEmpty() && entries.size <= 100)
            // Any account with pending staged content blocks the export.
            check(entries.none(LocalAccount::hasPendingContent))
            // IMAP accounts carry their full settings. Every other account is described as "gmail"
            // with only its id and email.
            val accounts = JSONArray().apply {
                entries.forEach { account ->
                    put(
                        if (account.config.connection is Connection.Imap) {
                            JSONObject()
                                .put("provider", "imap")
                                .put("config", imapSettings(account))
                        } else {
                            JSONObject()
                                .put("provider", "gmail")
                                .put(
                                    "config",
                                    JSONObject()
                                        .put("id", account.id)
                                        .put("email", account.config.email),
                                )
                        },
                    )
                }
            }
            val payload = JSONObject()
                .put("operation", "workspace_export")
                .put("accounts", accounts)
                .put("templates", templates)
                .put("focused", focused)
                .toString()
                .toByteArray(Charsets.UTF_8)
            // The payload is wiped in the outer finally, and the reply bytes in the inner one.
            try {
                return requestNative(handle, payload).let { response ->
                    try {
                        // The decoded source must list exactly the requested account ids, in the
                        // same order.
                        WorkspaceExportSource.decode(response).also { source ->
                            check(source.accounts == entries.map(LocalAccount::id))
                            check(
                                source.bundle.manifest.accounts.map { it.email.lowercase(Locale.ROOT) } ==
                                    entries.map { it.config.email.lowercase(Locale.ROOT) },
                            )
                        }
                    } finally {
                        // The reply is zero-filled after decoding or after a failed check.
                        response.fill(0)
                    }
                }
            } finally {
                // Wipes the request payload however the export ends.
                payload.fill(0)
            }
        }

        /**
         * Goes through request(), so the 2 MiB cap and the closed-session check apply. It returns
         * a token together with the decoded source.
         */
        fun prepareWorkspaceExport(
            entries: List<LocalAccount>,
            templates: Boolean,
            focused: Boolean,
        ): PreparedExport {
            // Applies the same 1 to 100 account limit and pending-content rule as
            // exportWorkspaceSource.
            check(entries.isNotEmpty() && entries.size <= 100)
            check(entries.none(LocalAccount::hasPendingContent))
            // Builds the same accounts array as exportWorkspaceSource.
            val accounts = JSONArray().apply {
                entries.forEach { account ->
                    put(
                        if (account.config.connection is Connection.Imap) {
                            JSONObject()
                                .put("provider", "imap")
                                .put("config", imapSettings(account))
                        } else {
                            JSONObject()
                                .put("provider", "gmail")
                                .put(
                                    "config",
                                    JSONObject()
                                        .put("id", account.id)
                                        .put("email", account.config.email),
                                )
                        },
                    )
                }
            }
            val response = JSONObject(
                request(
                    JSONObject()
                        .put("operation", "workspace_export_prepare")
                        .put("accounts", accounts)
                        .put("templates", templates)
                        .put("focused", focused),
                ),
            )
            // The reply must have exactly the keys "token" and "source"; any extra or missing key
            // fails the check.
            check(response.keys().asSequence().toSet() == setOf("token", "source"))
            val token = response.getString("token")
            // The token must be a canonical random (version 4, IETF variant) UUID.
            val parsedToken = UUID.fromString(token)
            // toString() of a parsed UUID is lowercase and canonical, so an uppercase token fails
            // the equality check. variant() == 2 is the IETF layout.
            check(parsedToken.toString() == token && parsedToken.version() == 4 && parsedToken.variant() == 2)
            // The source object is serialized back to UTF-8 so that WorkspaceExportSource.decode
            // sees the same byte form it decodes elsewhere.
            val sourceBytes = response.getJSONObject("source").toString().toByteArray(Charsets.UTF_8)
            val source = try {
                WorkspaceExportSource.decode(sourceBytes).also {
                    // Only the account id list is checked here; the emails are not compared.
                    check(it.accounts == entries.map(LocalAccount::id))
                }
            } finally {
                // The serialized source is zero-filled after decoding.
                sourceBytes.fill(0)
            }
            return PreparedExport(token, source)
        }

        /**
         * Asks whether the prepared export identified by its token is still current; the reply
         * must be a strict boolean.
         */
        fun workspaceExportCurrent(prepared: PreparedExport): Boolean =
            request(
                JSONObject()
                    .put("operation", "workspace_export_current")
                    .put("token", prepared.token),
            ).toBooleanStrict()

        /**
         * Releases the prepared export by its token; the reply must be a strict boolean.
         */
        fun releaseWorkspaceExport(prepared: PreparedExport): Boolean =
            request(
                JSONObject()
                    .put("operation", "workspace_export_release")
                    .put("token", prepared.token),
            ).toBooleanStrict()

        /**
         * Fetches the source through exportWorkspaceSource, with all of its checks, and merges it
         * with the manifest, the accounts and the optional preferences.
         */
        fun exportWorkspaceBundle(
            entries: List<LocalAccount>,
            manifest: Manifest,
            templates: Boolean,
            focused: Boolean,
            preferences: AppPreferences? = null,
        ): WorkspaceBundle =
            WorkspaceExportBundle.merge(
                manifest,
                entries,
                exportWorkspaceSource(entries, templates, focused),
                templates,
                focused,
                preferences,
            )

        /**
         * Like exportWorkspaceSource, this bypasses request() and decodes the binary reply as a
         * TemplateExportSource.
         */
        fun exportTemplateSource(entry: LocalAccount): TemplateExportSource {
            check(Looper.myLooper() != Looper.getMainLooper())
            check(handle != 0L) { "ANDROID-CORE-CLOSED" }
            // An account with pending staged content cannot export templates.
            check(!entry.hasPendingContent)
            // IMAP accounts use template_export with the full settings. Every other account uses
            // template_export_gmail with id and email only.
            val payload = if (entry.config.connection is Connection.Imap) {
                JSONObject()
                    .put("operation", "template_export")
                    .put("config", imapSettings(entry))
            } else {
                JSONObject()
                    .put("operation", "template_export_gmail")
                    .put(
                        "config",
                        JSONObject()
                            .put("id", entry.id)
                            .put("email", entry.config.email),
                    )
            }.toString().toByteArray(Charsets.UTF_8)
            try {
                return requestNative(handle, payload).let { response ->
                    try {
                        TemplateExportSource.decode(response).also {
                            // The decoded source must belong to the requested account id.
                            check(it.account == entry.id)
                        }
                    } finally {
                        response.fill(0)
                    }
                }
            } finally {
                // The request bytes are zero-filled once the call ends.
                payload.fill(0)
            }
        }

        /**
         * Lists the templates of one account as an array.
         */
        fun templates(account: String): JSONArray =
            JSONArray(
                request(
                    JSONObject()
                        .put("operation", "template_list")
                        .put("account", account),
                ),
            )

        fun template(account: String, id: String, revision: String): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "template_get")
                        .put("account", account)
                        .put("id", id)
                        .put("revision", revision),
                ),
            )

        /**
         * A null expected revision becomes JSON null, as for a new template.
         */
        fun saveTemplate(account: String, template: JSONObject, expected: String?): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "template_save")
                        .put("account", account)
                        .put("template", template)
                        .put("expected", expected ?: JSONObject.NULL),
                ),
            )

        /**
         * Removal needs the exact revision; the reply must be a strict boolean.
         */
        fun removeTemplate(account: String, id: String, revision: String): Boolean =
            request(
                JSONObject()
                    .put("operation", "template_remove")
                    .put("account", account)
                    .put("id", id)
                    .put("revision", revision),
            ).toBooleanStrict()

        /**
         * omit_signature defaults to false; the values object is sent unchanged.
         */
        fun renderTemplate(
            account: String,
            id: String,
            revision: String,
            values: JSONObject,
            omitSignature: Boolean = false,
        ): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "template_render")
                        .put("account", account)
                        .put("id", id)
                        .put("revision", revision)
                        .put("values", values)
                        .put("omit_signature", omitSignature),
                ),
            )

        /**
         * Returns recipient suggestions for a query as an array.
         */
        fun recipientSuggestions(account: String, query: String): JSONArray =
            JSONArray(
                request(
                    JSONObject()
                        .put("operation", "recipient_suggestions")
                        .put("account", account)
                        .put("query", query),
                ),
            )

        /**
         * Has the same paging shape as cachedGmailLabel, for one folder.
         */
        fun cachedFolder(
            account: String,
            folder: String,
            cursor: JSONObject? = null,
            read: String = "all",
            category: String = "all",
        ): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "cached_folder")
                        .put("account", account)
                        .put("folder", folder)
                        .put("cursor", cursor ?: JSONObject.NULL)
                        .put("read", read)
                        .put("category", category),
                ),
            )

        fun cachedConversation(key: JSONObject): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "cached_conversation")
                        .put("key", key),
                ),
            )

        fun cachedMessage(key: JSONObject): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "cached_message")
                        .put("key", key),
                ),
            )

        /**
         * The reply must be exactly true or false.
         */
        fun cachedBodyAvailable(key: JSONObject): Boolean =
            request(
                JSONObject()
                    .put("operation", "cached_body_available")
                    .put("key", key),
            ).toBooleanStrict()

        /**
         * The id is sent under "request".
         */
        fun resolveComposeHandoff(account: String, id: String): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "resolve_compose_handoff")
                        .put("account", account)
                        .put("request", id),
                ),
            )

        /**
         * Sends 20 freshly generated random UUID strings as the "ids" list on every call.
         */
        fun prepareForward(key: JSONObject, prefix: String): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "prepare_forward")
                        .put("key", key)
                        .put("prefix", prefix)
                        .put(
                            "ids",
                            JSONArray((0 until 20)
                                .map { UUID.randomUUID().toString() }),
                        ),
                ),
            )

        /**
         * The identities list is sent as a JSON array of strings.
         */
        fun notificationReplyContext(key: JSONObject, identities: List<String>): JSONObject =
            JSONObject(
                request(
                    JSONObject()
                        .put("operation", "notification_reply_context")
                        .put("key", key)
                        .put("identities", JSONArray(identities)),
                ),
            )

        // Builds JSON commands for the native mail core and passes them to the native layer.
        fun prepareReply(key: JSONObject, replyAll: Boolean, identities: List<String>): JSONObject = JSONObject(request(
            JSONObject().put("operation", "prepare_reply")
                .put("key", key)
                .put("reply_all", replyAll)
                .put("identities", JSONArray(identities))
        ))

        /**
         * Returns the raw attachment bytes. The payload has no "operation" key, because it goes to
         * its own native entry point.
         */
        fun readAttachment(key: JSONObject, section: JSONArray): ByteArray {
            check(Looper.myLooper() != Looper.getMainLooper())
            val payload = JSONObject().put("key", key)
                .put("section", section).toString().toByteArray(Charsets.UTF_8)
            // The request payload is zeroed. The returned bytes belong to the caller.
            return try { readAttachmentNative(handle, payload) } finally { payload.fill(0) }
        }

        /**
         * Returns the native reply string without parsing it.
         */
        fun validateServerSearch(query: String): String = request(
            JSONObject().put("operation", "validate_server_search").put("query", query)
        )

        /**
         * Pages Gmail actions for a Gmail account.
         */
        fun gmailActionPage(
            entry: LocalAccount,
            before:Long? = null,
            limit:Int = 50,
            pendingOnly:Boolean = false
        ): JSONObject {
            // Only Gmail accounts are allowed; limit must be 1 to 100 and before, when given, must
            // be positive. For example, limit 0 or before 0 throws IllegalArgumentException.
            require(entry.config.connection is Connection.Gmail && limit in 1..100 && (before == null || before > 0))
            return JSONObject(request(
                JSONObject().put("operation","gmail_action_page")
                    .put("config",JSONObject().put("id",entry.id).put("email",entry.config.email))
                    .put("before",before ?: JSONObject.NULL)
                    .put("limit",limit)
                    .put("pending_only",pendingOnly)
            ))
        }

        /**
         * Prepares a batch of Gmail actions for one account.
         */
        fun prepareGmailActionBatch(
            entry:LocalAccount,
            items:JSONArray,
            action:String
        ): JSONObject {
            // A batch holds 1 to 100 items. The action string is passed on without checks here.
            require(entry.config.connection is Connection.Gmail && items.length() in 1..100)
            return JSONObject(request(
                JSONObject().put("operation","gmail_prepare_action_batch")
                    .put("config",JSONObject().put("id",entry.id).put("email",entry.config.email))
                    .put("items",items)
                    .put("action",action)
            ))
        }

        fun prepareGmailLabelMoveBatch(
            entry: LocalAccount,
            items: JSONArray,
            destination: String,
            revision: String
        ): JSONObject {
            // Uses the same Gmail-only rule and 1 to 100 item limit as prepareGmailActionBatch.
            require(entry.config.connection is Connection.Gmail && items.length() in 1..100)
            return JSONObject(request(JSONObject()
                .put("operation", "gmail_prepare_label_move_batch")
                .put("config", JSONObject().put("id", entry.id).put("email", entry.config.email))
                .put("items", items)
                .put("destination", destination)
                .put("revision", revision)))
        }

        /**
         * Only Gmail accounts may ask for move choices.
         */
        fun gmailMoveChoices(entry:LocalAccount): JSONObject {
            require(entry.config.connection is Connection.Gmail)
            return JSONObject(request(
                JSONObject().put("operation","gmail_move_choices")
                    .put("config",JSONObject().put("id",entry.id).put("email",entry.config.email))
            ))
        }

        /**
         * The reply must be a strict boolean.
         */
        fun checkGmailLabelMove(key: JSONObject, id: String): Boolean = request(
            JSONObject().put("operation", "gmail_check_label_move")
                .put("key", key)
                .put("request", id)
        ).toBooleanStrict()

        /**
         * A null source label becomes JSON null; the thread and history ids are renamed to snake
         * case.
         */
        fun prepareGmailLabelMove(
            key: JSONObject,
            thread: String,
            history: String,
            id: String,
            source: String?,
            destination: String,
            revision: String
        ): JSONObject = JSONObject(request(
            JSONObject().put("operation", "gmail_prepare_label_move")
                .put("key", key)
                .put("thread_id", thread)
                .put("history_id", history)
                .put("request", id)
                .put("source", source ?: JSONObject.NULL)
                .put("destination", destination)
                .put("revision", revision)
        ))

        fun gmailActionSnapshot(key: JSONObject): JSONObject = JSONObject(request(
            JSONObject().put("operation", "gmail_action_snapshot").put("key", key)
        ))

        /**
         * Prepares one Gmail action using the same thread and history fields as the label move.
         */
        fun prepareGmailAction(
            key:JSONObject,
            thread:String,
            history:String,
            id:String,
            action:String
        ): JSONObject = JSONObject(request(
            JSONObject().put("operation","gmail_prepare_action")
                .put("key",key)
                .put("thread_id",thread)
                .put("history_id",history)
                .put("request",id)
                .put("action",action)
        ))

        /**
         * Both review and cancel return the raw reply string.
         */
        fun reviewGmailAction(
            key: JSONObject,
            id: String,
            thread: String,
            history: String
        ): String = request(
            JSONObject().put("operation", "gmail_review_action")
                .put("key", key)
                .put("request", id)
                .put("thread_id", thread)
                .put("history_id", history)
        )

        fun cancelGmailAction(key: JSONObject, id: String): String = request(
            JSONObject().put("operation", "gmail_cancel_action")
                .put("key", key)
                .put("request", id)
        )

        /**
         * Like readAttachment, this returns raw bytes. The file descriptor string is parsed as
         * JSON before it is embedded.
         */
        fun readGmailAttachment(
            key: JSONObject,
            inventory: GmailInventory,
            file: GmailFile
        ): ByteArray {
            // Refused on the main looper thread.
            check(Looper.myLooper() != Looper.getMainLooper())
            val payload = JSONObject().put("key", key)
                .put("thread_id", inventory.thread)
                .put("history_id", inventory.history)
                .put("file", JSONObject(file.descriptor)).toString().toByteArray(Charsets.UTF_8)
            // The request is zeroed; the attachment bytes are returned to the caller.
            return try { readGmailAttachmentNative(handle, payload) } finally { payload.fill(0) }
        }

        /**
         * include_inline defaults to false; the reply is an array of file records.
         */
        fun draftFiles(
            account: String,
            ids: List<String>,
            includeInline: Boolean = false
        ) = JSONArray(request(
            JSONObject().put("operation", "compose_files").put("account", account)
                .put("ids", JSONArray(ids)).put("include_inline", includeInline)
        ))

        /**
         * The reply is a JSON string literal. JSONTokener decodes its escapes, and the cast throws
         * ClassCastException if the reply is any other JSON value.
         */
        fun sanitizeComposeHtml(html: String): String = request(
            JSONObject().put("operation", "sanitize_compose_html").put("html", html)
        ).let { JSONTokener(it).nextValue() } as String

        /**
         * Shares attachFileNative with attachFiles and attachFile. This payload is the only one of
         * the three with an "operation" key, and its reply is an array.
         */
        fun normalizeInlineImages(files: JSONArray, content: ByteArray): JSONArray {
            check(Looper.myLooper() != Looper.getMainLooper())
            val payload = JSONObject().put("operation", "normalize_inline_images")
                .put("files", files).toString().toByteArray(Charsets.UTF_8)
            return try {
                // The content bytes are passed to native code but not wiped here; only the payload
                // and the reply are zeroed.
                val result = attachFileNative(handle, payload, content)
                try {
                    JSONArray(result.toString(Charsets.UTF_8))
                } finally { result.fill(0) }
            } finally { payload.fill(0) }
        }

        /**
         * Attaches several files from one content buffer. preserve_active defaults to true.
         */
        fun attachFiles(
            account:String,
            expected:String?,
            draft:JSONObject,
            files:JSONArray,
            content:ByteArray,
            preserveActive:Boolean=true
        ): JSONObject {
            check(Looper.myLooper() != Looper.getMainLooper())
            val payload = JSONObject().put("account", account)
                .put("expected", expected ?: JSONObject.NULL)
                .put("preserve_active", preserveActive)
                .put("draft", draft).put("files", files).toString().toByteArray(Charsets.UTF_8)
            return try {
                // The reply is decoded as a JSON object and then wiped.
                val result = attachFileNative(handle, payload, content)
                try {
                    JSONObject(result.toString(Charsets.UTF_8))
                } finally { result.fill(0) }
            } finally { payload.fill(0) }
        }

        /**
         * Attaches a single file with its own id, name and media type.
         */
        fun attachFile(
            account: String,
            expected: String?,
            draft: JSONObject,
            id: String,
            name: String,
            mediaType: String,
            content: ByteArray
        ): JSONObject {
            check(Looper.myLooper() != Looper.getMainLooper())
            val payload = JSONObject().put("account", account)
                .put("expected", expected ?: JSONObject.NULL)
                .put("draft", draft).put("id", id).put("name", name)
                .put("media_type", mediaType).toString().toByteArray(Charsets.UTF_8)
            return try {
                // The request payload and the reply are zeroed; the content array is left to the
                // caller.
                val result = attachFileNative(handle, payload, content)
                try {
                    JSONObject(result.toString(Charsets.UTF_8))
                } finally { result.fill(0) }
            } finally { payload.fill(0) }
        }

        /**
         * A reply of the literal null means there is no draft and yields Kotlin null.
         */
        fun loadDraft(account: String): JSONObject? = request(
            JSONObject().put("operation", "load_draft").put("account", account)
        ).takeUnless { it == "null" }?.let(::JSONObject)

        fun shelvedDrafts(account: String) = JSONArray(request(
            JSONObject().put("operation", "shelved_drafts").put("account", account)
        ))

        /**
         * Returns the raw reply string.
         */
        fun shelveDraft(account: String, expected: String?) = request(
            JSONObject().put("operation", "shelve_draft").put("account", account)
                .put("expected", expected ?: JSONObject.NULL)
        )

        /**
         * reviewed_html is JSON null unless the caller passes reviewed HTML.
         */
        fun restoreShelvedDraft(
            account: String,
            id: String,
            expected: String?,
            reviewedHtml: String? = null
        ): JSONObject = JSONObject(request(
            JSONObject().put("operation", "restore_shelved_draft").put("account", account)
                .put("id", id).put("expected", expected ?: JSONObject.NULL)
                .put("reviewed_html", reviewedHtml ?: JSONObject.NULL)
        ))

        /**
         * Identifies the failed message by both row and request id.
         */
        fun returnFailedCompose(
            account: String,
            row: Long,
            requestId: String
        ): JSONObject = JSONObject(request(
            JSONObject().put("operation", "return_failed_compose").put("account", account)
                .put("row", row).put("request", requestId)
        ))

        /**
         * A null expected revision becomes JSON null, as for a draft with no saved revision.
         */
        fun saveDraft(account: String, expected: String?, draft: JSONObject) = JSONObject(request(
            JSONObject().put("operation", "save_draft").put("account", account)
                .put("expected", expected ?: JSONObject.NULL).put("draft", draft)
        ))

        /**
         * The reply is discarded; only an exception reports that the account cannot be removed.
         */
        fun checkRemoval(account: String) {
            request(JSONObject().put("operation", "removal_check").put("account", account))
        }

        /**
         * Queues a draft with its request id and revision.
         */
        fun queueCompose(
            account: String,
            requestId: String,
            revision: String,
            draft: JSONObject
        ) = JSONObject(request(
            JSONObject().put("operation", "queue_compose").put("account", account)
                .put("request", requestId).put("revision", revision)
                .put("draft", draft)
        ))

        /**
         * The identities list becomes a JSON array.
         */
        fun queueNotificationReply(
            key: JSONObject,
            requestId: String,
            body: String,
            identities: List<String>
        ) = JSONObject(request(
            JSONObject().put("operation", "queue_notification_reply").put("key", key)
                .put("request", requestId)
                .put("body", body).put("identities", JSONArray(identities))
        ))

        fun folderSettings(account: String): JSONObject = JSONObject(request(
            JSONObject().put("operation", "folder_settings").put("account", account)
        ))

        /**
         * A null folder becomes JSON null, and the expected value is always sent.
         */
        fun setSentFolder(account: String, folder: String?, expected: String): JSONObject =
            JSONObject(request(JSONObject()
                .put("operation", "set_sent_folder").put("account", account)
                .put("folder", folder ?: JSONObject.NULL).put("expected", expected)))

        /**
         * The default page size is 100, and a null before cursor becomes JSON null.
         */
        fun sentFilings(
            account: String,
            before: Long? = null,
            limit: Int = 100,
        ): JSONArray =
            JSONArray(request(JSONObject()
                .put("operation", "sent_filings").put("account", account)
                .put("before", before ?: JSONObject.NULL).put("limit", limit)))

        /**
         * Returns the revision of the given sent filing only when it is ready to be filed again
         * automatically, and null otherwise.
         */
        fun automaticSentFilingRevision(
            account: String,
            row: Long,
        ): Long? {
            // Asks for one filing before row + 1. For example, row 41 sends before 42 with limit
            // 1. Math.addExact throws ArithmeticException for Long.MAX_VALUE. An empty page yields
            // null.
            val item = sentFilings(account, Math.addExact(row, 1), 1).optJSONObject(0) ?: return null
            // Every condition must hold: the same row, state "ready", a current connection,
            // can_recheck, no review reason, zero attempts, and retry_after not later than the
            // current Unix time in seconds.
            if (item.getLong("row") != row ||
                item.getString("state") != "ready" ||
                !item.getBoolean("connection_current") ||
                !item.getBoolean("can_recheck") ||
                !item.isNull("review_reason") ||
                item.getInt("attempts") != 0 ||
                item.getLong("retry_after") > System.currentTimeMillis() / 1000
            ) return null
            // Reached only when all of those conditions pass.
            return item.getLong("revision")
        }

        /**
         * Uses a fixed page of 100. queued_only narrows the page.
         */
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
         * Uses the same operation as composeOutboxPage, with saved_sent_only true instead of
         * queued_only.
         */
        fun composeSavedSentPage(account: String, before: Long?): JSONObject =
            JSONObject(request(JSONObject()
                .put("operation", "compose_outbox_page").put("account", account)
                .put("before", before ?: JSONObject.NULL).put("limit", 100)
                .put("saved_sent_only", true)))

        fun composeOutbox(account: String): JSONArray =
            JSONArray(request(JSONObject()
                .put("operation", "compose_outbox").put("account", account)))

        /**
         * The reply is the literal null when there is no saved sent message.
         */
        fun savedSentMessage(account: String, row: Long, requestId: String): JSONObject? {
            val result = request(JSONObject()
                .put("operation", "saved_sent_message").put("account", account)
                .put("row", row).put("request", requestId))
            return if (result == "null") null else JSONObject(result)
        }

        /**
         * Uses the same null convention as savedSentMessage.
         */
        fun composeQueueStatus(account: String, row: Long, requestId: String): JSONObject? {
            val result = request(JSONObject()
                .put("operation", "compose_queue_status").put("account", account)
                .put("row", row).put("request", requestId))
            return if (result == "null") null else JSONObject(result)
        }

        /**
         * Uses the same null convention for the delivery window.
         */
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

        /**
         * The reply is ignored.
         */
        fun cancelComposeQueue(account: String, row: Long, requestId: String) {
            request(JSONObject()
                .put("operation", "cancel_compose_queue").put("account", account)
                .put("row", row).put("request", requestId))
        }

        fun restoreCancelledCompose(account: String, row: Long, requestId: String): JSONObject =
            JSONObject(request(JSONObject()
                .put("operation", "restore_cancelled_compose").put("account", account)
                .put("row", row).put("request", requestId)))

        /**
         * The reply is ignored; only an exception signals failure.
         */
        fun removeAfterCredentials(account: String) {
            request(JSONObject().put("operation", "remove_after_credentials").put("account", account))
        }

        /**
         * Opens a Verification scoped to one account's inbox, which allows a single Gmail turn.
         */
        fun beginInboxRead(account: String): Verification {
            val target = handle
            // A snapshot of the handle is checked, so a close on another thread cannot change the
            // value in between.
            check(target != 0L) { "ANDROID-CORE-CLOSED" }
            val encoded = account.toByteArray(Charsets.UTF_8)
            try {
                // inboxScoped = true blocks a second Gmail turn and makes gmailBody pass the scope
                // flag to native code.
                return Verification(
                    owner = target,
                    token = beginInboxReadNative(target, encoded),
                    inboxScoped = true,
                )
            } finally {
                // The account id bytes are zero-filled after the native call returns or throws.
                encoded.fill(0)
            }
        }

        /**
         * A general Verification: the first Gmail turn uses this token, and each later turn gets a
         * new one.
         */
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

        /**
         * Starts a native pairing from the listen or connect command and wraps the reply in a
         * Pairing.
         */
        private fun startPairing(command: JSONObject): Pairing {
            check(Looper.myLooper() != Looper.getMainLooper())
            val target = handle
            check(target != 0L) { "ANDROID-CORE-CLOSED" }
            val encoded = command.toString().toByteArray(Charsets.UTF_8)
            try {
                // The reply holds the pairing token, an optional descriptor and the two permission
                // flags.
                val result = pairingStartNative(target, encoded)
                return try {
                    val parsed = JSONObject(String(result, Charsets.UTF_8))
                    // A missing or non-numeric token throws JSONException here, before the inner
                    // try.
                    val token = parsed.getLong("token")
                    // A started pairing with an unusable reply is cancelled natively before failing.
                    try {
                        // A token of zero or less is treated as an unusable reply.
                        check(token > 0L) { "PAIRING-FORMAT" }
                        Pairing(
                            owner = target,
                            token = token,
                            descriptor = parsed.takeIf { !it.isNull("descriptor") }?.getString("descriptor"),
                            sendsAccounts = parsed.getBoolean("sends_accounts"),
                            credentialsAllowed = parsed.getBoolean("credentials_allowed"),
                        )
                    } catch (_: Exception) {
                        // Any failure while building the Pairing cancels the native pairing under
                        // the parsed token and reports PAIRING-FORMAT.
                        pairingCancelNative(target, token)
                        throw IllegalStateException("PAIRING-FORMAT")
                    }
                } finally { result.fill(0) }
            } finally { encoded.fill(0) }
        }

        /**
         * Not synchronized. The handle is cleared before closeNative, so a second close on the
         * same thread does nothing.
         */
        override fun close() {
            check(Looper.myLooper() != Looper.getMainLooper())
            val current = handle
            handle = 0L
            if (current != 0L) closeNative(current)
        }
  }

    /**
     * Runs network operations under a network token from the owning Session's handle. The Gmail
     * paths switch tokens per turn, while the IMAP and calendar paths always use the current
     * token.
     */
    class Verification internal constructor(
        private val owner: Long,
        token: Long,
        private val inboxScoped: Boolean = false,
    ) : AutoCloseable {
        /**
         * Once set by close(), checkCurrent fails with ANDROID-CORE-CANCELLED.
         */
        private val closed = AtomicBoolean(false)
        /**
         * Set by cancel(); it is never cleared, so a cancelled Verification stays unusable.
         */
        private val cancelled = AtomicBoolean(false)
        /**
         * Guards the turn state and the token swap. cancel() and close() take the same lock.
         */
        private val gmailTurnLock = Any()
        /**
         * False until the first Gmail turn. After that, every new turn asks for a fresh network
         * token.
         */
        private var gmailTurnUsed = false
        /**
         * True while a Gmail native call is running; a second concurrent Gmail call fails with
         * ANDROID-CORE-BUSY.
         */
        private var gmailInFlight = false
        /**
         * Volatile because cancel and close read it from other threads while beginGmailTurn may
         * replace it.
         */
        @Volatile private var token = token

        /**
         * Example: a general Verification calls gmailProfile with token T0, then gmailLabels. The
         * second turn calls beginNetworkNative, gets T1 and stores it, so cancel and close now act
         * on T1.
         */
        private fun beginGmailTurn(): Long = synchronized(gmailTurnLock) {
            checkCurrent()
            check(!gmailInFlight) { "ANDROID-CORE-BUSY" }
            if (gmailTurnUsed) {
                // An inbox-scoped Verification gets exactly one Gmail turn; a second one fails
                // with ANDROID-CORE-INPUT.
                check(!inboxScoped) { "ANDROID-CORE-INPUT" }
                // Each later turn gets a fresh network token; inbox-scoped reads allow only one turn.
                token = beginNetworkNative(owner)
            }
            gmailTurnUsed = true
            // Set under the lock and cleared only in endGmailTurn, so each turn is released
            // exactly once.
            gmailInFlight = true
            token
        }

        /**
         * Ends the native token used for this turn. The finally clears the in-flight flag even if
         * ending fails, so the object does not stay stuck as busy.
         */
        private fun endGmailTurn(turn: Long) {
            try {
                endNetworkNative(owner, turn)
            } finally {
                synchronized(gmailTurnLock) { gmailInFlight = false }
            }
        }

        /**
         * Reads the Gmail profile, which is gmailRead's default branch when no other flag is set.
         */
        fun gmailProfile(
            context: Context,
            expected: LocalAccount,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject = gmailRead(context, expected, access, scopes, sync = false)

        /**
         * Fetches only inbox headers through the inboxHeaders branch.
         */
        fun gmailInboxHeaders(
            context: Context,
            expected: LocalAccount,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject = gmailRead(context, expected, access, scopes, sync = false, inboxHeaders = true)

        /**
         * Follow-up requires a policy; the follow-up branch uses requireNotNull on it.
         */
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
            sync = false,
            discoveryPolicy = policy,
            inboxFollowUp = true,
        )

        /**
         * Runs a full sync. The default policy is built from the same context.
         */
        fun gmailSync(
            context: Context,
            expected: LocalAccount,
            access: CharArray,
            scopes: List<String>,
            policy: AttachmentNetworkPolicy = AttachmentNetworkPolicy(context),
        ): JSONObject = gmailRead(
            context, expected, access, scopes,
            sync = true, discoveryPolicy = policy,
        )

        /**
         * The access chars are wiped here as well as inside gmailRead, so validation failures
         * before gmailRead also clear them.
         */
        fun gmailReplyContext(
            context: Context,
            expected: LocalAccount,
            key: JSONObject,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject = try {
            // The key must belong to this account and to the gmail provider; otherwise it throws
            // IllegalArgumentException.
            require(key.getString("account") == expected.id && key.getString("provider") == "gmail")
            val messageId = key.getString("message_id")
            // Message ids are 1 to 256 chars of letters, digits, underscore or hyphen.
            require(Regex("[a-zA-Z0-9_-]{1,256}").matches(messageId))
            // The reply-context flag comes before message in the dispatch, so this reaches the
            // reply-context call and not the body call.
            gmailRead(
                context, expected, access, scopes,
                sync = false, message = messageId, replyContext = true,
            )
        } finally { access.fill('\u0000') }

        /**
         * Fetches one message body. For an inbox-scoped Verification the body call is told so.
         */
        fun gmailBody(
            context: Context,
            expected: LocalAccount,
            key: JSONObject,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject = try {
            // Uses the same account and provider rule as gmailReplyContext.
            require(key.getString("account") == expected.id && key.getString("provider") == "gmail")
            val messageId = key.getString("message_id")
            // Uses the same message id pattern as the reply-context read.
            require(Regex("[a-zA-Z0-9_-]{1,256}").matches(messageId))
            gmailRead(context, expected, access, scopes, sync = false, message = messageId)
        } finally { access.fill('\u0000') }

        /**
         * Lists the account's Gmail labels through the labels branch.
         */
        fun gmailLabels(
            context: Context,
            expected: LocalAccount,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject = gmailRead(context, expected, access, scopes, sync = false, labels = true)

        // The nested Verification class holds the Gmail and Google Calendar request paths, which check
        // their inputs, wipe the secret characters and bytes they touch, and hand work to the native layer.

        fun gmailAttachments(
            context: Context,
            expected: LocalAccount,
            key: JSONObject,
            inventory: GmailInventory,
            part: String?,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject {
            // access is wiped in the finally even when the key or part checks fail first.
            return try {
                require(key.getString("account") == expected.id && key.getString("provider") == "gmail")
                val messageId = key.getString("message_id")
                require(messageId.matches(Regex("[a-zA-Z0-9_-]{1,256}")))
                // The part may be null, empty, or dotted numbers such as "1.2.3", up to 256 chars.
                // For example, "1.a" fails.
                require(part == null || part.length <= 256 && (
                    part.isEmpty() || part.matches(Regex("[0-9]+(\\.[0-9]+)*"))
                ))
                // The positional arguments fill message, inventory and part. Since inventory comes
                // before message in the dispatch, the attachments call is chosen.
                gmailRead(context, expected, access, scopes, false, messageId, inventory, part)
            } finally {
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
            // The finally wipes the access chars on every path.
            return try {
                // The request must be in the 8-4-4-4-12 hex layout of a UUID; either letter case
                // is accepted.
                require(request.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")))
                // Passing only actionRequest selects the action call. The reply must echo the
                // account and request in its "intent".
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
                // The row must be positive, with the same UUID-form request rule as gmailAction.
                require(row > 0 && request.matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")))
                // The row and request travel as a Pair. The reply's record must echo account,
                // provider, row id and request.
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
                // The query must not be blank, and must have at most 2048 UTF-16 chars, at most
                // 512 code points and no control characters. read must be one of the three listed
                // values, and after must be positive when given.
                require(query.isNotBlank() && query.length <= 2048 && query.codePointCount(0, query.length) <= 512 &&
                    query.none(Char::isISOControl) && read in setOf("all", "read", "unread") &&
                    (after == null || after > 0))
                // read becomes "seen": "read" maps to true, "unread" to false and "all" to JSON
                // null. For example, "unread" sends seen false.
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
            // The upgrade_owned_write kind is refused on this public path and the access chars are
            // wiped first. Only googleCalendarOwnedWrite builds that kind.
            if (read.optString("kind") == "upgrade_owned_write") {
                access.fill('\u0000')
                error("GOOGLE-GRANT-PURPOSE")
            }
            // Every other read kind goes through the shared bound path, which wipes access.
            return googleCalendarReadBound(context, expected, read, access, scopes)
        }

        /**
         * Runs calendar creation work under a Google access lease tied to this account.
         */
        fun googleCalendarCreationWork(
            context: Context,
            expected: LocalAccount,
            work: JSONObject,
            lease: GoogleMailAccess,
        ): JSONObject {
            // !== compares references, so the lease must hold this exact LocalAccount instance. An
            // equal copy still fails with GOOGLE-GRANT-STALE.
            if (lease.account !== expected) error("GOOGLE-GRANT-STALE")
            // When the work is reconciling, read access is enough. Otherwise owned-write access is
            // requested. A missing reconcile key throws JSONException.
            val purpose = if (work.getBoolean("reconcile"))
                GoogleAccessPurpose.CALENDAR_READ
            else GoogleAccessPurpose.CALENDAR_OWNED_WRITE
            // The work's selector must name the same account id before any access is borrowed.
            require(work.getJSONObject("selector").getString("account") == expected.id)
            // The lease receives this Verification's cancel as a callback and supplies the access
            // chars and scopes to the bound call.
            return lease.useCalendarOwner(purpose, ::cancel) { access, scopes ->
                googleCalendarCreationWorkBound(context, expected, work, access, scopes)
            }
        }

        /**
         * The bound body of googleCalendarCreationWork. It checks state before and after network
         * setup and validates the reply account.
         */
        private fun googleCalendarCreationWorkBound(
            context: Context,
            expected: LocalAccount,
            work: JSONObject,
            access: CharArray,
            scopes: List<String>,
        ): JSONObject {
            return try {
                check(Looper.myLooper() != Looper.getMainLooper())
                // Checked before and after initializeNetworking, so a cancel during setup stops
                // the call before the request is built.
                checkCurrent()
                initializeNetworking(context)
                checkCurrent()
                // The token must be 1 to 8192 printable ASCII chars with no spaces, and the
                // account must be a Gmail one.
                require(expected.config.connection is Connection.Gmail && access.size in 1..8192 && access.none {
                    it < '!' || it.code >= 0x7f
                })
                // Parsing a copy of the work means that adding email and scopes does not change
                // the caller's object.
                val payload = JSONObject(work.toString())
                    .put("email", expected.config.email)
                    .put("scopes", JSONArray(scopes))
                // Charset.encode replaces bad input rather than throwing, but the ASCII rule above
                // means every char maps to one byte.
                val encodedAccess = Charsets.UTF_8.encode(java.nio.CharBuffer.wrap(access))
                val accessBytes = ByteArray(encodedAccess.remaining())
                try {
                    encodedAccess.get(accessBytes)
                    val requestBytes = payload.toString().toByteArray(Charsets.UTF_8)
                    try {
                        val responseBytes = googleCalendarCreationWorkNative(
                            owner, token, requestBytes, accessBytes,
                        )
                        try {
                            // The response is parsed before checkCurrent, so a cancel during the
                            // native call still fails after it returns.
                            val response = JSONObject(String(responseBytes, Charsets.UTF_8))
                            checkCurrent()
                            // The reply must name the expected account id.
                            check(response.getString("account") == expected.id)
                            response
                        } finally {
                            responseBytes.fill(0)
                        }
                    } finally {
                        requestBytes.fill(0)
                    }
                } finally {
                    accessBytes.fill(0)
                    // Clears both the copied access bytes and the encoder's backing array.
                    if (encodedAccess.hasArray()) encodedAccess.array().fill(0)
                }
            } finally {
                // The caller's access chars are zeroed on every path.
                access.fill('\u0000')
            }
        }

        /**
         * The only path that sends upgrade_owned_write. It uses the lease's owned-write method
         * with this Verification's cancel.
         */
        fun googleCalendarOwnedWrite(
            context: Context,
            expected: LocalAccount,
            pending: JSONObject,
            lease: GoogleMailAccess,
        ): JSONObject {
            // Uses the same reference-identity rule as googleCalendarCreationWork.
            if (lease.account !== expected) error("GOOGLE-GRANT-STALE")
            // The pending write must name this account; its generation is copied into the read
            // request.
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

        /**
         * The shared bound path for calendar reads. Unlike the creation path, it checks the token
         * and scopes before network setup.
         */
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
                require(expected.config.connection is Connection.Gmail)
                // The token must be 1 to 8192 printable ASCII chars without space, the same rule
                // as in gmailRead.
                require(access.size in 1..8192 && access.none { it < '!' || it.code >= 0x7f })
                // 1 to 32 scopes, each 1 to 512 chars.
                require(scopes.size in 1..32 && scopes.all { it.length in 1..512 })
                initializeNetworking(context)
                checkCurrent()
                val encodedAccess = Charsets.UTF_8.encode(java.nio.CharBuffer.wrap(access))
                val accessBytes = ByteArray(encodedAccess.remaining())
                try {
                    encodedAccess.get(accessBytes)
                    // The read object is nested unchanged under "read", next to the account, email
                    // and scopes.
                    val requestBytes = JSONObject()
                        .put("account", expected.id)
                        .put("email", expected.config.email)
                        .put("scopes", JSONArray(scopes))
                        .put("read", read)
                        .toString().toByteArray(Charsets.UTF_8)
                    try {
                        val responseBytes = googleCalendarReadNative(owner, token, requestBytes, accessBytes)
                        try {
                            val response = JSONObject(String(responseBytes, Charsets.UTF_8))
                            // A cancel or close that happens during the native call turns the
                            // reply into ANDROID-CORE-CANCELLED.
                            checkCurrent()
                            // The reply must echo the expected account id.
                            check(response.getString("account") == expected.id)
                            response
                        } finally {
                            responseBytes.fill(0)
                        }
                    } finally {
                        requestBytes.fill(0)
                    }
                } finally {
                    accessBytes.fill(0)
                    if (encodedAccess.hasArray()) encodedAccess.array().fill(0)
                }
            } finally {
                // The access chars are wiped however the read ends.
                access.fill('\u0000')
            }
        }

        // Verification runs Gmail and calendar requests through the native layer, checks the replies
        // against the expected account, and wipes secret buffers afterwards.

        private fun gmailRead(
            context: Context,
            expected: LocalAccount,
            access: CharArray,
            scopes: List<String>,
            sync: Boolean = false,
            message: String? = null,
            inventory: GmailInventory? = null,
            part: String? = null,
            actionRequest: String? = null,
            search: JSONObject? = null,
            send: Pair<Long, String>? = null,
            labels: Boolean = false,
            discoveryPolicy: AttachmentNetworkPolicy? = null,
            replyContext: Boolean = false,
            inboxHeaders: Boolean = false,
            inboxFollowUp: Boolean = false
        ): JSONObject =
            try {
                // The shared Gmail path. It validates inputs, sets up the network, encodes the
                // access token, builds a session JSON, runs one Gmail turn and checks the echoes
                // in the reply.
                check(Looper.myLooper() != Looper.getMainLooper())
                checkCurrent()
                require(expected.config.connection is Connection.Gmail)
                require(access.size in 1..8192 && access.all { it in '\u0021'..'\u007e' })
                // Enforces the same scope limits as the calendar path.
                require(scopes.size in 1..32 && scopes.all { it.length in 1..512 })
                // Networking is set up before the turn starts, and checkCurrent runs on both sides
                // of it.
                initializeNetworking(context)
                checkCurrent()
                val material = Charsets.UTF_8.encode(CharBuffer.wrap(access))
                val secret = ByteArray(material.remaining())
                try {
                    material.get(secret)
                    val session =
                        JSONObject()
                            .put("account", expected.id)
                            .put("email", expected.config.email)
                            .put("scopes", JSONArray(scopes))
                    // Optional fields are added only when present, so the native side sees only
                    // the keys that apply to this call.
                    if (message != null) session.put("message_id", message)
                    if (inventory != null) {
                        session.put("thread_id", inventory.thread).put("history_id", inventory.history)
                        // The part id is sent only together with the inventory; a part without an
                        // inventory is dropped.
                        if (part != null) session.put("part_id", part)
                    }
                    if (actionRequest != null) session.put("request", actionRequest)
                    if (send != null) session.put("row", send.first).put("request", send.second)
                    if (search != null)
                        session
                            .put("query", search.getString("query"))
                            .put("seen", search.get("seen"))
                            .put("after", search.get("after"))
                    // The invocation bytes are zeroed in the finally below.
                    val invocation = session.toString().toByteArray(Charsets.UTF_8)
                    try {
                        // Claims the single Gmail turn. It may swap in a new token and fails if
                        // another Gmail call is running.
                        val turn = beginGmailTurn()
                        try {
                            checkCurrent()
                            // The first matching flag picks the native call.
                            val encoded =
                                when {
                                    // Example: gmailAttachments sets both inventory and message,
                                    // and because the inventory test comes earlier,
                                    // gmailAttachmentsNative runs. gmailLabels sets only labels
                                    // and reaches gmailLabelsNative before the !sync profile
                                    // branch.
                                    inboxHeaders -> gmailSyncHeadersNative(owner, turn, invocation, secret)
                                    // Follow-up requires a discovery policy; a null policy fails
                                    // with IllegalArgumentException from requireNotNull.
                                    inboxFollowUp -> withInvitationDiscovery(requireNotNull(discoveryPolicy)) { discover ->
                                        gmailFollowUpNative(owner, turn, invocation, secret, discover)
                                    }
                                    replyContext -> gmailReplyContextNative(owner, turn, invocation, secret)
                                    labels -> gmailLabelsNative(owner, turn, invocation, secret)
                                    send != null -> gmailSendNative(owner, turn, invocation, secret)
                                    search != null -> gmailSearchNative(owner, turn, invocation, secret)
                                    actionRequest != null -> gmailActionNative(owner, turn, invocation, secret)
                                    inventory != null -> gmailAttachmentsNative(owner, turn, invocation, secret)
                                    // inboxScoped is true only for a Verification made by
                                    // beginInboxRead.
                                    message != null -> gmailBodyNative(owner, turn, invocation, secret, inboxScoped)
                                    // With no other flag set and sync false, the profile is read.
                                    // With sync true, the else branch runs a full sync with
                                    // invitation discovery.
                                    !sync -> gmailProfileNative(owner, turn, invocation, secret)
                                    else ->
                                        withInvitationDiscovery(discoveryPolicy ?: AttachmentNetworkPolicy(context)) { discover ->
                                            gmailSyncNative(owner, turn, invocation, secret, discover)
                                        }
                                }
                            try {
                                val body = JSONObject(encoded.toString(Charsets.UTF_8))
                                checkCurrent()
                                check(body.getString("account") == expected.id && body.getString("email").equals(expected.config.email, true))
                                // A body or reply-context read must return the message that was
                                // asked for.
                                if (message != null) check(body.getString("message_id") == message)
                                if (send != null) {
                                    val receipt = body.getJSONObject("record")
                                    val row = receipt.getJSONObject("entry")
                                    // A send must return a record for this account and provider
                                    // whose entry id and request equal the row and request that
                                    // were sent.
                                    check(
                                        receipt.getString("account") == expected.id &&
                                            receipt.getString("provider") == "gmail" &&
                                            row.getLong("id") == send.first &&
                                            row.getString("request") == send.second
                                    )
                                }
                                if (actionRequest != null) {
                                    val accepted = body.getJSONObject("intent")
                                    // An action's intent must echo this account and the exact
                                    // request id.
                                    check(accepted.getString("account") == expected.id && accepted.getString("request") == actionRequest)
                                }
                                body
                            } finally {
                                // The raw reply is zeroed after the checks, whether they pass or
                                // fail.
                                encoded.fill(0)
                            }
                        } finally {
                            // The turn ends even when parsing or checking fails, which frees the
                            // in-flight flag.
                            endGmailTurn(turn)
                        }
                    } finally {
                        invocation.fill(0)
                    }
                } finally {
                    secret.fill(0)
                    // Zeroes both the copy and the encoder's backing array.
                    if (material.hasArray()) material.array().fill(0)
                }
            } finally {
                // The caller's access chars are cleared on every path.
                access.fill('\u0000')
            }

        /**
         * Public, so callers can test for cancellation between steps. It throws the same code for
         * a cancelled or a closed Verification.
         */
        fun checkCurrent() {
            if (cancelled.get() || closed.get()) {
                throw IllegalStateException("ANDROID-CORE-CANCELLED")
            }
        }

        /**
         * Used by the IMAP paths. It encodes the password, enforces its size, sets up the network
         * and passes the account id bytes and password bytes to run.
         */
        private fun <T> withSecret(
            context: Context,
            account: String,
            password: CharArray,
            run: (ByteArray, ByteArray) -> T
        ): T {
            try {
                check(Looper.myLooper() != Looper.getMainLooper())
                checkCurrent()
                // newEncoder() reports malformed input, so a lone surrogate throws
                // CharacterCodingException. The outer finally still wipes the chars.
                val buffer = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password))
                val remaining = buffer.remaining()
                val bytes = ByteArray(remaining)
                try {
                    buffer.get(bytes)
                    // The password must encode to 1 to 4096 bytes. The check sits inside the try
                    // so the copied bytes are wiped when it fails.
                    check(remaining != 0 && remaining <= 4096)
                    initializeNetworking(context)
                    // Checked again after network setup, so a cancel during setup stops before the
                    // native call.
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
                    // The chars are wiped in this inner finally and again in the outer one. The
                    // outer wipe covers failures from the thread check, checkCurrent or encoding,
                    // which all happen before this try.
                    password.fill('\u0000')
                }
            } finally {
                password.fill('\u0000')
            }
        }

        /**
         * The vault supplies the password bytes for this calendar credential key. This method
         * wipes the payload and the reply but not the vault's bytes.
         */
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
                // The connection key sent to native code uses the same four fields as
                // saveLocalCaldavForm.
                val connectionKey =
                    JSONObject()
                        .put("account_id", key.account)
                        .put("endpoint", key.endpoint)
                        .put("username", key.username)
                        .put("generation", key.generation)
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

        /**
         * Checks whether the collection accepts creates. It uses the same vault flow and
         * connection key as syncCalendar.
         */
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

        /**
         * Verifies incoming access for one account. Account id and password bytes come from
         * withSecret.
         */
        fun verify(context: Context, account: String, password: CharArray) {
            withSecret(context, account, password) { id, secret ->
                verifyIncomingNative(owner, token, id, secret)
            }
            // Runs after the native call, so a cancel or close during it turns a successful
            // verification into ANDROID-CORE-CANCELLED.
            checkCurrent()
        }

        fun verifyOutgoing(context: Context, account: String, password: CharArray) {
            withSecret(context, account, password) { id, secret ->
                verifyOutgoingNative(owner, token, id, secret)
            }
            // Applies the same post-call check to outgoing verification.
            checkCurrent()
        }

        /**
         * The vault's account record, not the expected one, provides both the id and the IMAP
         * settings. withSecret's own account bytes are not used.
         */
        fun discoverFolders(context: Context, vault: AccountVault, expected: LocalAccount): JSONObject {
            return vault.withSendingCredential(expected) { account, password ->
                withSecret(context, account.id, password) { _, secret ->
                    val payload = imapSettings(account)
                        .toString().toByteArray(Charsets.UTF_8)

                    try {
                        // The payload is the bare IMAP settings object, without a wrapping
                        // "config" key.
                        val response = discoverFoldersNative(owner, token, payload, secret)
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
         * Runs or only checks a prepared move. verify_only is forwarded unchanged.
         */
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

        /**
         * Fetches one attachment section over IMAP with the vault's credential.
         */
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

        /**
         * Mirrors executeMove for flag changes, with the same payload shape.
         */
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
         * Returns the native "outcome" string for a sent-copy check without checking its value.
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
        /**
         * Discovers calendars for a credential key. The key's four fields form the whole payload.
         */
        fun discoverCalendar(
            context: Context,
            vault: CalendarCredentialVault,
            key: CalendarCredentialKey,
        ): JSONObject = vault.withPassword(key) { password ->
            // Network calls must not run on the main thread.
            check(Looper.myLooper() != Looper.getMainLooper())
            // Cancellation is checked on both sides of the network setup.
            checkCurrent()
            initializeNetworking(context)
            checkCurrent()
            val payload = JSONObject()
                .put("account_id", key.account)
                .put("endpoint", key.endpoint)
                .put("username", key.username)
                .put("generation", key.generation)
                .toString()
                .toByteArray(Charsets.UTF_8)

            try {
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
        /**
         * Dispatches a staged CalDAV create. The receipt, id and held revision are passed
         * unchanged for the native side to match.
         */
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
            // Uses the same checkCurrent before and after network setup as the other calendar
            // calls.
            checkCurrent()
            initializeNetworking(context)
            checkCurrent()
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

        // Runs searches, syncs, fetches and follow-ups against the native core and wipes the
        // request and response buffers after each call.
        fun syncInboxHeaders(
            context: Context,
            account: String,
            password: CharArray,
        ): Boolean = withSecret(context, account, password) { id, secret ->
            val response = syncInboxHeadersNative(owner, token, id, secret)
            // The reply is parsed and its account checked against the id passed in.
            try {
                val result = JSONObject(String(response, Charsets.UTF_8))
                // The reply must echo the same account id.
                check(result.getString("account") == account)
                // Returns whether recent flags were deferred.
                result.getBoolean("deferred_recent_flags")
            } finally {
                response.fill(0)
            }
        }

        // Runs with invitation discovery while the network lease is held; when the lease is
        // refused with "ATTACHMENT-WIFI" it runs without discovery instead.
        private fun <T> withInvitationDiscovery(policy: AttachmentNetworkPolicy, run: (Boolean) -> T): T {
            // policy.open receives cancel() as its callback. The lease it returns is held for the
            // whole run.
            val lease = try {
                policy.open { cancel() }
            } catch (error: IllegalStateException) {
                // Only a refusal with the exact message ATTACHMENT-WIFI falls back to running
                // without discovery; every other IllegalStateException is rethrown.
                if (error.message != "ATTACHMENT-WIFI") throw error
                // Without a lease, run receives false. For example, syncInbox then calls
                // syncInboxNative with discoverInvitations false.
                return run(false)
            }
            // use closes the lease after run, even if run throws.
            return lease.use { run(true) }
        }

        /**
         * Returns Unit, because the native follow-up call returns nothing.
         */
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

        /**
         * The discovery flag comes from whether the network lease was granted.
         */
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

        /**
         * withSecret's account bytes are unused here, because the request JSON carries the account
         * as a string next to the folder.
         */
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
         * seen and after become JSON null when absent; there is no discovery lease on this path.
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

        /**
         * Needs no credential. It still checks the thread and cancellation and sets up the
         * network.
         */
        fun remoteImages(
            context: Context,
            key: JSONObject,
            html: String,
            policy: AttachmentNetworkPolicy = AttachmentNetworkPolicy(context),
        ): JSONObject {
            check(Looper.myLooper() != Looper.getMainLooper())
            checkCurrent()
            initializeNetworking(context)
            checkCurrent()
            val request = JSONObject().put("key", key).put("expected_html", html)
                .toString().toByteArray(Charsets.UTF_8)
            try {
                // Here the lease decides allowDownload: true when a lease was granted, false when
                // it was refused with ATTACHMENT-WIFI.
                val response = withInvitationDiscovery(policy) { discover ->
                    remoteImagesNative(owner, token, request, discover)
                }
                try {
                    return JSONObject(String(response, Charsets.UTF_8)).also {
                        // A cancel during the download fails the call after the native reply
                        // returns.
                        checkCurrent()
                        // The reply's key must name the same account as the request key.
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
         * Fetches reply context over IMAP for a message key.
         */
        fun fetchReplyContext(
            context: Context,
            expected: LocalAccount,
            key: JSONObject,
            password: CharArray,
        ): JSONObject = withSecret(context, expected.id, password) { _, secret ->
            check(key.getString("account") == expected.id) { "ANDROID-CORE-INPUT" }
            // The key's account must equal the expected account before settings are built;
            // otherwise it fails with ANDROID-CORE-INPUT.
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
         * The account comes from the key itself. A key without "account" throws JSONException
         * before any secret is encoded.
         */
        fun fetchMessage(
            context: Context,
            key: JSONObject,
            password: CharArray,
            inboxOnly: Boolean = false,
        ): JSONObject = withSecret(context, key.getString("account"), password) { _, secret ->
            val request = key.toString().toByteArray(Charsets.UTF_8)

            try {
                // inboxOnly defaults to false and is forwarded unchanged.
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
         * The flag is set first so that checkCurrent fails at once. Taking the lock means the
         * token cancelled is not replaced halfway through by beginGmailTurn.
         */
        fun cancel() {
            cancelled.set(true)
            synchronized(gmailTurnLock) { cancelNetworkNative(owner, token) }
        }

        /**
         * closed is set before the native end, so concurrent steps fail at their next
         * checkCurrent. The native end uses whichever token is current, which for Gmail is the
         * last turn's token.
         */
        override fun close() {
            closed.set(true)
            synchronized(gmailTurnLock) { endNetworkNative(owner, token) }
        }
    }
}
