package app.garrania.transfer

/**
 * Returns this unchanged when there is no IMAP password to drop; otherwise rebuilds the account
 * without it.
 */
internal fun Account.withoutTransferPassword(): Account {
    val connection = connection as? Connection.Imap ?: return this
    if (connection.password == null) return this
    return Account(
        name = name,
        email = email,
        connection = Connection.Imap(
            username = connection.username,
            imap = connection.imap,
            smtp = connection.smtp,
        ),
        identities = identities,
        folders = folders,
        signatures = signatures,
        defaults = defaults,
    )
}
