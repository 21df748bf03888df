/*
 * Names two recovery modes, EXISTING and MISSING, which RecoveryReview carries.
 */
package app.garrania.android

enum class RecoveryMode { EXISTING, MISSING }
