/*
 * Abstracts the backend that GoogleMailAuthorization drives: an availability check, per-purpose
 * authorization with a callback reply, and turning a consent result into a reply.
 */
package app.garrania.android

import android.content.Intent

interface GoogleMailAuthorizationPort {
    fun available(): Boolean
    fun authorize(email: String, done: (GoogleMailReply) -> Unit)
    /**
     * By default this replies REFUSED at once, inside the calling begin, for ports without
     * calendar support.
     */
    fun authorizeCalendar(
            email: String,
            done: (GoogleMailReply) -> Unit,
    ) = done(GoogleMailReply.Failure(GoogleMailAuthorizationStatus.REFUSED))
    fun authorizeCalendarWrite(
            email: String,
            done: (GoogleMailReply) -> Unit,
    ) = done(GoogleMailReply.Failure(GoogleMailAuthorizationStatus.REFUSED))
    /**
     * This call is synchronous; the caller turns a thrown exception into a FAILED reply.
     */
    fun resolution(intent: Intent?): GoogleMailReply
}
