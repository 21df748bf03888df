/*
 * Defines the Google OAuth scope strings and two helpers for the Play services authorization API.
 * One helper builds an AuthorizationRequest for an account email and a purpose. The other maps
 * that API's status codes onto GoogleMailAuthorizationStatus.
 */
@file:JvmName("GoogleMailAuthorizationKt")

package app.garrania.android

import android.accounts.Account

import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope

const val GOOGLE_CALENDAR_EVENTS_READ_SCOPE =
        "https://www.googleapis.com/auth/calendar.events.readonly"

const val GOOGLE_CALENDAR_LIST_READ_SCOPE =
        "https://www.googleapis.com/auth/calendar.calendarlist.readonly"

const val GOOGLE_CALENDAR_OWNED_WRITE_SCOPE =
        "https://www.googleapis.com/auth/calendar.events.owned"

const val GOOGLE_IDENTITY_EMAIL_SCOPE =
        "https://www.googleapis.com/auth/userinfo.email"

const val GOOGLE_MAIL_SCOPE =
        "https://www.googleapis.com/auth/gmail.modify"

const val GOOGLE_OPENID_SCOPE = "openid"

/**
 * The account type com.google binds the request to the Google account with this email, and the
 * scopes are taken from the purpose.
 */
fun googleBrokerRequest(email: String, purpose: GoogleAccessPurpose): AuthorizationRequest {
    val builder = AuthorizationRequest.builder()
            .setAccount(Account(email, "com.google"))
            .setRequestedScopes(purpose.scopes.map { Scope(it) })
    // Non-mail purposes request only their own scopes, without earlier grants.
    if (purpose != GoogleAccessPurpose.MAIL) builder.setOptOutIncludingGrantedScopes(true)
    return builder.build()
}

/**
 * Both generic and sign-in cancellation codes map to CANCELLED; null or any unlisted code gives
 * FAILED.
 */
fun googleAuthorizationFailureStatus(code: Int?): GoogleMailAuthorizationStatus = when (code) {
    CommonStatusCodes.SIGN_IN_REQUIRED -> GoogleMailAuthorizationStatus.SIGN_IN_REQUIRED
    CommonStatusCodes.NETWORK_ERROR -> GoogleMailAuthorizationStatus.NETWORK
    CommonStatusCodes.DEVELOPER_ERROR -> GoogleMailAuthorizationStatus.CONFIGURATION
    CommonStatusCodes.CANCELED,
    GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> GoogleMailAuthorizationStatus.CANCELLED
    else -> GoogleMailAuthorizationStatus.FAILED
}
