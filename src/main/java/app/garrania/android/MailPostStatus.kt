/*
 * Lists the three outcomes a mail notification delivery attempt can report.
 */
package app.garrania.android

enum class MailPostStatus { CONFIRMED, SUPPRESSED, DEFERRED }
