/*
 * Describes a serializable mail account for transfer, with a setup hint chosen by connection kind
 * and a validate step that throws IllegalStateException through check when any field breaks its
 * limits.
 */
package app.garrania.transfer

import kotlinx.serialization.Serializable

@Suppress("UNUSED")
@Serializable
class Account(
    val name: String,
    val email: String,
    val connection: Connection,
    val identities: List<Identity>,
    val folders: FolderMapping,
    val signatures: List<Signature>,
    val defaults: SignatureDefaults,
) {
    /**
     * Gmail always yields the Google sign-in hint; IMAP asks for a password only when none is
     * present.
     */
    fun setupRequirement(): String =
        when (val connection = connection) {
            is Connection.Gmail -> "Sign in to Google on this device"
            is Connection.Imap -> if (connection.password == null) {
                "Enter a password or app password"
            } else {
                "Verify credentials on this device"
            }
        }

    fun validate() {
        check(validText(name, 256) && validEmail(email))
        check(identities.size <= 100 && signatures.size <= 100)
        for (identity in identities) {
            // Unlike the account name, identity names may be empty.
            check(validText(identity.name, 256, empty = true) && validEmail(identity.email))
        }
        connection.validate()
        // Unset folders are dropped by listOfNotNull, so only present paths are length-checked.
        for (path in listOfNotNull(folders.sent, folders.drafts, folders.trash, folders.archive, folders.junk)) {
            check(validText(path, 4096))
        }
        for (signature in signatures) signature.validate()
        // Default signature choices are indices into the signature list.
        for (value in listOfNotNull(defaults.newMessage, defaults.reply, defaults.forward)) {
            // With three signatures, a default of 3 fails; null defaults are skipped.
            check(value in signatures.indices)
        }
    }
}
