/*
 * Read-only record of an id, subject, recipients text and attachment count, all set at
 * construction.
 */
package app.garrania.android

class ShelvedRow(val id: String, val subject: String, val recipients: String, val attachments: Int)
