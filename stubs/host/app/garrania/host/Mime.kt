// Stands for the native core's message-format layer: writing an outgoing message as RFC 822 text
// (RFC 2045 MIME bodies, RFC 2047 encoded words) and reading stored RFC 822 text back into headers,
// body text and parts. Plain and simple: enough for the messages the stand-in and its servers hold.
package app.garrania.host

import java.nio.charset.Charset
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64

/** One MIME part. [section] is its IMAP part number, e.g. [2, 1]; [content] is the decoded body. */
class MimePart(
    val headers: List<Pair<String, String>>,
    val content: ByteArray,
    val children: List<MimePart>,
    val section: List<Int>,
) {
    fun header(name: String): String? = headers.firstOrNull { it.first.equals(name, true) }?.second

    val type: String get() = (header("Content-Type") ?: "text/plain").substringBefore(';').trim().lowercase()

    fun parameter(header: String, name: String): String? =
        header(header)?.let { Mime.parameters(it)[name.lowercase()] }

    val fileName: String? get() = (parameter("Content-Disposition", "filename") ?: parameter("Content-Type", "name"))
        ?.let(Mime::decodeWords)

    val isAttachment: Boolean get() = children.isEmpty() &&
        ((header("Content-Disposition") ?: "").trim().lowercase().startsWith("attachment") ||
            (fileName != null && !type.startsWith("text/")))

    val inline: Boolean get() = (header("Content-Disposition") ?: "").trim().lowercase().startsWith("inline")

    val text: String get() = String(content, runCatching { Charset.forName(parameter("Content-Type", "charset") ?: "UTF-8") }
        .getOrDefault(Charsets.UTF_8))

    fun leaves(): List<MimePart> = if (children.isEmpty()) listOf(this) else children.flatMap { it.leaves() }

    /** The first text/plain body part, else the first text/html one with its tags taken out. */
    fun plain(): String? = leaves().firstOrNull { it.type == "text/plain" && !it.isAttachment }?.text
        ?: html()?.let { Mime.stripTags(it) }

    fun html(): String? = leaves().firstOrNull { it.type == "text/html" && !it.isAttachment }?.text

    fun attachments(): List<MimePart> = leaves().filter { it.isAttachment }
}

object Mime {
    private val dates = DateTimeFormatter.RFC_1123_DATE_TIME

