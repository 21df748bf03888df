/*
 * Turns a local account with a staged template import into a JSON byte payload. encode first
 * validates the account config and the staged import, and checks that every identifier is a
 * canonical, unique version-4 UUID. It then maps the connection into either an IMAP/SMTP config or
 * a Gmail record, and adds signatures, defaults and the staged data. These are serialized through
 * the private classes below. The working buffer is zeroed once the bytes are copied out.
 */
package app.garrania.transfer

import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream

object StagedTemplatePayload {
    /**
     * Defaults and nulls are always written, so an absent config or gmail appears as an explicit
     * null key.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = true
        ignoreUnknownKeys = false
    }

    fun encode(entry: LocalAccount): ByteArray {
        entry.config.validate()
        // A pending workspace import blocks encoding, and a missing template import makes
        // checkNotNull throw IllegalStateException.
        check(entry.pendingWorkspaceImport == null) { "WORKSPACE-IMPORT-PENDING" }
        val staged = checkNotNull(entry.pendingTemplateImport).also { it.validate(entry.config) }
        val identifiers = listOf(entry.id, staged.receipt) + staged.signatureIds + staged.templateIds
        identifiers.forEach {
            val parsed = UUID.fromString(it)
            // The round-trip comparison rejects uppercase or otherwise non-canonical text, and
            // variant 2 is the IETF layout.
            check(parsed.toString() == it && parsed.version() == 4 && parsed.variant() == 2)
        }
        // Any value repeated across the account id, receipt, signature ids and template ids fails
        // here.
        check(identifiers.toSet().size == identifiers.size)
        // At most one of config and gmail is non-null; a connection of any other kind leaves both
        // null.
        val imap = entry.config.connection as? Connection.Imap
        // Buffer whose contents are wiped once the payload has been copied out.
        val output = object : ByteArrayOutputStream() {
            fun clear() {
                // Zeroes the whole backing array, including spare capacity, before reset sets the
                // count to zero.
                buf.fill(0)
                reset()
            }
        }
        try {
            json.encodeToStream(
                Input.serializer(),
                Input(
                    config = imap?.let {
                        Config(
                            id = entry.id,
                            email = entry.config.email,
                            username = it.username,
                            imapHost = it.imap.host,
                            imapPort = it.imap.port,
                            imapSecurity = it.imap.security,
                            smtpHost = it.smtp.host,
                            smtpPort = it.smtp.port,
                            smtpSecurity = it.smtp.security,
                        )
                    },
                    gmail = (entry.config.connection as? Connection.Gmail)?.let { Gmail(entry.id, entry.config.email) },
                    signatures = entry.config.signatures,
                    defaults = entry.config.defaults,
                    staged = Staged(
                        receipt = staged.receipt,
                        group = staged.group,
                        signatureIds = staged.signatureIds,
                        templateIds = staged.templateIds,
                    ),
                ),
                output,
            )
            // toByteArray returns a copy, so the clear in finally leaves the returned bytes
            // intact.
            return output.toByteArray()
        } finally {
            output.clear()
        }
    }

    @Serializable
    private class Input(val config: Config? = null, val gmail: Gmail? = null, val signatures: List<Signature>, val defaults: SignatureDefaults, val staged: Staged)

    @Serializable
    private class Config(
        val id: String,
        val email: String,
        val username: String,
        @SerialName("imap_host") val imapHost: String,
        @SerialName("imap_port") val imapPort: Int,
        @SerialName("imap_security") val imapSecurity: TransportSecurity,
        @SerialName("smtp_host") val smtpHost: String,
        @SerialName("smtp_port") val smtpPort: Int,
        @SerialName("smtp_security") val smtpSecurity: TransportSecurity,
    )

    @Serializable
    private class Gmail(val id: String, val email: String)

    @Serializable
    private class Staged(
        val receipt: String,
        val group: PortableTemplateGroup,
        @SerialName("signature_ids") val signatureIds: List<String>,
        @SerialName("template_ids") val templateIds: List<String>,
    )
}
