/*
 * Decodes a UTF-8 JSON export into account ids plus a workspace bundle, then rejects it unless the
 * bundle validates and the accounts agree with its manifest. Any failed check throws
 * IllegalStateException.
 */
package app.garrania.transfer

import java.nio.ByteBuffer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class WorkspaceExportSource(
    val accounts: List<String>,
    val bundle: WorkspaceBundle,
) {
    companion object {
        private val json = Json {
            // Keys with no matching property make decoding throw instead of being skipped.
            ignoreUnknownKeys = false
            classDiscriminator = "provider"
        }

        fun decode(bytes: ByteArray): WorkspaceExportSource {
            // Payloads above 8 MiB are rejected.
            check(bytes.size <= 8388608)
            // The fresh decoder reports malformed UTF-8 by throwing rather than substituting
            // replacement characters.
            return json.decodeFromString(
                serializer(),
                Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString(),
            ).also { source ->
                source.bundle.validate()
                val manifestAccounts = source.bundle.manifest.accounts
                // Account ids must match the manifest count, be unique, and be non-blank, at
                // most 256 characters, and free of control characters.
                check(source.accounts.size == manifestAccounts.size)
                // A duplicate shrinks the set, so ["a","a"] gives 1 against 2 and fails.
                check(source.accounts.toSet().size == source.accounts.size)
                source.accounts.forEach { check(it.isNotBlank() && it.length <= 256 && it.none(Char::isISOControl)) }
                // Exports carrying credentials or preferences are refused outright.
                check(!source.bundle.manifest.includesCredentials())
                check(source.bundle.preferences == null)
            }
        }
    }
}
