/*
 * Describes an import waiting to be applied: a receipt, an expected revision, the appearance, and
 * bindings that pair each selected account with a fingerprint of its settings. create builds one
 * from local accounts and validates it. matches and contentReady compare current accounts against
 * the bindings. digest hashes the validated JSON form.
 */
package app.garrania.transfer

import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class PendingAppearanceImport(
    val receipt: String,
    val expectedRevision: String,
    val appearance: PortableAppearance,
    val bindings: List<AppearanceAccountBinding>,
) {
    fun validate() {
        listOf(receipt, expectedRevision).forEach(::canonicalAppearanceId)
        // Requires between 1 and 100 bindings with no repeated account; any failure throws
        // IllegalStateException.
        check(bindings.isNotEmpty() && bindings.size <= 100 && bindings.map { it.account }.toSet().size == bindings.size)
        bindings.forEach {
            canonicalAppearanceId(it.account)
            // Each target must be exactly 64 lowercase hex characters.
            check(it.target.matches(Regex("[a-f0-9]{64}")))
        }
    }

    fun matches(accounts: List<LocalAccount>): Boolean {
        // singleOrNull returns null when the account is missing or its id occurs twice, so either
        // case yields false.
        return bindings.all { binding ->
            accounts.singleOrNull { it.id == binding.account }
                ?.let { accountSettingsFingerprint(it.config) == binding.target } == true
        }
    }

    fun contentReady(accounts: List<LocalAccount>): Boolean {
        return bindings.all { binding ->
            accounts.singleOrNull { it.id == binding.account }
                ?.let { !it.hasPendingContent } == true
        }
    }

    fun digest(): String {
        validate()
        // Running validate first means only well-formed imports get hashed.
        val bytes = Json.encodeToString(this).toByteArray(Charsets.UTF_8)
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { Integer.toString(it.toInt() and 0xff, 16).padStart(2, '0') }
        } finally {
            bytes.fill(0)
        }
    }

    companion object {
        fun create(
            accounts: List<LocalAccount>,
            selected: Set<String>,
            appearance: PortableAppearance,
            expectedRevision: String,
            receipt: String = UUID.randomUUID().toString(),
        ): PendingAppearanceImport {
            // Every selected id must exist among accounts; unselected accounts are then filtered
            // out.
            check(selected.isNotEmpty() && selected.all { id -> accounts.any { it.id == id } })
            return PendingAppearanceImport(
                receipt = receipt,
                expectedRevision = expectedRevision,
                appearance = appearance,
                bindings = accounts.filter { it.id in selected }
                    .map { AppearanceAccountBinding(it.id, accountSettingsFingerprint(it.config)) },
            ).also { it.validate() }
        }
    }
}

// Accepts only lowercase canonical random (version 4, RFC 4122 variant) UUID strings.
fun canonicalAppearanceId(value: String) {
    // fromString throws IllegalArgumentException on malformed text. The round-trip comparison
    // rejects uppercase or otherwise non-canonical spellings.
    val uuid = UUID.fromString(value)
    check(uuid.toString() == value && uuid.version() == 4 && uuid.variant() == 2)
}
