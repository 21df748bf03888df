/*
 * Describes a serializable connection, either Gmail with no fields or IMAP with a username, two
 * endpoints and an optional password, told apart by its serial name.
 */
package app.garrania.transfer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Connection {
    @SerialName("gmail") @Serializable class Gmail : Connection()

    @SerialName("imap")
    @Serializable
    class Imap(
        val username: String,
        val imap: Endpoint,
        val smtp: Endpoint,
        val password: String? = null
    ) : Connection()

    /**
     * Gmail always passes; for IMAP, any failed check throws IllegalStateException, and a null
     * password skips its check.
     */
    internal fun validate() {
        if (this is Imap) {
            check(validText(username, 1024))
            imap.validate()
            smtp.validate()
            password?.let { check(it.isNotEmpty() && byteLength(it) <= 4096) }
        }
    }
}
