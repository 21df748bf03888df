// Stands for the native core's file part (NATIVE.md §1.9): reading a user's .eml file into a
// preview and extracting one of its parts (previewEmlNative, extractEmlAttachmentNative), and reading
// the saved bytes of an attachment of a stored message (readAttachmentNative), and downloading one part of an
// IMAP message from its played server, which a body read leaves there (fetchAttachmentNative). The file is read
// for real through Mime.kt: its header block, MIME tree and transfer encodings.
package app.garrania.host

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

object FilesCore {
    private const val MAX_EML = 20 * 1024 * 1024
    private val fieldName = Regex("[!-9;-~]+")

    /**
     * Parses [content] as an RFC 822 message; anything that is not one (binary data, no header
     * block, lines that are neither header fields nor their continuations) is refused.
     */
    private fun message(content: ByteArray): MimePart {
        if (content.isEmpty() || content.size > MAX_EML || content.any { it == 0.toByte() }) refuse(INPUT)
        val text = String(content, Charsets.UTF_8)
        val head = text.replace("\r\n", "\n").substringBefore("\n\n")
        val lines = head.split("\n")
        val wellFormed = lines.isNotEmpty() && lines.withIndex().all { (index, line) ->
            if (line.startsWith(" ") || line.startsWith("\t")) index > 0
            else ':' in line && line.substringBefore(':').matches(fieldName)
        }
        if (!wellFormed) refuse(INPUT)
        val parsed = Mime.parse(text)
        if (listOf("From", "To", "Subject", "Date").all { parsed.header(it) == null }) refuse(INPUT)
        return parsed
    }

    fun previewEml(content: ByteArray): ByteArray {
        val parsed = message(content)
        fun header(name: String) = parsed.header(name)?.let(Mime::decodeWords).orEmpty()
        val attachments = parsed.attachments().map { part ->
            JSONObject().put("name", part.fileName ?: "attachment").put("media_type", part.type)
                .put("bytes", part.content.size).put("part", JSONArray(part.section)).put("inline", part.inline)
        }
        return JSONObject()
            .put("subject", header("Subject"))
            .put("from", header("From"))
            .put("to", header("To"))
            .put("cc", header("Cc"))
            .put("date", header("Date"))
            .put("body", parsed.plain().orEmpty())
            .put("html", parsed.html() ?: JSONObject.NULL)
            .put("attachments", JSONArray(attachments))
            .toString().toByteArray(Charsets.UTF_8)
    }

    /** The decoded bytes of the attachment at MIME part path [part]. */
    fun extractEmlAttachment(content: ByteArray, part: IntArray): ByteArray =
        attachment(message(content), part.toList()).content.copyOf()

    private fun attachment(message: MimePart, section: List<Int>): MimePart =
        message.attachments().firstOrNull { it.section == section } ?: refuse(INPUT)

    /** Whether an attachment part stays on the server at a body read: all but calendar parts, which the reader shows as invitations. */
    private fun onServer(part: MimePart) = part.isAttachment && part.type != "text/calendar" && part.fileName?.endsWith(".ics", true) != true

    /** A body read's text of [raw]: the message without the bodies of its parts that stay on the server. */
    fun body(raw: String): String = Mime.withoutBodies(raw, Mime.parse(raw).attachments().filter(::onServer).map { it.section })

    /** The saved bytes of attachment [section] of [message]: downloaded, or saved with its body; null while on the server. */
    fun saved(message: CachedMessage, section: List<Int>): ByteArray? {
        message.parts.firstOrNull { it.section == section }?.content?.let { return Base64.getDecoder().decode(it) }
        val part = message.raw?.let { raw -> Mime.parse(raw).attachments().firstOrNull { it.section == section } } ?: return null
        return part.content.takeIf { message.provider != "imap" || !onServer(part) }
    }

    /** The saved copy of one attachment: `{key, section}` of a stored message. */
    fun readAttachment(handle: Long, payload: ByteArray): ByteArray {
        val store = HostCore.store(handle)
        return guarded {
            val command = JSONObject(String(payload, Charsets.UTF_8))
            val section = command.getJSONArray("section").let { list -> List(list.length(), list::getInt) }
            synchronized(store) { saved(store.message(command.getJSONObject("key")), section) } ?: refuse(INPUT)
        }
    }

    /** Downloads the attachment `{config, key, section}` from the message's server into the store. */
    fun fetchAttachment(handle: Long, token: Long, payload: ByteArray, password: ByteArray): ByteArray = guarded {
        val command = JSONObject(String(payload, Charsets.UTF_8))
        val key = command.getJSONObject("key")
        val section = command.getJSONArray("section").let { list -> List(list.length(), list::getInt) }
        val part = MailNetwork.fetchPart(handle, token, key, section, String(password, Charsets.UTF_8))
        JSONObject().put("key", key).put("section", JSONArray(section)).put("bytes", part.bytes).put("cached", true)
            .toString().toByteArray(Charsets.UTF_8)
    }
}
