/*
 * Lists eleven recovery phases, declared in order from HIDDEN to HELD.
 */
package app.garrania.android

enum class RecoveryPhase {
    HIDDEN, OPENING, CHOICE, CATALOG, REVIEWING, REVIEW,
    CONFIRMING, SETTLING, VERIFIED, LOCAL, HELD,
}