    /** Writes a message: text/plain, or multipart/alternative when [html] is given. */
    fun compose(
        fromName: String,
        fromAddress: String,
        to: List<String>,
        cc: List<String>,
        subject: String,
        plain: String,
        html: String?,
        date: Long,
        messageId: String,
        inReplyTo: String? = null,
    ): String {
        val lines = mutableListOf<String>()
        lines += "From: " + mailbox(fromName, fromAddress)
        if (to.isNotEmpty()) lines += "To: " + to.joinToString(", ", transform = ::headerMailbox)
        if (cc.isNotEmpty()) lines += "Cc: " + cc.joinToString(", ", transform = ::headerMailbox)
        lines += "Subject: " + encodeWord(subject)
        lines += "Date: " + dates.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(date), ZoneOffset.UTC))
        lines += "Message-ID: $messageId"
        if (inReplyTo != null) {
            lines += "In-Reply-To: $inReplyTo"
            lines += "References: $inReplyTo"
        }
        lines += "MIME-Version: 1.0"
        if (html == null) {
            lines += textPart("text/plain", plain)
        } else {
            val boundary = "=_alt_" + messageId.filter(Char::isLetterOrDigit).take(24)
            lines += "Content-Type: multipart/alternative; boundary=\"$boundary\""
            lines += ""
            lines += "--$boundary"
            lines += textPart("text/plain", plain)
            lines += "--$boundary"
            lines += textPart("text/html", html)
            lines += "--$boundary--"
        }
        return lines.joinToString("\r\n") + "\r\n"
    }

    private fun textPart(type: String, text: String): List<String> = listOf(
        "Content-Type: $type; charset=UTF-8",
        "Content-Transfer-Encoding: base64",
        "",
    ) + Base64.getMimeEncoder(76, "\r\n".toByteArray()).encodeToString(text.toByteArray(Charsets.UTF_8)).split("\r\n")

    /** A mailbox as typed ("Ann <a@x>", "a@x") in header form, its name encoded when not ASCII. */
    fun headerMailbox(entry: String): String {
        val address = addresses(entry).first()
        val name = if ('<' in entry) decodeWords(entry.substringBefore('<').trim().removeSurrounding("\"")) else ""
        return mailbox(name, address)
    }

    fun mailbox(name: String, address: String): String = when {
        name.isBlank() || name == address -> address
        name.any { it.code > 126 } -> encodeWord(name) + " <$address>"
        name.any { it in "()<>[]:;@\\,.\"" } -> "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\" <$address>"
        else -> "$name <$address>"
    }

    fun encodeWord(text: String): String = if (text.all { it.code in 32..126 }) text
        else "=?UTF-8?B?" + Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8)) + "?="

    /** Decodes RFC 2047 encoded words (B and Q); blanks between two encoded words go. */
    fun decodeWords(text: String): String {
        val word = Regex("""=\?([^?]+)\?([BbQq])\?([^?]*)\?=""")
        val joined = Regex("""(\?=)\s+(=\?)""").replace(text, "$1$2")
        return word.replace(joined) { match ->
            val charset = runCatching { Charset.forName(match.groupValues[1]) }.getOrDefault(Charsets.UTF_8)
            val data = match.groupValues[3]
            val bytes = if (match.groupValues[2].equals("B", true)) {
                runCatching { Base64.getDecoder().decode(data) }.getOrDefault(data.toByteArray())
            } else {
                quotedPrintable(data.replace('_', ' '))
            }
            String(bytes, charset)
        }
    }

    fun parse(raw: String): MimePart = parsePart(raw.replace("\r\n", "\n"), emptyList(), true)

    private fun parsePart(text: String, section: List<Int>, root: Boolean): MimePart {
        val split = text.indexOf("\n\n").let { if (it < 0) text.length else it }
        val headers = headers(text.substring(0, split))
        val body = if (split + 2 <= text.length) text.substring(split + 2) else ""
        val contentType = headers.firstOrNull { it.first.equals("Content-Type", true) }?.second ?: "text/plain"
        val type = contentType.substringBefore(';').trim().lowercase()
        val boundary = parameters(contentType)["boundary"]
        if (type.startsWith("multipart/") && boundary != null) {
            val parts = mutableListOf<String>()
            var current: StringBuilder? = null
            for (line in body.split("\n")) {
                when (line.trimEnd()) {
                    "--$boundary" -> { current?.let { parts += it.toString().removeSuffix("\n") }; current = StringBuilder() }
                    "--$boundary--" -> { current?.let { parts += it.toString().removeSuffix("\n") }; current = null; break }
                    else -> current?.append(line)?.append('\n')
                }
            }
            current?.let { parts += it.toString() }
            val children = parts.mapIndexed { index, part -> parsePart(part, section + (index + 1), false) }
            return MimePart(headers, ByteArray(0), children, section)
        }
        val encoding = headers.firstOrNull { it.first.equals("Content-Transfer-Encoding", true) }?.second?.trim()?.lowercase()
        val content = when (encoding) {
            "base64" -> runCatching { Base64.getMimeDecoder().decode(body) }.getOrDefault(body.toByteArray())
            "quoted-printable" -> quotedPrintable(body)
            else -> body.toByteArray(Charsets.UTF_8)
        }
        return MimePart(headers, content, emptyList(), if (root) listOf(1) else section)
    }

    /** [raw] with the bodies of the leaf parts at [sections] left out; their header blocks stay. */
    fun withoutBodies(raw: String, sections: Collection<List<Int>>): String =
        withoutBodies(raw.replace("\r\n", "\n"), emptyList(), true, sections).replace("\n", "\r\n")

    private fun withoutBodies(text: String, section: List<Int>, root: Boolean, sections: Collection<List<Int>>): String {
        val head = text.substring(0, text.indexOf("\n\n").let { if (it < 0) text.length else it })
        val contentType = headers(head).firstOrNull { it.first.equals("Content-Type", true) }?.second ?: "text/plain"
        val boundary = parameters(contentType)["boundary"]
        if (!contentType.trim().lowercase().startsWith("multipart/") || boundary == null) {
            return if ((if (root) listOf(1) else section) in sections) head else text
        }
        val out = StringBuilder()
        var part: StringBuilder? = null
        var count = 0
        var closed = false
        for (line in text.substring(minOf(head.length + 2, text.length)).split("\n")) {
            val mark = line.trimEnd()
            if (!closed && (mark == "--$boundary" || mark == "--$boundary--")) {
                part?.let { out.append(withoutBodies(it.toString().removeSuffix("\n"), section + count, false, sections)).append('\n') }
                part = if (mark == "--$boundary") StringBuilder().also { count++ } else null
                closed = part == null
                out.append(line).append('\n')
            } else {
                (part ?: out).append(line).append('\n')
            }
        }
        part?.let { out.append(withoutBodies(it.toString(), section + count, false, sections)) }
        return head + "\n\n" + out.toString().removeSuffix("\n")
    }

    private fun headers(text: String): List<Pair<String, String>> {
        val result = mutableListOf<Pair<String, String>>()
        for (line in text.split("\n")) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && result.isNotEmpty()) {
                val (name, value) = result.removeAt(result.size - 1)
                result += name to (value + " " + line.trim())
            } else if (':' in line) {
                result += line.substringBefore(':').trim() to line.substringAfter(':').trim()
            }
        }
        return result
    }

    fun parameters(header: String): Map<String, String> = header.split(';').drop(1).mapNotNull { part ->
        val name = part.substringBefore('=', "").trim().lowercase()
        if (name.isEmpty()) null else name to part.substringAfter('=').trim().removeSurrounding("\"")
    }.toMap()

    private fun quotedPrintable(text: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var index = 0
        val source = text.replace("=\n", "")
        while (index < source.length) {
            val character = source[index]
            if (character == '=' && index + 3 <= source.length &&
                source.substring(index + 1, index + 3).matches(Regex("[0-9A-Fa-f]{2}"))
            ) {
                out.write(source.substring(index + 1, index + 3).toInt(16))
                index += 3
            } else {
                out.write(character.toString().toByteArray(Charsets.UTF_8))
                index += 1
            }
        }
        return out.toByteArray()
    }

    /** The date of a Date header in epoch ms, or null when it does not parse. */
    fun date(value: String?): Long? = value?.let {
        runCatching { ZonedDateTime.parse(it.trim().replace(Regex("\\s+\\(.*\\)$"), ""), dates).toInstant().toEpochMilli() }.getOrNull()
    }

    /** Bare addresses of an address header or a compose field: "Ann <a@x>, b@y" gives [a@x, b@y]. */
    fun addresses(value: String): List<String> = split(value).mapNotNull { entry ->
        val address = Regex("<([^>]*)>").find(entry)?.groupValues?.get(1) ?: entry.replace("\"", "")
        address.trim().takeIf { '@' in it }
    }

    /** Splits a list of mailboxes at commas and semicolons outside quotes and angle brackets. */
    fun split(value: String): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        var angled = false
        for (character in value) {
            when {
                character == '"' -> { quoted = !quoted; current.append(character) }
                character == '<' && !quoted -> { angled = true; current.append(character) }
                character == '>' && !quoted -> { angled = false; current.append(character) }
                (character == ',' || character == ';') && !quoted && !angled -> { result += current.toString(); current.clear() }
                else -> current.append(character)
            }
        }
        result += current.toString()
        return result.map(String::trim).filter(String::isNotEmpty)
    }

    fun stripTags(html: String): String = html
        .replace(Regex("(?i)<br\\s*/?>|</p>|</div>"), "\n")
        .replace(Regex("<[^>]*>"), "")
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
        .trim()
}
