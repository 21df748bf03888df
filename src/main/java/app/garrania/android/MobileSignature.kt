/*
 * Turns a stored signature into rich text for the compose body, with plain-text helpers for
 * trimming and cleaning. prepare builds a SpannableStringBuilder from sanitized HTML or, without
 * it, from the line-normalised plain text. It then maps each "cid:" image to a stable id, drops
 * every other image, keeps only links that pass RichComposeBody.validLink and trims outer blank
 * lines. The result holds the spans, the local images the body still refers to, and the full map
 * from content id to stable id.
 */
package app.garrania.android

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.text.style.URLSpan
import app.garrania.transfer.InlineImage
import app.garrania.transfer.Signature
import java.util.UUID

object MobileSignature {
    // Whole-line range from the first to the last non-blank character.
    private fun compactRange(text: String): Pair<Int, Int> {
        // For "\n\n  hi\n there \n\n" first is 4 and last is 12, so the range is 2 to 14, which
        // gives "  hi\n there ". Leading spaces on the first kept line stay. Text that is empty or
        // all blank gives 0 to 0, an empty result.
        val first = text.indexOfFirst { !it.isWhitespace() }
        if (first < 0) return 0 to 0
        val last = text.indexOfLast { !it.isWhitespace() }
        // lastIndexOf returns -1 when no newline comes before first, so adding 1 yields 0.
        val start = text.lastIndexOf('\n', first).plus(1)
        val newline = text.indexOf('\n', last)
        return start to if (newline < 0) text.length else newline
    }

    fun compactText(value: String): String {
        // CRLF must be replaced before lone CR, or "\r\n" would become two newlines.
        val text = value.replace("\r\n", "\n").replace('\r', '\n')
        val (start, end) = compactRange(text)
        return text.substring(start, end)
    }

    /**
     * Drops U+FFFC image placeholders and control characters other than newline and tab. It keeps
     * valid surrogate pairs and swaps each unpaired surrogate for U+FFFD.
     */
    fun fallbackText(value: String): String = buildString {
        val text = value.replace("\r\n", "\n").replace('\r', '\n')
        var index = 0
        while (index < text.length) {
            when (val character = text[index]) {
                '\uFFFC' -> index += 1
                '\n', '\t' -> {
                    append(character)
                    index += 1
                }
                else -> when {
                    // The bounds check lets a high surrogate in the last position fall through to
                    // the lone-surrogate case.
                    Character.isHighSurrogate(character) && index + 1 < text.length &&
                        Character.isLowSurrogate(text[index + 1]) -> {
                        append(character)
                        append(text[index + 1])
                        index += 2
                    }
                    Character.isSurrogate(character) -> {
                        append('\uFFFD')
                        index += 1
                    }
                    Character.isISOControl(character) -> index += 1
                    else -> {
                        append(character)
                        index += 1
                    }
                }
            }
        }
    }

    /**
     * rich carries the spans, images is keyed by stable id, and remapped maps each source content
     * id to its stable id.
     */
    data class Prepared(
        val rich: SpannableStringBuilder,
        val images: Map<String, InlineImage>,
        val remapped: Map<String, String>,
    )

    fun prepare(
        source: Signature,
        sanitizedHtml: String?,
        identities: Map<String, String>? = null,
        maximumHtmlBytes: Int = 64 * 1024,
        trimOuterBlankLines: Boolean = true,
    ): Prepared {
        val localImages = source.images.associateBy { it.contentId }
        /**
         * associateBy keeps only the last image for a repeated contentId, so this rejects
         * duplicate content ids.
         */
        require(localImages.size == source.images.size)
        val built = identities ?: localImages.keys.associateWith { "${UUID.randomUUID()}@garrania.local" }
        /**
         * Supplied identities must cover exactly the local content ids, with no stable id used
         * twice.
         */
        require(built.keys == localImages.keys && built.values.toSet().size == built.size)
        val owned = if (sanitizedHtml != null) {
            // The size limit applies only to HTML and must lie between 64 KiB and 512 KiB. The
            // HTML's UTF-8 byte length may not exceed it.
            require(maximumHtmlBytes in 64 * 1024..512 * 1024)
            require(sanitizedHtml.toByteArray(Charsets.UTF_8).size <= maximumHtmlBytes)
            SpannableStringBuilder(
                Html.fromHtml(sanitizedHtml, Html.FROM_HTML_MODE_COMPACT, { _ ->
                    ColorDrawable(Color.TRANSPARENT).apply {
                        setBounds(0, 0, 24, 24)
                    }
                }, null),
            )
        } else SpannableStringBuilder(source.text.replace("\r\n", "\n").replace('\r', '\n'))
        /**
         * Spans are handled from the last start backwards, so a deletion never shifts the offsets
         * of spans still to be handled.
         */
        for (span in owned.getSpans(0, owned.length, ImageSpan::class.java).sortedByDescending(owned::getSpanStart)) {
            val start = owned.getSpanStart(span)
            val end = owned.getSpanEnd(span)
            val remote = span.source
            if (remote?.startsWith("cid:") == true) {
                // The content id is URL-decoded before lookup. A cid with no matching local image
                // aborts the whole preparation.
                val stableId = built[Uri.decode(remote.removePrefix("cid:"))] ?: error("Signature refers to an unavailable local image")
                require(end == start + 1 && owned[start] == '\uFFFC')
                owned.removeSpan(span)
                owned.setSpan(RichComposeBody.InlineImageSpan(stableId, "Signature image", span.drawable), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else owned.delete(start, end)
        }
        for (span in owned.getSpans(0, owned.length, URLSpan::class.java)) {
            val start = owned.getSpanStart(span)
            val end = owned.getSpanEnd(span)
            owned.removeSpan(span)
            // Empty or rejected links lose only their span, and their text stays.
            if (start < end && RichComposeBody.validLink(span.url)) {
                owned.setSpan(RichComposeBody.LinkSpan(span.url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        if (trimOuterBlankLines) {
            val signatureText = owned.toString()
            val (signatureStart, signatureEnd) = compactRange(signatureText)
            // The tail is deleted first so signatureStart still points at the same character.
            owned.delete(signatureEnd, owned.length)
            owned.delete(0, signatureStart)
        } else if (sanitizedHtml != null) {
            // Without trimming, only HTML output loses its trailing newlines, and plain text is
            // left as is.
            while (owned.endsWith("\n")) owned.delete(owned.length - 1, owned.length)
        }
        val body = RichComposeBody.fromSpanned(owned)
        val remapped = RichComposeBody.imageIds(body)
        /**
         * If two local images exist but the body references one, images holds one entry while
         * remapped still has both.
         */
        val images = built.entries.filter { it.value in remapped }.associate { it.value to localImages.getValue(it.key) }
        return Prepared(owned, images, built)
    }
}
