/*
 * Writes attachment bytes to a new random subdirectory of the app cache, exposes the file through
 * a FileProvider URI, and returns a Prepared holding that URI, the file and a resolved MIME type;
 * its intent() opens the file for viewing with read access. Every prepare first prunes expired
 * directories and then schedules its own discard after LIFETIME. discard revokes the read grant
 * and deletes the file and then its directory. prune also clears directories whose delayed discard
 * never ran, because Handler callbacks live only in memory.
 */
package app.garrania.android

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

object AttachmentOpening {
    /**
     * One hour (60 × 60,000 ms), used both as the prune age threshold and as the discard delay.
     */
    private const val LIFETIME = 60 * 60_000L
    private val handler = Handler(Looper.getMainLooper())

    private fun directory(context: Context) = File(context.cacheDir, "opened-attachments")

    fun mime(name: String, declared: String): String {
        // The extension takes precedence over the declared type, so "Report.PDF" is looked up as
        // "pdf"; a name with no dot looks up an empty extension.
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())?.let {
            return it
        }
        // "Text/Plain; charset=utf-8" becomes "text/plain" and passes the type/subtype pattern;
        // anything else falls back to octet-stream.
        val value = declared.substringBefore(';').trim().lowercase()
        if (value.matches(Regex("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+"))) return value
        return "application/octet-stream"
    }

    fun prune(context: Context) {
        val now = System.currentTimeMillis()
        directory(context).listFiles()?.forEach { root ->
            val age = now - root.lastModified()
            // A negative age, from a modification time in the future, counts as expired too.
            if (age < 0 || age >= LIFETIME) {
                root.listFiles()?.forEach { file ->
                    val prepared = Prepared(
                        FileProvider.getUriForFile(context, context.packageName + ".attachments", file),
                        file,
                        mime(file.name, "application/octet-stream"),
                    )
                    discard(context, prepared)
                }
            }
            // Only an emptied directory is removed, so an unexpired one keeps its file.
            if (root.listFiles()?.isEmpty() == true) root.delete()
        }
    }

    private fun safeName(value: String): String {
        // Slashes, backslashes and control characters become "_", and blank, "." or ".." become
        // "attachment", so the name stays inside its directory.
        val selected = value.replace(Regex("[\\\\/\\p{Cntrl}]"), "_").ifBlank { "attachment" }.let {
            if (it == "." || it == "..") "attachment" else it
        }
        val dot = selected.substringAfterLast('.', "")
        // Keeps only a 1–16 character alphanumeric extension: "a.tar.gz" keeps ".gz", while "x.h%"
        // keeps none.
        val extension = dot.takeIf { it.matches(Regex("[a-zA-Z0-9]{1,16}")) }?.let { ".$it" }.orEmpty()
        val stem = if (extension.isEmpty()) selected else selected.dropLast(extension.length)
        // The stem is cut so stem plus extension fit in 240 UTF-8 bytes; ".pdf" leaves 236.
        val budget = 240 - extension.toByteArray().size
        val kept = buildString {
            var bytes = 0
            var index = 0
            while (index < stem.length) {
                val source = stem.codePointAt(index)
                // A lone surrogate becomes U+FFFD (3 bytes), and index still advances by the
                // original char count.
                val replacement = if (source in 0xd800..0xdfff) 0xfffd else source
                val text = String(Character.toChars(replacement))
                val size = text.toByteArray().size
                if (bytes + size > budget) break
                append(text)
                bytes += size
                index += Character.charCount(source)
            }
        }.ifBlank { "attachment" }
        return kept + extension
    }

    fun prepare(context: Context, name: String, declared: String, bytes: ByteArray): Prepared {
        require(bytes.size <= 20 * 1024 * 1024)
        val app = context.applicationContext
        prune(app)
        val root = File(directory(app), UUID.randomUUID().toString())
        check(root.mkdirs())
        val file = File(root, safeName(name))
        try {
            FileOutputStream(file).use { it.write(bytes) }
            val prepared = Prepared(
                FileProvider.getUriForFile(app, app.packageName + ".attachments", file),
                file,
                mime(name, declared),
            )
            handler.postDelayed({ discard(app, prepared) }, LIFETIME)
            return prepared
        } catch (error: Exception) {
            // Removes the partial file and its directory before rethrowing.
            file.delete(); root.delete(); throw error
        }
    }

    fun discard(context: Context, value: Prepared) {
        context.revokeUriPermission(value.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        value.file.delete()
        value.file.parentFile?.delete()
    }

    class Prepared(val uri: Uri, val file: File, val mime: String) {
        /**
         * The URI is also set as clip data, so the read grant covers it.
         */
        fun intent(): Intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .also { it.clipData = ClipData.newRawUri("Attachment", uri) }
    }
}
