/*
 * Validates and serializes a version-3 workspace bundle that holds a manifest, template groups,
 * per-account sender rules and optional preferences. validate passes the manifest and template
 * checks to a version-2 TransferBundle, then checks each focused group against the manifest and
 * the sender limits. encode validates, enforces the consent flags, and writes JSON into a buffer
 * capped at 8388608 bytes that is zeroed afterwards. decodeAuthenticated applies the same cap,
 * strict UTF-8 decoding and strict JSON parsing, then validate.
 */
package app.garrania.transfer

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream

/**
 * Authenticated workspace bundle schema.
 */
@Serializable
class WorkspaceBundle(
    val version: Int,
    val manifest: Manifest,
    val templates: List<PortableTemplateGroup>,
    val focused: List<FocusedGroup>,
    val preferences: AppPreferences?,
) {
    @Throws(IllegalStateException::class)
    fun validate() {
        check(version == 3)
        // Each focused group must name a different manifest account, so there can never be more
        // groups than accounts.
        check(focused.size <= manifest.accounts.size)
        TransferBundle(2, manifest, templates).validate()
        val accounts = mutableSetOf<String>()
        // Running total across all groups: ten groups of 1000 senders reach exactly 10000 and
        // pass, but one more rule fails.
        var rules = 0
        focused.forEach { group ->
            val account = group.email.lowercase(Locale.ROOT)
            // Locale.ROOT lowercasing makes the same address in different case count as a
            // duplicate group.
            check(accounts.add(account))
            check(manifest.accounts.any { it.email.lowercase(Locale.ROOT) == account })
            check(group.senders.isNotEmpty() && group.senders.size <= 1000)
            rules += group.senders.size
            check(rules <= 10000) { "TRANSFER-LIMIT" }
            val senders = mutableSetOf<String>()
            group.senders.forEach { rule ->
                val sender = rule.sender
                // Exactly two non-empty parts means one '@' with text on both sides: "a@b@c" gives
                // three parts and "@b" gives an empty one, so both fail.
                val parts = sender.split('@')
                // Duplicates are detected on an ASCII-only lowercase form.
                check(
                    sender.toByteArray(Charsets.UTF_8).size <= 320 &&
                    sender.isNotBlank() &&
                    parts.size == 2 && parts.all(String::isNotEmpty) &&
                    sender.none { it.isWhitespace() || it.isISOControl() } &&
                    senders.add(sender.map { if (it in 'A'..'Z') it + ('a' - 'A') else it }.joinToString(""))
                )
            }
        }
    }

    fun encode(
        credentials: Boolean,
        templates: Boolean,
        focused: Boolean,
        preferences: Boolean,
    ): ByteArray {
        validate()
        // A false flag is accepted only when the matching content is absent, and credential
        // consent matters only when the manifest includes credentials.
        check(
            (credentials || !manifest.includesCredentials()) &&
                (templates || this.templates.isEmpty()) &&
                (focused || this.focused.isEmpty()) &&
                (preferences || this.preferences == null)
        ) { "TRANSFER-CONSENT" }
        // Size-capped buffer that is wiped once the result has been copied out.
        val output = object : ByteArrayOutputStream() {
            override fun write(value: Int) {
                // Checking before the write lets the buffer reach exactly 8388608 bytes and no
                // more.
                check(count < 8388608) { "TRANSFER-LIMIT" }
                super.write(value)
            }

            override fun write(bytes: ByteArray, offset: Int, length: Int) {
                // Subtracting from the cap instead of adding to count keeps the comparison from
                // overflowing Int on a huge length.
                check(length <= 8388608 - count) { "TRANSFER-LIMIT" }
                super.write(bytes, offset, length)
            }

            fun clear() {
                // This zeroes the whole backing array, including spare capacity, because reset
                // only sets count back to zero.
                buf.fill(0)
                reset()
            }
        }
        try {
            json.encodeToStream(serializer(), this, output)
            // toByteArray returns a copy, so wiping the buffer in finally leaves the returned
            // bytes intact.
            return output.toByteArray()
        } finally {
            output.clear()
        }
    }

    companion object {
        /**
         * Strict settings: unknown keys are rejected, defaults and nulls are always written, and
         * polymorphic values are tagged with "provider".
         */
        private val json = Json {
            encodeDefaults = true
            explicitNulls = true
            ignoreUnknownKeys = false
            classDiscriminator = "provider"
        }

        @Throws(IllegalStateException::class)
        fun decodeAuthenticated(bytes: ByteArray): WorkspaceBundle {
            check(bytes.size <= 8388608) { "TRANSFER-LIMIT" }
            // A decoder from newDecoder throws on malformed UTF-8 instead of substituting
            // replacement characters.
            return json.decodeFromString(serializer(), Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString())
                .also { it.validate() }
        }
    }
}
