/*
 * Breaks a recipient field into trimmed, non-empty entries in one left-to-right scan. The scan
 * tracks quoting, escapes, nested comment depth, angle brackets and group state to decide which
 * separators count.
 */
package app.garrania.android

// Splits on ',' and ';' that lie outside quotes, comments, angle brackets and address groups.
fun splitComposeRecipients(value: String): List<String> {
    val result = mutableListOf<String>()
    var start = 0
    var angled = false
    var grouped = false
    var quoted = false
    var escaped = false
    var comment = 0
    // Adds the text from start up to end, trimmed and skipped when blank, and moves start past the
    // separator. The final call at value.length picks up the tail.
    fun appendThrough(end: Int) {
        value.substring(start, end).trim().takeIf { it.isNotEmpty() }?.let(result::add)
        start = end + 1
    }
    value.forEachIndexed { index, character ->
        when {
            // A backslash inside quotes or a comment skips the next character, so \" does not end
            // a quote.
            escaped -> escaped = false
            character == '\\' && (quoted || comment > 0) -> escaped = true
            comment > 0 -> when (character) {
                '(' -> comment += 1
                ')' -> comment -= 1
            }
            character == '"' -> quoted = !quoted
            quoted -> Unit
            character == '(' -> comment += 1
            character == '<' -> angled = true
            character == '>' -> angled = false
            character == ':' && !angled -> grouped = true
            // Example: "team: a@x, b@y; c@z" gives "team: a@x, b@y;" and "c@z", because the ';'
            // only closes the group and the comma after it splits.
            character == ';' && !angled -> if (grouped) grouped = false else appendThrough(index)
            character == ',' && !angled && !grouped -> appendThrough(index)
        }
    }
    appendThrough(value.length)
    return result
}
