/*
 * Routes the generic date-time refresh to the mail-specific refresh.
 */
package app.garrania.android

interface MailDateTimeView : DeviceDateTimeView {
    override fun refreshDateTime() = refreshMailDateTime()
    fun refreshMailDateTime()
}
