/*
 * Requests Google account authorization through Play services and turns every outcome into a
 * GoogleMailReply passed to a callback. Mail, calendar-read and calendar-write requests all go
 * through one private authorize, each with its own purpose. When consent is needed, the reply
 * carries a PendingIntent. The Intent that comes back from it is later handed to resolution, which
 * yields the final grant or failure.
 */
package app.garrania.android

import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException

class GooglePlayMailAuthorization(context: Context) : GoogleMailAuthorizationPort {
    /**
     * Only the application context is kept, so the Context passed in is not held past
     * construction.
     */
    private val application = context.applicationContext
    /**
     * The client is created on first use.
     */
    private val client by lazy { Identity.getAuthorizationClient(application) }

    override fun available() = GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(application) == com.google.android.gms.common.ConnectionResult.SUCCESS

    override fun authorize(email: String, done: (GoogleMailReply) -> Unit) =
        authorize(email, GoogleAccessPurpose.MAIL, done)

    override fun authorizeCalendar(email: String, done: (GoogleMailReply) -> Unit) =
        authorize(email, GoogleAccessPurpose.CALENDAR_READ, done)

    override fun authorizeCalendarWrite(email: String, done: (GoogleMailReply) -> Unit) =
        authorize(email, GoogleAccessPurpose.CALENDAR_OWNED_WRITE, done)

    private fun authorize(
        email: String,
        purpose: GoogleAccessPurpose,
        done: (GoogleMailReply) -> Unit
    ) {
        // If building or submitting the request throws, done still gets a failure instead of the
        // exception escaping.
        try {
            val request = googleBrokerRequest(email, purpose)
            client.authorize(request)
                .addOnSuccessListener { done(it.reply()) }
                .addOnFailureListener { done(it.failure()) }
        } catch (error: Exception) {
            done(error.failure())
        }
    }

    override fun resolution(intent: Intent?): GoogleMailReply = try {
        // A null intent, for example when the consent screen returns no data, counts as CANCELLED.
        intent?.let { client.getAuthorizationResultFromIntent(it).reply() }
            ?: GoogleMailReply.Failure(GoogleMailAuthorizationStatus.CANCELLED)
    } catch (error: Exception) {
        error.failure()
    }

    private fun AuthorizationResult.reply(): GoogleMailReply =
        if (hasResolution()) {
            // If consent is required but no PendingIntent is present, the reply is FAILED.
            pendingIntent?.let(GoogleMailReply::Consent)
                ?: GoogleMailReply.Failure(GoogleMailAuthorizationStatus.FAILED)
        } else {
            // The token is copied into a CharArray. A result without a token counts as REFUSED.
            accessToken?.toCharArray()?.let { GoogleMailReply.Grant(it, grantedScopes.toList()) }
                ?: GoogleMailReply.Failure(GoogleMailAuthorizationStatus.REFUSED)
        }

    /**
     * Only ApiException supplies a status code; any other exception passes null to
     * googleAuthorizationFailureStatus.
     */
    private fun Exception.failure() = GoogleMailReply.Failure(
        googleAuthorizationFailureStatus((this as? ApiException)?.statusCode)
    )
}
