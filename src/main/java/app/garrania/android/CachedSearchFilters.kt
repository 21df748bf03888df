/*
 * Builds one search query from typed text and optional sender, date and attachment filters. Bad
 * input is rejected with an IllegalArgumentException whose message is meant for the user. query
 * skips filtering when no filter is active; compose validates the dates and sender, appends
 * operator terms after the trimmed base text and checks the size of the joined result.
 */
package app.garrania.android

import java.time.LocalDate

object CachedSearchFilters {
    data class Values(
        val sender: String = "",
        val after: String = "",
        val before: String = "",
        val attachments: Boolean = false
    ) {
        /**
         * A blank sender doesn't count, but a whitespace-only date does, and compose then rejects
         * it for not matching YYYY-MM-DD.
         */
        val activeCount: Int
            get() = listOf(sender.isNotBlank(), after.isNotEmpty(), before.isNotEmpty(), attachments).count { it }
    }

    /**
     * With no active filter the base is only trimmed, so empty text returns "" here instead of
     * failing the blank check in compose.
     */
    fun query(base: String, filters: Values): String =
        if (filters.activeCount == 0) {
            base.trim()
        } else {
            compose(base, filters.sender, filters.after, filters.before, filters.attachments)
        }

    fun compose(
        base: String,
        sender: String,
        after: String,
        before: String,
        attachments: Boolean
    ): String {
        val cleanSender = sender.trim()
        val afterDate = parseDate(after)
        val beforeDate = parseDate(before)
        // Equal dates are rejected, so before must be at least one day later.
        require(afterDate == null || beforeDate == null || afterDate < beforeDate) {
            "Before must be later than On or after."
        }
        require(
            cleanSender.length <= 160 &&
                cleanSender.codePoints().noneMatch { Character.isISOControl(it) || it in 0xD800..0xDFFF }
        ) { "Enter a sender without control characters, up to 160 characters." }
        val parts = buildList {
            base.trim().takeIf(String::isNotEmpty)?.let(::add)
            // Backslashes are escaped before quotes so the added escapes aren't doubled: a"b
            // becomes from:"a\"b".
            if (cleanSender.isNotEmpty()) add("from:\"${cleanSender.replace("\\", "\\\\").replace("\"", "\\\"")}\"")
            // The raw text is safe to append because parseDate only accepts input equal to its
            // canonical form.
            if (afterDate != null) add("after:$after")
            if (beforeDate != null) add("before:$before")
            if (attachments) add("has:attachment")
        }
        val query = parts.joinToString(" ")
        require(query.isNotBlank()) { "Enter search text or choose a filter." }
        // Caps the query at 512 code points and 1024 UTF-8 bytes.
        require(
            query.codePointCount(0, query.length) <= 512 &&
                query.toByteArray(Charsets.UTF_8).size <= 1024 &&
                query.codePoints().noneMatch { Character.isISOControl(it) || it in 0xD800..0xDFFF }
        ) { "The combined search is too long or contains control characters." }
        return query
    }

    private fun parseDate(value: String): LocalDate? {
        if (value.isEmpty()) return null
        require(value.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) {
            "Choose a date in YYYY-MM-DD format."
        }
        // Impossible dates such as 2023-02-30 fail parsing, and 0000-01-01 parses but fails the
        // year range.
        return runCatching { LocalDate.parse(value) }.getOrNull()
            ?.takeIf { it.year in 1..9999 && it.toString() == value }
            ?: throw IllegalArgumentException("Choose a valid date.")
    }
}
