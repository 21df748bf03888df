/*
 * Thrown whenever the stop callback returns false during authorization.
 */
package app.garrania.android

class BackgroundGoogleStopped : IllegalStateException("BACKGROUND-STOPPED")
