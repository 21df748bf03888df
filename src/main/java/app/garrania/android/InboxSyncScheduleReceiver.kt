/*
 * After the device finishes booting or the app package is replaced, this reconciles the background
 * inbox sync and app update schedules. Each call is wrapped separately, so a failure in one does
 * not skip the other.
 */
package app.garrania.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class InboxSyncScheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            runCatching { BackgroundInboxSync.reconcile(context) }
            runCatching { AppUpdates.reconcile(context) }
        }
    }
}
