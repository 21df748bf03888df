package app.garrania.android

/**
 * Splits a long notice into pages of at most 32768 characters, preferring to
 * break after a newline.
 */
fun noticePages(text: String): List<String> {
    // Any text up to the limit, including empty text, is one page.
    if (text.length <= 32768) return listOf(text)
    val pages = mutableListOf<String>()
    var start = 0
    while (start < text.length) {
        val hardEnd = (start + 32768).coerceAtMost(text.length)
        val end = if (hardEnd < text.length) {
            // The search starts at hardEnd - 1, so a newline on the page's last character still
            // counts. Example: start 0, newline at 20000 gives a page ending at 20001.
            val newline = text.lastIndexOf('\n', hardEnd - 1)
            when {
                // Break after a newline only if it lies in the second half of the page;
                // otherwise split at the character limit.
                newline >= start + 16384 -> newline + 1
                // Never separate a surrogate pair at the final emitted boundary.
                text[hardEnd].isLowSurrogate() && text[hardEnd - 1].isHighSurrogate() ->
                    hardEnd - 1
                else -> hardEnd
            }
        } else {
            hardEnd
        }
        pages.add(text.substring(start, end))
        // end is always greater than start, so the loop always advances.
        start = end
    }
    return pages
}
