/*
 * Schedules and posts calendar reminder notifications. wake runs on a single worker thread and is
 * skipped while another wake is running. It uses the attached SetupModel's reminder session, or
 * opens the mail database itself. drain posts up to three due reminders, confirms each with the
 * session, and then calls arm. arm withdraws stale notices and sets one alarm for the next
 * reminder. The "failures" preference counts failed wakes so that retries back off.
 */
package app.garrania.android

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object LocalCalendarReminders {
    const val WAKE = "app.garrania.android.CALENDAR_REMINDERS"
    const val CHANNEL = "calendar-reminders"
    /**
     * drain holds lock, so only one drain runs at a time.
     */
    val lock = Any(); private val worker = Executors.newSingleThreadExecutor()
    private val running = AtomicBoolean(false); private var model = WeakReference<SetupModel?>(null)
    fun attach(value: SetupModel) { model = WeakReference(value) }
    /**
     * The model is cleared only if it is still the one given, so an outdated detach cannot drop a
     * newer model.
     */
    fun detach(value: SetupModel) { if (model.get() === value) model.clear() }

    /**
     * A channel that is missing yields null, which is not IMPORTANCE_NONE and so counts as
     * allowed.
     */
    fun notificationsAllowed(context: Context, channel: String = CHANNEL) = MailNotifications.allowed(context) &&
        context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(channel)?.importance != NotificationManager.IMPORTANCE_NONE
    fun precise(context: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()
    /**
     * The request code and action are the same on every call, so each arming replaces the previous
     * alarm.
     */
    fun pending(context: Context) = PendingIntent.getBroadcast(context, 0,
        Intent(context, CalendarReminderReceiver::class.java).setAction(WAKE),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * null cancels the alarm. Otherwise the alarm goes off at least one second ahead, so a past
     * time of now-5000 becomes now+1000.
     */
    fun armAt(context: Context, at: Long?) {
        val manager = context.getSystemService(AlarmManager::class.java)!!
        pending(context).let { intent ->
            if (at == null) manager.cancel(intent) else {
                val target = maxOf(at, System.currentTimeMillis() + 1_000)
                if (precise(context)) {
                    // If exact-alarm permission is lost after the check, the SecurityException
                    // falls through to an inexact alarm.
                    try { manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target, intent)
                        return }
                    catch (ignored: SecurityException) {}
                }
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target, intent)
            }
        }
    }

    fun arm(context: Context, session: NativeMailCore.Session) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Looks at no more than 200 reminder notices, and withdraws each one the session no longer
        // reports as current.
        manager.activeNotifications.filter { it.tag?.startsWith("calendar-reminder-") == true }
            .take(200).forEach { notice ->
                val keep = session.calendarReminderAlertCurrent(notice.tag!!.removePrefix("calendar-reminder-"))
                if (!keep) manager.cancel(notice.tag, notice.id)
            }
        val next = session.nextCalendarReminder()
        context.getSharedPreferences("calendar-reminder-wake", Context.MODE_PRIVATE)
            .edit().putInt("failures", 0).apply()
        // An overdue next reminder is set for 30 seconds ahead. For example, next = now-5000 gives
        // now+30000.
        armAt(context, next?.let { if (it <= System.currentTimeMillis()) System.currentTimeMillis() + 30_000 else it })
    }

    fun cancelNotification(context: Context, id: String) =
        context.getSystemService(NotificationManager::class.java)!!
            .cancel("calendar-reminder-$id", 1)

    /**
     * The private version shows the event title. The public version shown on the lock screen is
     * generic.
     */
    fun notification(context: Context, alert: JSONObject): Notification {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "Calendar reminders", NotificationManager.IMPORTANCE_DEFAULT))
        val open = MailWidget.pending(context, Int.MAX_VALUE, "calendar")
        fun base() = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_mail_notification)
            .setCategory(Notification.CATEGORY_REMINDER).setAutoCancel(true).setContentIntent(open)
        val publicNotice = base()
            .setContentTitle("Calendar reminder")
            .setContentText("An event is coming up.")
            .build()
        // A null or blank title falls back to the default. Otherwise control characters and bidi
        // embedding, override and isolate characters are removed, and the title is cut to 200
        // characters.
        val title = (if (alert.isNull("title")) null else alert.optString("title")?.takeIf(String::isNotBlank))
            ?.filterNot(Char::isISOControl)?.filter { it !in '\u202A'..'\u202E' &&
                it !in '\u2066'..'\u2069' }?.take(200)
        return base()
            .setContentTitle(title ?: "Calendar reminder")
            .setContentText("Open Calendar to review the saved event.")
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotice)
            .build()
    }

    fun drain(context: Context, session: NativeMailCore.Session) = synchronized(lock) {
        // New reminders are started only in the first 3 seconds, since deadline-15000 equals
        // start+3000.
        val deadline = SystemClock.elapsedRealtime() + 18_000
        repeat(3) {
            if (SystemClock.elapsedRealtime() > deadline - 15_000) return@repeat
            val alert = session.dueCalendarReminder() ?: return@repeat
            val receipt = alert.getLong("receipt")
            // If building or posting fails, the receipt is finished as not shown and the error is
            // rethrown.
            val visible = try {
                val prepared = notification(context, alert)
                if (notificationsAllowed(context) && session.calendarReminderReady(receipt)) {
                    context.getSystemService(NotificationManager::class.java)!!
                        .notify("calendar-reminder-${alert.getString("id")}", 1, prepared)
                    true
                } else false
            } catch (error: Throwable) {
                session.finishCalendarReminder(receipt, false)
                throw error
            }
            // A posted notice is withdrawn if the session fails or refuses to finish it.
            val finished = try {
                session.finishCalendarReminder(receipt, visible)
            } catch (error: Throwable) {
                if (visible) cancelNotification(context, alert.getString("id"))
                throw error
            }
            if (visible && !finished)
                cancelNotification(context, alert.getString("id"))
        }
        // arm runs only when no error was thrown; errors reach wake's retry handling.
        arm(context, session)
    }
    fun wake(context: Context, done: () -> Unit) {
        val appContext = context.applicationContext
        val current = model.get(); val opened = current?.reminderSession()
        // An overlapping wake returns at once and still calls done.
        if (!running.compareAndSet(false, true)) return done()
        // The finally clears running and calls done exactly once, whatever happens.
        worker.execute {
            try { if (opened != null) drain(appContext, opened)
                else { val databaseKey = MailDatabaseKey(appContext)
                    // Opens the database only if mail.db exists. The key is zeroed right after
                    // opening, and use closes the session.
                    if (File(databaseKey.directory, "mail.db").exists()) { val key = databaseKey.loadOrCreate()
                        try { NativeMailCore.open(databaseKey.directory, key) }
                        finally { key.fill(0) }.use { session -> drain(appContext, session) } } } }
            catch (ignored: Exception) {
                runCatching {
                    val preferences = appContext.getSharedPreferences(
                        "calendar-reminder-wake", Context.MODE_PRIVATE)
                    // failures is capped at 4. Retries come after 30 s, 2 min and 10 min for
                    // failures 1 to 3; at 4 no alarm is set.
                    val failures = preferences.getInt("failures", 0).coerceIn(0, 3) + 1
                    preferences.edit().putInt("failures", failures).commit()
                    if (failures <= 3) armAt(appContext, System.currentTimeMillis() +
                        listOf(30_000L, 120_000L, 600_000L)[failures - 1])
                } }
            finally { running.set(false); done() } }
    }
}
