/*
 * Counts and flags from one outbox run; all fields default to zero or false.
 */
package app.garrania.android

data class BackgroundOutboxResult(
    val sent: Int = 0,
    val attention: Int = 0,
    val pending: Int = 0,
    val retry: Boolean = false,
    val stopped: Boolean = false,
)
