/*
 * Thrown for timeouts, start errors and failures outside setup statuses.
 */
package app.garrania.android

class BackgroundGoogleRetry : IllegalStateException("BACKGROUND-GOOGLE-RETRY")
