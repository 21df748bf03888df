/*
 * On boot completion or app update, reconciles the outbox delivery job and GoogleCreationSchedule
 * on a background thread, keeping the broadcast alive until both are done.
 */
package app.garrania.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BackgroundOutboxScheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(
                "android.intent.action.BOOT_COMPLETED",
                "android.intent.action.MY_PACKAGE_REPLACED",
            )
        ) return
        val pending = goAsync()
        val appContext = context.applicationContext
        Thread {
            // Each reconcile is guarded on its own, so a failure in one does not skip the other
            // and finish() is always called.
            runCatching { BackgroundOutboxDelivery.reconcile(appContext) }
            runCatching { GoogleCreationSchedule.reconcile(appContext) }
            pending.finish()
        }.start()
    }
}
