/*
 * Maps each Google feature to the OAuth scopes it requests. Mail uses one Gmail modify scope,
 * while both calendar purposes add openid and the email scope. Only CALENDAR_OWNED_WRITE adds the
 * owned-events scope beside the read-only ones.
 */
package app.garrania.android

enum class GoogleAccessPurpose(val scopes: List<String>) {
    MAIL(listOf("https://www.googleapis.com/auth/gmail.modify")),
    CALENDAR_READ(
        listOf(
            "https://www.googleapis.com/auth/calendar.events.readonly",
            "https://www.googleapis.com/auth/calendar.calendarlist.readonly",
            "openid",
            "https://www.googleapis.com/auth/userinfo.email"
        )
    ),
    CALENDAR_OWNED_WRITE(
        listOf(
            "https://www.googleapis.com/auth/calendar.events.readonly",
            "https://www.googleapis.com/auth/calendar.calendarlist.readonly",
            "https://www.googleapis.com/auth/calendar.events.owned",
            "openid",
            "https://www.googleapis.com/auth/userinfo.email"
        )
    );
}
