package app.garrania.android

/**
 * Plain holder for one mail list row; unread is a flag, not a count. dateMillis is the row's sort
 * time (MailDateTime.fromHeader), null when unknown.
 */
class MailRow(val account: String, val subject: String, val from: String, val unread: Boolean, val key: String, val dateMillis: Long? = null)
