package app.garrania.android

import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import kotlin.text.Regex
import kotlin.text.RegexOption

object CalendarEventLinks {
    private data class Link(val start: Int, val end: Int, val target: String)

    /** Binds only validated external navigation targets to native calendar text. */
    fun bind(view: TextView, source: String, html: Boolean = false, open: (String) -> Unit) {
        /**
         * Caps the input at 1,048,576 characters so HTML parsing and the regex scans have a
         * bounded cost.
         */
        val input = source.take(1_048_576)
        /**
         * HTML is parsed only when requested and a known tag is present, so plain text containing
         * "<" stays literal.
         */
        val text = if (html && markup.containsMatchIn(input)) {
            Html.fromHtml(input, 0)
        } else input

        val spannable = SpannableStringBuilder(text)
        val raw = spannable.getSpans(0, spannable.length, URLSpan::class.java).map {
            Link(spannable.getSpanStart(it), spannable.getSpanEnd(it), it.url)
        }
        spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach(spannable::removeSpan)
        val links = mutableListOf<Link>()
        fun addTarget(start: Int, end: Int, value: String) {
            // A null result rejects the value. Links past the 128th are dropped silently, and the
            // stored target is the validated url rather than the raw text.
            val target = MessageLinks.target(value) ?: return
            if (links.size < 128) {
                links += Link(start, end, target.url)
            }
        }

        raw.forEach { addTarget(it.start, it.end, it.target) }

        fun trimMatching(value: CharSequence, start: Int, requested: Int): Int {
            var end = requested
            trailing@ while (end > start) {
                when (spannable[end - 1]) {
                    '.', ',', ';' -> end -= 1
                    else -> break@trailing
                }
            }
            listOf(')' to '(', ']' to '[', '}' to '{').forEach { (close, open) ->
                val slice = value.subSequence(start, end)
                var deficit = slice.count { it == close } - slice.count { it == open }
                while (deficit > 0 && end > start && spannable[end - 1] == close) {
                    end -= 1
                    deficit -= 1
                }
            }
            return end
        }

        candidates.findAll(spannable).forEach { match ->
            if (
                links.size >= 128 ||
                match.value.length > 8192
            ) return@forEach
            val absolute = if (match.value.startsWith("www.", true)) {
                "https://${match.value}"
            } else match.value
            MessageLinks.target(absolute) ?: return@forEach
            val end = trimMatching(spannable, match.range.first, match.range.last + 1)
            // The match is skipped if trimming left nothing, or if it overlaps any original
            // anchor, including anchors that validation rejected.
            if (end <= match.range.first || raw.any {
                    match.range.first < it.end && end > it.start
                }) return@forEach
            val visible = spannable.subSequence(match.range.first, end).toString()
            val target = if (visible.startsWith("www.", true)) "https://$visible" else visible
            addTarget(match.range.first, end, target)
        }

        links.forEach { link ->
            spannable.setSpan(
                object : URLSpan(link.target) {
                    // Clicks go to the caller's open callback with this span's url.
                    override fun onClick(widget: View) = open(url)
                },
                link.start,
                link.end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        view.text = spannable
        view.setLinkTextColor(view.context.getColor(R.color.flow_focus))
        /**
         * With no links, the view's existing movement method is left unchanged.
         */
        if (links.isNotEmpty()) view.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * A tag name must be followed by whitespace, ">" or "/>", so "<bold>" does not count as
     * markup.
     */
    private val markup = Regex(
        "</?(?:a|b|big|blockquote|br|cite|del|dfn|div|em|font|h[1-6]|i|img|li|ol|p|" +
            "s|small|span|strike|strong|sub|sup|tt|u|ul)(?:\\s|/?>)",
        RegexOption.IGNORE_CASE
    )
    /**
     * A match runs until whitespace, an angle bracket or a quote.
     */
    private val candidates =
        Regex("(?:https?://|www\\.)[^\\s<>\"']+", RegexOption.IGNORE_CASE)
}
