/*
 * Bundles a review's copy, Long token and mode with its effects as string pairs.
 */
package app.garrania.android

data class RecoveryReview(
    val copy: RecoveryCopy, val token: Long, val mode: RecoveryMode,
    val effects: List<Pair<String, String>>,
)
