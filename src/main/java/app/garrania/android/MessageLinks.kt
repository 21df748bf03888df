/*
 * Validates and normalizes http(s) links from message content and turns them into view intents.
 * target parses a string with java.net.URI, rejects risky characters and authority forms, converts
 * plain host names to ASCII with UTS 46 rules, checks the port, then rebuilds and reparses the
 * URL. collect routes HTML anchor spans first, then plain-text matches, through target. It keeps
 * unique normalized URLs in insertion order up to a cap. intent wraps a validated URL in a
 * browsable ACTION_VIEW intent.
 */
package app.garrania.android

import android.content.Intent
import android.icu.text.IDNA
import android.net.Uri
import android.text.Html
import android.text.style.URLSpan
import android.util.Patterns
import java.net.URI

object MessageLinks {
    /**
     * Cap on distinct links kept; a further new link sets truncated instead of being added.
     */
    private const val MAX_LINKS = 128
    /**
     * Only this many leading characters of each source are scanned, and longer input marks the
     * result truncated.
     */
    private const val MAX_SOURCE = 1_048_576
    /**
     * Coarse candidates run from the scheme up to whitespace, an angle bracket or a quote;
     * Patterns.WEB_URL then trims each one.
     */
    private val plainCandidates = Regex(
        """https?://[^\s<>"']+""",
        RegexOption.IGNORE_CASE,
    )
    private val idna = IDNA.getUTS46Instance(
        IDNA.USE_STD3_RULES or IDNA.CHECK_BIDI or IDNA.CHECK_CONTEXTJ or
            IDNA.NONTRANSITIONAL_TO_ASCII or IDNA.CHECK_CONTEXTO,
    )

    // Returns a normalized http(s) link, or null when the value is not a safe web URL.
    fun target(value: String): MessageWebLink? {
        return try {
            require(value.length in 1..8192)
            require(value.all { character ->
                !character.isWhitespace() &&
                    !Character.isISOControl(character) &&
                    Character.getType(character) != Character.FORMAT.toInt() &&
                    character != '\\'
            })
            val parsed = URI(value)
            val scheme = parsed.scheme?.lowercase()
            require(scheme == "https" || scheme == "http")
            require(!parsed.isOpaque)
            require(parsed.rawUserInfo == null)
            val rawAuthority = checkNotNull(parsed.rawAuthority) { "Missing web host" }
            require('@' !in rawAuthority && '%' !in rawAuthority)
            val host: String
            val portText: String
            // Bracketed hosts skip IDNA, and a non-null parsed.host confirms URI accepted the
            // literal. For example, "[::1]:8080" gives host "[::1]" and portText ":8080".
            if (rawAuthority.startsWith('[')) {
                val bracketClose = rawAuthority.indexOf(']')
                require(bracketClose > 1 && parsed.host != null)
                host = rawAuthority.substring(0, bracketClose + 1).lowercase()
                portText = rawAuthority.substring(bracketClose + 1)
            } else {
                // A second colon outside brackets fails here, so "a:b:c" is rejected.
                require(rawAuthority.count { it == ':' } <= 1)
                val parts = rawAuthority.split(':', limit = 2)
                // Convert internationalized host names to their ASCII form.
                val info = IDNA.Info()
                host = idna.nameToASCII(parts[0], StringBuilder(), info).toString().lowercase()
                require(!info.hasErrors())
                portText = if (parts.size == 2) ":${parts[1]}" else ""
                require(host.isNotBlank() && host != "." && host.length <= 253)
            }
            if (portText.isNotEmpty()) {
                // ":443" passes. A bare ":" passes this check, but "".toInt() then throws, so
                // target returns null.
                require(portText.startsWith(':') && portText.drop(1).all { it in '0'..'9' })
                require(portText.drop(1).toInt() in 1..65535)
            }
            val path = parsed.rawPath.orEmpty()
            val query = parsed.rawQuery?.let { "?$it" }.orEmpty()
            val fragment = parsed.rawFragment?.let { "#$it" }.orEmpty()
            // Raw components keep the original escapes, and reparsing checks that the rebuilt
            // string is still a URL with a host.
            val normalized = "$scheme://$host$portText$path$query$fragment"
            val validated = URI(normalized)
            require(validated.host != null)
            MessageWebLink(
                url = validated.toASCIIString(),
                host = "$host$portText",
                label = "",
            )
        } catch (_: Exception) {
            // Every failed require, checkNotNull or parse lands here as null rather than
            // propagating.
            null
        }
    }

    fun intent(value: String): Intent? {
        val target = target(value) ?: return null
        return Intent(Intent.ACTION_VIEW, Uri.parse(target.url)).addCategory(Intent.CATEGORY_BROWSABLE)
    }

    fun collect(html: String?, plain: String?): MessageLinkInventory {
        val collected = LinkedHashMap<String, MessageWebLink>()
        // Set when input was cut off or links had to be dropped.
        var truncated = false

        fun add(url: String, label: String) {
            val target = target(url) ?: return
            // The first occurrence and its label win, because later duplicates are ignored.
            if (collected.containsKey(target.url)) return
            if (collected.size >= MAX_LINKS) {
                truncated = true
                return
            }
            // Control and format characters are removed, and the label is trimmed and cut to 160
            // characters; a blank label falls back to the URL.
            collected[target.url] = target.copy(
                label = label
                    .filterNot { Character.isISOControl(it) || Character.getType(it) == Character.FORMAT.toInt() }
                    .trim()
                    .take(160)
                    .ifBlank { target.url.take(160) },
            )
        }

        html?.let { source ->
            truncated = source.length > MAX_SOURCE
            val spanned = Html.fromHtml(source.take(MAX_SOURCE), Html.FROM_HTML_MODE_LEGACY)
            for (span in spanned.getSpans(0, spanned.length, URLSpan::class.java)) {
                val start = spanned.getSpanStart(span)
                val end = spanned.getSpanEnd(span)
                add(span.url, spanned.subSequence(start, end).toString())
                // The loop stops only when the cap is reached and truncation is already flagged,
                // so a further new link can still set the flag.
                if (collected.size == MAX_LINKS && truncated) break
            }
        }

        plain?.let { source ->
            truncated = truncated || source.length > MAX_SOURCE
            for (match in plainCandidates.findAll(source.take(MAX_SOURCE))) {
                // Overlong candidates would fail target anyway, so they are skipped and counted as
                // truncation.
                if (match.value.length > 8192) {
                    truncated = true
                    continue
                }
                val matcher = Patterns.WEB_URL.matcher(match.value)
                // lookingAt anchors the match at the candidate's start, and the matched prefix
                // serves as both URL and label.
                if (matcher.lookingAt()) add(matcher.group(), matcher.group())
                if (collected.size == MAX_LINKS && truncated) break
            }
        }

        return MessageLinkInventory(collected.values.toList(), truncated)
    }
}
