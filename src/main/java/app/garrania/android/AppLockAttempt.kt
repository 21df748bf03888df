/*
 * Records one lock prompt: its purpose, the gate epoch and its start time.
 */
package app.garrania.android

class AppLockAttempt(
    val purpose: AppLockPurpose,
    internal val epoch: Long,
    internal val started: Long,
)
