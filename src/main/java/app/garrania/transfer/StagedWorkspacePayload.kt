/*
 * Turns a local account with a staged workspace import into a JSON byte payload. encode first
 * validates the account config and the pending import, and checks the IDs. It then maps the
 * connection to either an IMAP Config block or a Gmail block and wraps these, with signatures,
 * defaults and staged data, in Input. The private serializable classes set the JSON shape, with
 * snake_case names on some fields. Bytes go through a size-capped buffer that is zeroed once the
 * result has been copied out.
 */
package app.garrania.transfer

import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream

object StagedWorkspacePayload {
    /**
     * encodeDefaults and explicitNulls write null config, gmail, templates or focused as explicit
     * null keys instead of leaving them out; ignoreUnknownKeys only matters when decoding.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = true
        ignoreUnknownKeys = false
    }

    fun encode(entry: LocalAccount): ByteArray {
        entry.config.validate()
        // Throws IllegalStateException when no workspace import is pending; the check below also
        // rejects a template import staged at the same time.
        val pending = checkNotNull(entry.pendingWorkspaceImport)
        pending.validate(entry.config)
        check(entry.pendingTemplateImport == null)
        val stagedIds = listOf(entry.id) + pending.ids()
        stagedIds.forEach {
            val id = UUID.fromString(it)
            // The round-trip comparison rejects non-canonical text: an uppercase ID parses, but
            // toString gives lowercase, so the check fails. A malformed string throws
            // IllegalArgumentException from fromString.
            check(id.toString() == it && id.version() == 4 && id.variant() == 2)
        }
        // The account ID and all staged IDs must be pairwise distinct.
        check(stagedIds.toSet().size == stagedIds.size)
        // gmail is set only for Gmail connections and config only for Imap ones, so any other
        // connection type leaves both null.
        val gmail = entry.config.connection.takeIf { it is Connection.Gmail }?.let {
            Gmail(id = entry.id, email = entry.config.email)
        }
        val connection = entry.config.connection
        val config = when (connection) {
            is Connection.Imap -> Config(
                id = entry.id,
                email = entry.config.email,
                username = connection.username,
                imapHost = connection.imap.host,
                imapPort = connection.imap.port,
                imapSecurity = connection.imap.security,
                smtpHost = connection.smtp.host,
                smtpPort = connection.smtp.port,
                smtpSecurity = connection.smtp.security,
            )
            else -> null
        }
        val payload = Input(
            config = config,
            gmail = gmail,
            signatures = entry.config.signatures,
            defaults = entry.config.defaults,
            staged = Staged(
                receipt = pending.receipt,
                templates = pending.templates?.let {
                    Templates(
                        receipt = it.receipt,
                        group = it.group,
                        signatureIds = it.signatureIds,
                        templateIds = it.templateIds,
                    )
                },
                focused = pending.focused,
            ),
        )
        // Caps the encoded payload at 8 MiB and wipes the buffer once done.
        val output = object : ByteArrayOutputStream() {
            override fun write(byte: Int) {
                // Once count reaches 8,388,608 bytes, any further single byte fails.
                if (count >= 8 * 1024 * 1024) error("TRANSFER-LIMIT")
                super.write(byte)
            }

            override fun write(bytes: ByteArray, offset: Int, length: Int) {
                // Comparing against the remaining room avoids overflow in count + length; a write
                // that exactly fills 8 MiB still passes.
                if (length > 8 * 1024 * 1024 - count) error("TRANSFER-LIMIT")
                super.write(bytes, offset, length)
            }

            fun clear() {
                // Zeroes the whole backing array, including capacity past count; reset then sets
                // count to 0.
                buf.fill(0)
                reset()
            }
        }
        // toByteArray returns a copy, so clearing in finally keeps the result intact; it also runs
        // when encoding throws TRANSFER-LIMIT.
        return try {
            json.encodeToStream(payload, output)
            output.toByteArray()
        } finally {
            output.clear()
        }
    }

    @Serializable
    private class Staged(
        val receipt: String,
        val templates: Templates?,
        val focused: FocusedGroup?,
    )

    @Serializable
    private class Gmail(
        val id: String,
        val email: String,
    )

    @Serializable
    private class Config(
        val id: String,
        val email: String,
        val username: String,
        @SerialName("imap_host")
        val imapHost: String,
        @SerialName("imap_port")
        val imapPort: Int,
        @SerialName("imap_security")
        val imapSecurity: TransportSecurity,
        @SerialName("smtp_host")
        val smtpHost: String,
        @SerialName("smtp_port")
        val smtpPort: Int,
        @SerialName("smtp_security")
        val smtpSecurity: TransportSecurity,
    )

    /**
     * With encodeDefaults on, the null defaults of config and gmail are still written.
     */
    @Serializable
    private class Input(
        val config: Config? = null,
        val gmail: Gmail? = null,
        val signatures: List<Signature>,
        val defaults: SignatureDefaults,
        val staged: Staged,
    )

    @Serializable
    private class Templates(
        val receipt: String,
        val group: PortableTemplateGroup,
        @SerialName("signature_ids")
        val signatureIds: List<String>,
        @SerialName("template_ids")
        val templateIds: List<String>,
    )
}
