package app.garrania.android

/**
 * Plain holder for one mail list row; unread is a flag, not a count.
 */
class MailRow(val account: String, val subject: String, val from: String, val unread: Boolean, val key: String)
