/*
 * Holds the immutable state of a recovery view, where every default gives a hidden, idle, empty
 * view, so `RecoveryView()` is the blank starting state.
 */
package app.garrania.android

data class RecoveryView(
    val visible: Boolean = false,
    val phase: RecoveryPhase = RecoveryPhase.HIDDEN,
    val busy: Boolean = false,
    val message: String = "",
    val mode: RecoveryMode? = null,
    val copies: List<RecoveryCopy> = emptyList(),
    val review: RecoveryReview? = null,
    val request: String? = null,
    val outcome: String? = null,
    val mail: RecoveryMailView? = null,
    val focusTag: String? = null,
    val sourceCopy: String? = null,
    val actionablePending: Boolean = false,
    val repeatRecheckOnly: Boolean = false,
)
