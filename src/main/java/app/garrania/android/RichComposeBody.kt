/*
 * Converts message bodies between a small HTML dialect and Android spannable text: one wrapping
 * div holding text, entities, br, strong, em, u, unnested a links and img tags with cid sources.
 * decode parses the HTML into plain text plus Mark, Image and Link ranges, merges touching marks,
 * runs encode over them only to validate, then attaches spans. fromSpanned reads those spans back
 * into the same lists and hands them to encode, which writes canonical HTML. withoutImages and
 * imageIds both reparse through decode. Bad input raises an exception from require or error rather
 * than being repaired.
 */
package app.garrania.android

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import java.net.URI

object RichComposeBody {
  /**
   * Half-open range [start, end) in the plain text; encode rejects empty or reversed ranges.
   */
  data class Mark(val start: Int, val end: Int, val style: Style)
  /**
   * position indexes the single U+FFFC placeholder character that stands for the image in the
   * text.
   */
  data class Image(val position: Int, val contentId: String, val alt: String = "Image")
  data class Link(val start: Int, val end: Int, val href: String)
  enum class Style { BOLD, ITALIC, UNDERLINE }
  /**
   * Carries the cid identity and alt text on the span so fromSpanned can rebuild the img tag.
   */
  class InlineImageSpan(val contentId: String, val alt: String, drawable: Drawable) : ImageSpan(drawable)
  class LinkSpan(val href: String) : URLSpan(href)
  /**
   * Accepts 1 to 255 printable ASCII characters other than angle brackets, double quote and
   * backslash.
   */
  private fun validId(id: String) = id.isNotEmpty() && id.length <= 255 && id.all { it in '!'..'~' && it !in "<>\"\\" }
  private fun uri(id: String): String {
    require(validId(id))
    // Letters, digits and ._~-@ pass through; every other character becomes a percent sign plus
    // two uppercase hex digits of its code, e.g. "a/b" gives "cid:a%2Fb".
    return "cid:" + id.map { if (it.isLetterOrDigit() || it in "._~-@") it.toString() else "%%%02X".format(it.code) }.joinToString("")
  }
  internal fun identity(uri: String): String {
    // 769 is 4 for "cid:" plus 255 id characters each encoded as three.
    require(uri.startsWith("cid:") && uri.length <= 769)
    val out = StringBuilder()
    var i = 4
    while (i < uri.length) {
      // A percent must be followed by two more characters, read as hex into one character; the
      // decoded id is then checked with validId, so a valid id passed through uri comes back
      // unchanged.
      if (uri[i] == '%') { require(i + 2 < uri.length); out.append(uri.substring(i + 1, i + 3).toInt(16).toChar()); i += 3 }
      else { out.append(uri[i]); i += 1 }
    }
    val value = out.toString(); require(validId(value)); return value
  }
  /**
   * A link must be 1 to 2048 characters with no whitespace, control characters or percent-encoded
   * CR/LF, must parse as java.net.URI, and must be http or https with a host and no user info, or
   * mailto with a nonblank body; any parse exception yields false.
   */
  internal fun validLink(href: String): Boolean = href.length in 1..2048 && href.none { it.isWhitespace() || it.isISOControl() } &&
    !Regex("%0[ad]", RegexOption.IGNORE_CASE).containsMatchIn(href) && runCatching {
      val u = URI(href); when (u.scheme?.lowercase()) {
        "http", "https" -> !u.host.isNullOrBlank() && u.rawUserInfo == null
        "mailto" -> !u.rawSchemeSpecificPart.isNullOrBlank()
        else -> false
      }
    }.getOrDefault(false)
  /**
   * Escapes the four characters that matter inside a double-quoted attribute value; unlike
   * encode's text escaping it leaves newlines alone.
   */
  private fun escaped(text: String) = text.fold(StringBuilder()) { acc, c ->
    acc.append(when (c) { '&' -> "&amp;"; '<' -> "&lt;"; '>' -> "&gt;"; '"' -> "&quot;"; else -> c.toString() })
  }.toString()
  /**
   * Decodes the five named entities and decimal or #x hex references, e.g. "&#x41;" becomes "A";
   * other names, zero, surrogates and values past 0x10FFFF are rejected.
   */
  private fun entityText(raw: String): String {
    val out = StringBuilder(); var i = 0
    while (i < raw.length) {
      if (raw[i] != '&') { out.append(raw[i]); i += 1; continue }
      // The reference from & to ; may span at most 12 characters, and an & with no later ; fails
      // here.
      val end = raw.indexOf(';', i); require(end > i && end - i <= 12); val body = raw.substring(i + 1, end)
      val replacement = when (body) {
        "lt" -> "<"; "gt" -> ">"; "amp" -> "&"; "quot" -> "\""; "apos" -> "'"
        else -> { require(body.startsWith('#')); val value = if (body.startsWith("#x", ignoreCase = true)) body.substring(2).toInt(16) else body.substring(1).toInt(); require(value in 1..0x10ffff && value !in 0xd800..0xdfff); String(Character.toChars(value)) }
      }
      out.append(replacement); i = end + 1
    }
    return out.toString()
  }
  private fun attributes(token: String, tag: String): Map<String, String> {
    // Strips the tag name and an optional self-closing slash, leaving only the attribute list.
    var rest = token.removePrefix(tag).trim().removeSuffix("/").trim(); val out = linkedMapOf<String, String>()
    // Only lowercase names with double-quoted values separated by whitespace match; anything left
    // unmatched raises an error.
    val regex = Regex("^([a-z]+)=\"([^\"]*)\"(?:\\s+|$)")
    while (rest.isNotEmpty()) {
      // Duplicate attribute names are rejected; values are entity-decoded before being stored.
      val match = regex.find(rest) ?: error("Unsupported rich attributes"); require(match.groupValues[1] !in out)
      out[match.groupValues[1]] = entityText(match.groupValues[2]); rest = rest.substring(match.value.length)
    }
    return out
  }
  /**
   * Deletes image spans from last to first so removing one does not shift the offsets of those
   * still pending, e.g. images at 2 and 7 remove 7 first.
   */
  fun withoutImages(html: String): SpannableStringBuilder = SpannableStringBuilder(decode(html)).also { builder ->
    builder.getSpans(0, builder.length, InlineImageSpan::class.java).sortedByDescending { builder.getSpanStart(it) }.forEach {
      builder.delete(builder.getSpanStart(it), builder.getSpanEnd(it))
    }
  }
  /**
   * Repeated ids collapse into one entry.
   */
  fun imageIds(html: String): Set<String> = decode(html).let { decoded ->
    decoded.getSpans(0, decoded.length, InlineImageSpan::class.java).map { it.contentId }.toSet()
  }
  fun fromSpanned(value: Spanned): String {
    val marks = mutableListOf<Mark>()
    value.getSpans(0, value.length, StyleSpan::class.java).forEach { span ->
      val start = value.getSpanStart(span); val end = value.getSpanEnd(span)
      // A BOLD_ITALIC style sets both bits and yields two marks; zero-length spans are dropped.
      if (start < end) { if ((span.style and Typeface.BOLD) != 0) marks += Mark(start, end, Style.BOLD); if ((span.style and Typeface.ITALIC) != 0) marks += Mark(start, end, Style.ITALIC) }
    }
    value.getSpans(0, value.length, UnderlineSpan::class.java).forEach { span ->
      val start = value.getSpanStart(span); val end = value.getSpanEnd(span)
      if (start < end) marks += Mark(start, end, Style.UNDERLINE)
    }
    // Each image span must cover exactly its one placeholder character, otherwise the conversion
    // fails.
    val images = value.getSpans(0, value.length, InlineImageSpan::class.java).map { span ->
      val image = Image(value.getSpanStart(span), span.contentId, span.alt); require(value.getSpanEnd(span) == value.getSpanStart(span) + 1); image
    }
    val links = value.getSpans(0, value.length, LinkSpan::class.java).map { span ->
      Link(value.getSpanStart(span), value.getSpanEnd(span), span.href)
    }
    // Overlapping marks of one style are not merged here; encode's per-style counters handle them.
    return encode(value.toString(), marks, images, links)
  }
  /**
   * image resolves a cid to a drawable; returning null falls back to a placeholder.
   */
  fun decode(html: String, image: (String) -> Drawable? = { null }): SpannableString {
    // Input is capped at 512 KiB of UTF-8 before any parsing.
    require(html.toByteArray(Charsets.UTF_8).size <= 512 * 1024)
    // The opening div may carry only the pre-wrap style, with optional whitespace and semicolon,
    // which covers what encode writes.
    val prefix = Regex("^<div(?: style=\"white-space:\\s*pre-wrap;?\")?>").find(html)?.value ?: error("Unsupported rich body"); require(html.endsWith("</div>"))
    val text = StringBuilder(); val marks = mutableListOf<Mark>(); val images = mutableListOf<Image>(); val links = mutableListOf<Link>()
    // open is a stack of style plus start offset, so close tags must mirror opening order;
    // pendingLink holds the start and href of an a tag awaiting its close.
    val open = ArrayDeque<Pair<Style, Int>>(); var pendingLink: Pair<Int, String>? = null
    val styles = mapOf("strong" to Style.BOLD, "em" to Style.ITALIC, "u" to Style.UNDERLINE); var i = prefix.length; val bodyEnd = html.length - "</div>".length
    while (i < bodyEnd) {
      when (html[i]) {
        '<' -> {
          // A missing > gives -1 and fails, and a tag may not run into the closing div.
          val end = html.indexOf('>', i); require(i <= end && end < bodyEnd); val token = html.substring(i + 1, end)
          when {
            token == "br" || token == "br/" || token == "br /" -> text.append('\n')
            // No style may be open when an a tag opens or closes, so links never straddle style
            // tags, matching how encode nests them.
            token == "/a" -> { require(open.isEmpty()); val link = pendingLink ?: error("Unmatched link"); links += Link(link.first, text.length, link.second); require(links.size <= 200); pendingLink = null }
            token == "a" -> error("Missing link target")
            token.startsWith("img ") -> {
              val attrs = attributes(token, "img"); require(attrs.keys.all { it == "src" || it == "alt" } && "src" in attrs)
              val alt = attrs["alt"] ?: "Image"
              // The image becomes one U+FFFC character, and its offset is recorded as the
              // position.
              images += Image(text.length, identity(attrs.getValue("src")), alt); require(images.size <= 20)
              text.append('\uFFFC'); i = end + 1; continue
            }
            token.startsWith("a ") -> { require(open.isEmpty() && pendingLink == null); val attrs = attributes(token, "a"); require(attrs.keys.all { it == "href" || it == "rel" } && "href" in attrs); require(attrs["rel"] == null || attrs["rel"] == "noreferrer noopener"); require(validLink(attrs.getValue("href"))); pendingLink = text.length to attrs.getValue("href"); i = end + 1; continue }
            else -> {
              val style = styles[token.removePrefix("/")] ?: error("Unsupported rich body")
              // At most one open tag per style, so at most three nest, and a close tag must match
              // the innermost open one; empty ranges such as <u></u> add no mark.
              if (!token.startsWith('/')) { require(open.size < styles.size && open.none { it.first == style }); open.addLast(style to text.length) }
              else { require(open.isNotEmpty()); val old = open.removeLast(); require(old.first == style); if (old.second < text.length) marks += Mark(old.second, text.length, style); require(marks.size <= 12_000) }
            }
          }; i = end + 1
        }
        '&' -> { val end = html.indexOf(';', i); require(end > i && end - i <= 12 && end < bodyEnd); text.append(entityText(html.substring(i, end + 1))); i = end + 1 }
        else -> { text.append(html[i]); i += 1 }
      }
      // Checked after every step so the text stays within 256 K characters.
      require(text.length <= 256 * 1024)
    }
    require(open.isEmpty() && pendingLink == null)
    // Per style, marks sorted by start merge when they touch or overlap: BOLD [0,3) with [2,5)
    // becomes [0,5), and so does [0,3) with [3,5).
    val normalizedMarks = Style.entries.flatMap { style ->
      marks.filter { it.style == style }.sortedBy { it.start }.fold(mutableListOf<Mark>()) { result, mark ->
        val last = result.lastOrNull(); if (last != null && mark.start <= last.end) result[result.lastIndex] = Mark(last.start, maxOf(last.end, mark.end), style) else result += mark; result
      }
    }
    // The HTML is discarded; the call only validates control characters, surrogate pairs, image
    // and link rules and the mark count.
    encode(text.toString(), normalizedMarks, images, links)
    return SpannableString(text).apply {
      images.forEach { item ->
        // Unresolved images get a grey 24x24 placeholder.
        val resolved = image(item.contentId) ?: ColorDrawable(0xFF808080.toInt()).apply {
          // Drawables start with empty bounds, so without this the placeholder would take no room.
          setBounds(0, 0, 24, 24)
        }
        // Exclusive flags keep text typed at either edge outside the span.
        setSpan(InlineImageSpan(item.contentId, item.alt, resolved), item.position, item.position + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
      links.forEach { link -> setSpan(LinkSpan(link.href), link.start, link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
      normalizedMarks.forEach { mark -> setSpan(when (mark.style) { Style.BOLD -> StyleSpan(Typeface.BOLD); Style.ITALIC -> StyleSpan(Typeface.ITALIC); Style.UNDERLINE -> UnderlineSpan() }, mark.start, mark.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }
  }
  /**
   * Writes text and ranges as the dialect decode reads; every rule is checked with require, so bad
   * input throws instead of being dropped.
   */
  fun encode(
    text: String,
    marks: List<Mark>,
    images: List<Image> = emptyList(),
    links: List<Link> = emptyList(),
  ): String {
    require(
      text.length <= 256 * 1024 && marks.size <= 2000 && images.size <= 20 &&
        links.size <= 200,
    )
    var scan = 0
    while (scan < text.length) {
      val char = text[scan]
      // Newline and tab are the only control characters allowed, and surrogates must form
      // high-then-low pairs.
      require(!char.isISOControl() || char == '\n' || char == '\t')
      if (char.isHighSurrogate()) {
        require(scan + 1 < text.length && text[scan + 1].isLowSurrogate())
        scan += 2
      } else {
        require(!char.isLowSurrogate())
        scan += 1
      }
    }
    // An offset is a valid boundary when it lies within the text and does not split a high and low
    // surrogate.
    fun boundary(value: Int) = value >= 0 && value <= text.length && (
      value == 0 || value == text.length || !text[value - 1].isHighSurrogate() ||
        !text[value].isLowSurrogate()
    )
    // Maps each offset where something starts or ends to per-style deltas indexed by Style
    // ordinal; with 0 and the text end as keys, consecutive keys cut the text into segments of
    // uniform formatting.
    val events = sortedMapOf<Int, IntArray>(0 to IntArray(3), text.length to IntArray(3))
    marks.forEach { mark ->
      require(mark.start < mark.end && boundary(mark.start) && boundary(mark.end))
      val open = events.getOrPut(mark.start) { IntArray(3) }
      // Counting rather than flagging lets marks of one style overlap: [0,3) and [1,4) keep the
      // count above zero until offset 4.
      open[mark.style.ordinal]++
      val close = events.getOrPut(mark.end) { IntArray(3) }; close[mark.style.ordinal]--
    }
    val imageByPosition = images.associateBy { it.position }
    // Two images may not share a position.
    require(imageByPosition.size == images.size)
    images.forEach { image ->
      require(
        image.position in text.indices && text[image.position] == '\uFFFC' && validId(image.contentId) &&
        image.alt.length <= 512 && image.alt.none { it.isISOControl() },
      )
      // The recursive call checks the alt text for lone surrogates; its result is unused.
      encode(image.alt, emptyList())
      // Keys at the image offset and the next one give the image a one-character segment of its
      // own.
      events.getOrPut(image.position) { IntArray(3) }; events.getOrPut(image.position + 1) { IntArray(3) }
    }
    // Links sorted by start must not overlap, so at most one covers any segment.
    require(links.sortedBy { it.start }.zipWithNext().all { (a, b) -> a.end <= b.start })
    links.forEach { link ->
      require(link.start < link.end && boundary(link.start) && boundary(link.end) && validLink(link.href))
      events.getOrPut(link.start) { IntArray(3) }; events.getOrPut(link.end) { IntArray(3) }
    }
    val tags = listOf("strong", "em", "u")
    val active = IntArray(3)
    var activeLink: Link? = null
    val result = StringBuilder("<div style=\"white-space:pre-wrap\">")
    var openTags = emptyList<Int>()
    val positions = events.keys.toList()
    // Walks each segment between consecutive keys. Text "abcd" with BOLD [0,3) and ITALIC [1,4)
    // has keys 0,1,3,4 and yields <strong>a</strong><strong><em>bc</em></strong><em>d</em>.
    positions.dropLast(1).forEachIndexed { index, start ->
      events.getValue(start).forEachIndexed { ordinal, delta -> active[ordinal] += delta }
      val link = links.firstOrNull { start >= it.start && start < it.end }
      if (link != activeLink) {
        // On a link change every style tag closes first, so no a tag crosses a style tag and
        // styles reopen inside the new link.
        openTags.asReversed().forEach { result.append("</${tags[it]}>") }; openTags = emptyList()
        if (activeLink != null) result.append("</a>")
        if (link != null) result.append("<a href=\"${escaped(link.href)}\" rel=\"noreferrer noopener\">")
        activeLink = link
      }
      val nextOpen = active.indices.filter { active[it] > 0 }
      // Any change closes all open styles in reverse and reopens the current set in strong, em, u
      // order, keeping tags properly nested at the cost of repeated tags.
      if (nextOpen != openTags) {
        openTags.asReversed().forEach { result.append("</${tags[it]}>") }
        nextOpen.forEach { result.append("<${tags[it]}>") }; openTags = nextOpen
      }
      val image = imageByPosition[start]
      // Image segments become an img tag with a percent-encoded cid and escaped alt; other
      // segments are escaped per character, with newline written as <br>.
      if (image != null) {
        require(positions[index + 1] == start + 1)
        result.append("<img src=\"${uri(image.contentId)}\" alt=\"${escaped(image.alt)}\">")
      } else text.substring(start, positions[index + 1]).forEach { result.append(
        when (it) {
          '&' -> "&amp;"; '<' -> "&lt;"; '>' -> "&gt;"; '"' -> "&quot;"; '\n' -> "<br>"
          else -> it.toString()
        },
      ) }
    }
    // Closes whatever is still open at the end, styles before the link.
    openTags.asReversed().forEach { result.append("</${tags[it]}>") }
    if (activeLink != null) result.append("</a>")
    return result.append("</div>").toString().also {
      // The output is held to the same 512 KiB limit decode accepts.
      require(it.toByteArray(Charsets.UTF_8).size <= 512 * 1024)
    }
  }
}
