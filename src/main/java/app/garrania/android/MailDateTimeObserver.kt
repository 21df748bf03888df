/*
 * Calls refresh while active whenever a time zone, clock or locale broadcast arrives or the
 * 12/24-hour setting changes, and once right after a successful start. The two registration flags
 * let stop unregister only what start managed to register, so repeated or partial stops never
 * unregister twice.
 */
package app.garrania.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

class MailDateTimeObserver(private val context: Context, private val refresh: () -> Unit) {
    private var active = false
    private var receiverRegistered = false
    private var observerRegistered = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { if (active) refresh() }
    }
    /**
     * The main-looper handler delivers setting changes on the main thread.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) { if (active) refresh() }
    }

    fun start() {
        // Repeated start calls are ignored while active.
        if (active) return
        active = true
        try {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_LOCALE_CHANGED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                // On API 33 and later the receiver is not exported, so other apps cannot send to
                // it.
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else context.registerReceiver(receiver, filter)
            receiverRegistered = true
            context.contentResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.TIME_12_24), false, observer)
            observerRegistered = true
        } catch (exception: RuntimeException) { stop() }
        if (active) refresh()
    }

    // Unregisters both sources; failures while unregistering are ignored.
    fun stop() {
        active = false
        if (receiverRegistered) { receiverRegistered = false; runCatching { context.unregisterReceiver(receiver) } }
        if (observerRegistered) { observerRegistered = false; runCatching { context.contentResolver.unregisterContentObserver(observer) } }
    }
}
