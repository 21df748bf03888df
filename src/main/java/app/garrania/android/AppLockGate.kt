/*
 * Tracks whether app content may be shown behind an optional lock. start and stop follow the
 * screen entering and leaving the foreground. begin creates an attempt, and complete accepts its
 * result only for the active attempt of the current epoch that finished within CHALLENGE_MS.
 * lockNow and clear raise the epoch, so late results are dropped. A return within GRACE_MS of
 * leaving keeps the earlier authentication.
 */
package app.garrania.android

import android.os.SystemClock

class AppLockGate(
    private val settings: AppLockSettings,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private var epoch = 0L
    private var authenticated = false
    var foreground = false
        private set
    private var covered = true
    private var leftAt: Long? = null
    private var automaticUnlock = true
    var active: AppLockAttempt? = null
        private set

    val enabled get() = settings.enabled
    val open get() = !enabled || (foreground && !covered && authenticated)

    fun start(deviceLocked: Boolean) {
        val now = clock()
        val left = leftAt
        // Example: left at 1,000 and back at 25,000 keeps authentication, but back at 31,000 drops
        // it, as does a clock reading below 1,000. A locked device always drops it.
        if (deviceLocked || (left != null && (now < left || now - left >= GRACE_MS))) authenticated = false
        foreground = true
        covered = !authenticated
        leftAt = null
    }

    fun stop(changingConfiguration: Boolean) {
        foreground = false
        covered = true
        if (!changingConfiguration) {
            leftAt = clock()
            // An attempt still pending when leaving blocks the automatic prompt on the next
            // return.
            automaticUnlock = active == null
        }
    }

    // Returns true at most once until the next stop, when an automatic unlock prompt may be shown.
    fun consumeAutomaticUnlock(): Boolean {
        val startupOnly = foreground && enabled && !open && active == null && automaticUnlock
        if (!startupOnly) return false
        automaticUnlock = false
        return true
    }

    fun begin(purpose: AppLockPurpose, available: Boolean): AppLockAttempt? {
        if (!foreground || !available || active != null) return null
        if (purpose == AppLockPurpose.ENABLE && enabled) return null
        if (purpose != AppLockPurpose.ENABLE && !enabled) return null
        if (purpose == AppLockPurpose.DISABLE && !open) return null
        if (purpose == AppLockPurpose.UNLOCK && open) return null
        automaticUnlock = false
        epoch++
        return AppLockAttempt(purpose, epoch, clock()).also { active = it }
    }

    fun complete(attempt: AppLockAttempt, success: Boolean): Boolean {
        if (active != attempt || attempt.epoch != epoch) return false
        active = null
        val now = clock()
        // The attempt is cleared first, so a failed or late result still frees the gate for a new
        // begin.
        if (!success || !foreground || now < attempt.started || now - attempt.started > CHALLENGE_MS) return false
        try {
            when (attempt.purpose) {
                AppLockPurpose.ENABLE -> settings.save(true)
                AppLockPurpose.DISABLE -> settings.save(false)
                AppLockPurpose.UNLOCK -> Unit
            }
        } catch (_: Exception) {
            // If saving the setting throws, the content stays covered and unauthenticated.
            authenticated = false
            covered = true
            return false
        }
        authenticated = true
        covered = false
        leftAt = null
        return true
    }

    // Returns false while an authentication attempt is active.
    fun lockNow(): Boolean {
        if (active != null) return false
        epoch++
        authenticated = false
        covered = true
        leftAt = null
        automaticUnlock = false
        return true
    }

    // Invalidates any pending attempt and locks.
    fun clear() {
        epoch++
        active = null
        authenticated = false
        covered = true
        foreground = false
        automaticUnlock = false
    }

    companion object {
        const val CHALLENGE_MS = 120_000L
        const val GRACE_MS = 30_000L
    }
}
