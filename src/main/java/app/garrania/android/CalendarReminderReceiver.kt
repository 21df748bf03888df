package app.garrania.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Wakes on the reminder alarm that LocalCalendarReminders arms, and lets it post what is due. */
class CalendarReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != LocalCalendarReminders.WAKE) return
        val result = goAsync()
        LocalCalendarReminders.wake(context.applicationContext) { result.finish() }
    }
}
