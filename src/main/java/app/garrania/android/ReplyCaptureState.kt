/*
 * Holds an immutable reply capture status: its phase, an optional ticket, and flags about the
 * attempt and its draft.
 */
package app.garrania.android

class ReplyCaptureState(
    val phase: ReplyCapturePhase,
    val ticket: String? = null,
    val editedAttempt: Boolean = false,
    val draftAvailable: Boolean = false,
    val draftSaved: Boolean = false,
    val draftError: Boolean = false,
    val recoveredEdit: Boolean = false,
)
