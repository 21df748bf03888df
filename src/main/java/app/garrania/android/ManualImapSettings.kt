/*
 * Turns raw text from a manual setup form into an IMAP account, trimming every field and parsing
 * both ports before account() builds the Account and validates it.
 */
package app.garrania.android

import app.garrania.transfer.Account
import app.garrania.transfer.Connection
import app.garrania.transfer.Endpoint
import app.garrania.transfer.FolderMapping
import app.garrania.transfer.SignatureDefaults
import app.garrania.transfer.TransportSecurity

class ManualImapSettings(
    private val name: String,
    private val email: String,
    private val username: String,
    private val imapHost: String,
    private val imapPort: String,
    private val imapSecurity: TransportSecurity,
    private val smtpHost: String,
    private val smtpPort: String,
    private val smtpSecurity: TransportSecurity,
) {
    /**
     * Accepts one to five digits after trimming, within 1..65535, so "993" gives 993 while "0",
     * "70000" or "9a" throw IllegalStateException.
     */
    private fun port(value: String): Int =
        value.trim().takeIf { it.matches(Regex("[0-9]{1,5}")) }
            ?.toInt()
            ?.takeIf { it in 1..65535 }
            ?: error("Check failed.")

    fun account(): Account {
        val emailAddress = email.trim()
        // A blank name or username falls back to the trimmed email, and folders, mapping and
        // signatures start empty or at defaults.
        val account = Account(
            name.trim().ifEmpty { emailAddress },
            emailAddress,
            Connection.Imap(
                username.trim().ifEmpty { emailAddress },
                Endpoint(imapHost.trim(), port(imapPort), imapSecurity),
                Endpoint(smtpHost.trim(), port(smtpPort), smtpSecurity),
                null,
            ),
            emptyList(),
            FolderMapping(),
            emptyList(),
            SignatureDefaults(),
        )
        // Both ports are parsed while the Account is built, so a bad port fails before validate()
        // runs.
        account.validate()
        return account
    }
}
