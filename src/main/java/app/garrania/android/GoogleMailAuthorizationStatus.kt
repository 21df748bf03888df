/*
 * Phases a request moves through, followed by the final outcomes reported when it ends.
 */
package app.garrania.android

enum class GoogleMailAuthorizationStatus {
    REQUESTING,
    CONSENT,
    GRANTED,
    FINISHED,
    CANCELLED,
    EXPIRED,
    UNAVAILABLE,
    CONFIGURATION,
    SIGN_IN_REQUIRED,
    NETWORK,
    REFUSED,
    FAILED,
}
