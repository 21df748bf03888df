/*
 * Display state of one Google sign-in, with flags for the work it serves.
 */
package app.garrania.android

class GoogleSignInView(
    val id: String,
    val account: String,
    val phase: GoogleMailAuthorizationStatus,
    val message: String,
    val messageKey: String? = null,
    val attachment: Boolean = false,
    val action: Boolean = false,
    val search: Boolean = false,
    val sync: Boolean = false,
    val stopping: Boolean = false
) {
    /**
     * True only in REQUESTING, CONSENT or GRANTED; every other phase is inactive.
     */
    val active: Boolean
        get() = phase in listOf(
            GoogleMailAuthorizationStatus.REQUESTING,
            GoogleMailAuthorizationStatus.CONSENT,
            GoogleMailAuthorizationStatus.GRANTED
        )
}
