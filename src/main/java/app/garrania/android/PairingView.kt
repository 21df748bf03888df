/*
 * Describes the pairing state: epoch, phase, optional code and flags for sending, permissions and
 * supported features.
 */
package app.garrania.android

class PairingView internal constructor(
    val epoch: Long,
    val phase: String,
    val code: String?,
    val sendsAccounts: Boolean,
    val credentialsAllowed: Boolean,
    val working: Boolean,
    val canSend: Boolean,
    val admitted: Boolean,
    val templatesSupported: Boolean,
    val workspaceSupported: Boolean = false,
)
