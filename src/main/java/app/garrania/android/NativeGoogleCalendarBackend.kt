/*
 * Implements GoogleCalendarBackend by forwarding to the native session, with JSON objects serving
 * as selectors and results. read goes through a Verification operation instead of the session.
 * When manageReminders is set, read and remove re-arm local calendar reminders afterwards while
 * holding LocalCalendarReminders.lock. remove and discard turn a false native result into an
 * IllegalStateException.
 */
package app.garrania.android

import android.content.Context
import app.garrania.transfer.LocalAccount
import org.json.JSONObject

class NativeGoogleCalendarBackend(
    private val context: Context,
    private val session: NativeMailCore.Session,
    private val manageReminders: Boolean = false,
) : GoogleCalendarBackend {
    override fun accounts(): JSONObject = session.googleCalendarAccounts()
    override fun begin(account: String, email: String): JSONObject =
        session.beginGoogleCalendar(account, email)
    override fun beginOwnedWrite(selector: JSONObject): JSONObject =
        session.beginGoogleCalendarOwnedWrite(selector)
    override fun ownedWriteStatus(selector: JSONObject): JSONObject =
        session.googleCalendarOwnedWriteStatus(selector)
    override fun catalog(selector: JSONObject): JSONObject =
        session.googleCalendarCatalog(selector)
    override fun view(selector: JSONObject, calendar: JSONObject, window: JSONObject, after: JSONObject?): JSONObject =
        session.googleCalendarView(selector, calendar, window, after)
    override fun read(
        operation: NativeMailCore.Verification,
        entry: LocalAccount,
        read: JSONObject,
        access: CharArray,
        scopes: List<String>,
    ): JSONObject = operation.googleCalendarRead(context, entry, read, access, scopes)
        .also { refreshReminders() }
    override fun remove(selector: JSONObject) {
        // A failed removal throws here, so reminders are not refreshed for it.
        check(session.removeGoogleCalendar(selector))
        refreshReminders()
    }
    override fun discard(selector: JSONObject) {
        check(session.discardGoogleCalendarSetup(selector))
    }

    private fun refreshReminders() {
        // Off by default, so instances built without the flag never touch reminders. The shared
        // lock serialises arming with other holders of it.
        if (manageReminders) synchronized(LocalCalendarReminders.lock) {
            LocalCalendarReminders.arm(context, session)
        }
    }
}
