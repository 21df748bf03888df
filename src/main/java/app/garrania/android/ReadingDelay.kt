/*
 * Tracks how long an item stays visible, reporting when the auto-read delay has elapsed.
 */
package app.garrania.android

class ReadingDelay {
    private var owner: Any? = null
    private var since: Long? = null
    private var seconds = 0

    fun due(identity: Any?, visible: Boolean, delay: Int, now: Long): Boolean {
        if (owner !== identity || seconds != delay) {
            owner = identity
            since = null
            seconds = delay
        }
        if (identity == null || !visible || delay !in 1..3) {
            since = null
            return false
        }
        // A delay of 2 started at 1000 becomes due at now 3000; a new identity, by reference,
        // restarts timing.
        val started = since ?: now.also { since = it }
        return now - started >= delay * 1000L
    }

    fun reset() {
        owner = null
        since = null
        seconds = 0
    }
}
