package app.garrania.android

/** Snapshot of the Google Calendar panel: accounts, open agenda, sign-in view and notice. */
data class GoogleCalendarPanel(
    val accounts: List<GoogleCalendarAccount> = emptyList(),
    val agenda: GoogleCalendarAgenda? = null,
    val signIn: GoogleSignInView? = null,
    val busy: Boolean = false,
    val ready: Boolean = false,
    val notice: String =
        "Connect Google Calendar or open a saved view. Google sign-in is needed only for provider updates.",
)
