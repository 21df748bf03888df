package app.garrania.transfer

import java.security.MessageDigest

/** SHA-256 hex digest of the account settings, with the IMAP password left out. */
fun accountSettingsFingerprint(account: Account): String =
    Manifest(1, listOf(account.withoutTransferPassword())).encode(false)
        .let { bytes ->
            try {
                // Lowercase hex, two digits per byte: 64 characters for the 32-byte digest.
                MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            } finally {
                // The encoded settings are wiped even if hashing throws.
                bytes.fill(0)
            }
        }
