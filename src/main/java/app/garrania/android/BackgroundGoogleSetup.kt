/*
 * Thrown when the port is unavailable, the grant is invalid, or the status needs setup.
 */
package app.garrania.android

class BackgroundGoogleSetup : IllegalStateException("BACKGROUND-GOOGLE-SETUP")
