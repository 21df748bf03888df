/*
 * Failure carrying the reply key and identities when reply context is unavailable.
 */
package app.garrania.android

class NotificationReplyContextUnavailable(
    val key: String,
    val identities: List<String>,
) : IllegalStateException("REPLY-CONTEXT-UNAVAILABLE")
