/*
 * Models a port's three possible replies. Grant carries the token as a CharArray so it can be
 * zeroed in place when refused or stale.
 */
package app.garrania.android

import android.app.PendingIntent

sealed class GoogleMailReply {
    class Grant(val access: CharArray, val scopes: List<String>) : GoogleMailReply()
    class Consent(val intent: PendingIntent) : GoogleMailReply()
    class Failure(val status: GoogleMailAuthorizationStatus) : GoogleMailReply()
}
