/*
 * Chooses a wake action: a changed epoch supersedes the run, outstanding work keeps the wake, and
 * otherwise it clears.
 */
package app.garrania.android

object GoogleCreationWakePolicy {
    enum class Decision { KEEP, CLEAR, SUPERSEDED }

    fun decide(outstanding: Boolean, observedEpoch: Long, currentEpoch: Long): Decision = when {
        observedEpoch != currentEpoch -> Decision.SUPERSEDED
        outstanding -> Decision.KEEP
        else -> Decision.CLEAR
    }
}
