/*
 * Reads one content URI holding an email message into a byte array capped at 20 MiB, then either
 * previews it or extracts one attachment through NativeMailCore. Both paths go through
 * withContent, which checks the type, reads the bytes and zeroes them once the action ends. read
 * stores a SHA-256 digest with the preview, and prepareAttachment rereads the file and checks it
 * with message.matches before extracting.
 */
package app.garrania.android

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** Bounded content reader for one user-selected MIME source. */
object EmlFiles {
    private const val MIME = "message/rfc822"
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; MAX_MIB must stay equal because the TOO_LARGE message
     * quotes it.
     */
    private const val MAX_BYTES = 20 * 1024 * 1024
    const val MAX_MIB = 20

    /**
     * All four checks must pass, including the read-grant flag bit being set; any other intent
     * yields null.
     */
    fun fromIntent(intent: Intent): Uri? =
        if (intent.action == Intent.ACTION_VIEW &&
            intent.type.equals(MIME, ignoreCase = true) &&
            intent.data?.scheme == ContentResolver.SCHEME_CONTENT &&
            intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0
        ) {
            intent.data
        } else {
            null
        }

    /**
     * The bytes are zeroed when this block returns, so the digest has to be taken inside it.
     */
    suspend fun read(resolver: ContentResolver, uri: Uri): OpenEml = withContent(resolver, uri) {
        val document = try {
            NativeMailCore.previewEml(it)
        } catch (failure: IllegalStateException) {
            // Only this exact message becomes UNREADABLE; any other IllegalStateException
            // propagates unchanged.
            if (failure.message == "ANDROID-CORE-INPUT") {
                throw EmlOpenException(EmlOpenProblem.UNREADABLE)
            }
            throw failure
        }
        OpenEml(document, uri, digest(it))
    }

    suspend fun prepareAttachment(
        context: Context,
        message: OpenEml,
        attachment: EmlAttachment,
    ): AttachmentOpening.Prepared =
        withContent(context.contentResolver, message.uri) {
            // Data class equality means every field must match an attachment of this preview, or
            // IllegalArgumentException is thrown.
            require(attachment in message.document.attachments)
            // Stops part paths taken from the earlier preview from being applied to bytes that no
            // longer match it.
            if (!message.matches(it)) throw SourceChanged()
            val bytes = NativeMailCore.extractEmlAttachment(it, attachment.part)
            try {
                AttachmentOpening.prepare(
                    context,
                    attachment.name,
                    attachment.mediaType,
                    bytes,
                )
            } finally {
                // The extracted bytes are wiped whether prepare returns or throws, so anything
                // needed later must be copied out during prepare.
                bytes.fill(0)
            }
        }

    class SourceChanged : IOException()

    /**
     * The buffer handed to action is zeroed afterwards, so action must not keep or return it; T :
     * Any rules out a null result.
     */
    private suspend fun <T : Any> withContent(
        resolver: ContentResolver,
        uri: Uri,
        action: (ByteArray) -> T,
    ): T {
        require(uri.scheme == ContentResolver.SCHEME_CONTENT)
        /**
         * A null or different reported type falls back to the display name; a missing row or null
         * name counts as not ending in .eml.
         */
        if (!resolver.getType(uri).equals(MIME, ignoreCase = true)) {
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            if (name?.endsWith(".eml", ignoreCase = true) != true) {
                throw EmlOpenException(EmlOpenProblem.WRONG_TYPE)
            }
        }
        /**
         * A null stream is reported as a plain IOException, not as an EmlOpenException.
         */
        val input = resolver.openInputStream(uri) ?: throw IOException()
        return input.use {
            val bytes = readContent(it)
            try {
                action(bytes)
            } finally {
                bytes.fill(0)
            }
        }
    }

    internal fun digest(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)

    // Every buffer that is replaced or dropped is zeroed first.
    private suspend fun readContent(input: InputStream): ByteArray {
        // Starts at 64 KiB and doubles up to the cap: 64 KiB, 128 KiB … 16 MiB, then 20 MiB.
        var output = ByteArray(64 * 1024)
        var used = 0
        try {
            while (true) {
                coroutineContext.ensureActive()
                // With the buffer full, one probe byte decides: end of stream means an exact fit,
                // otherwise the buffer grows, or TOO_LARGE is thrown if it is already at
                // MAX_BYTES.
                if (used == output.size) {
                    val next = input.read()
                    if (next < 0) break
                    if (used == MAX_BYTES) throw EmlOpenException(EmlOpenProblem.TOO_LARGE)
                    val larger = output.copyOf((output.size * 2).coerceAtMost(MAX_BYTES))
                    output.fill(0)
                    output = larger
                    output[used++] = next.toByte()
                }
                val read = input.read(output, used, output.size - used)
                if (read < 0) break
                // The requested length is always above zero here, so a zero read would loop
                // forever and is treated as an error.
                if (read == 0) throw IOException()
                used += read
            }
            if (used == 0) throw EmlOpenException(EmlOpenProblem.EMPTY)
            coroutineContext.ensureActive()
            // An exact fit is returned as is; otherwise the trimmed copy is returned and the
            // larger buffer is wiped.
            if (used == output.size) return output
            return output.copyOf(used).also { output.fill(0) }
        } catch (failure: Throwable) {
            output.fill(0)
            throw failure
        }
    }
}
