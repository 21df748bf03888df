/*
 * Runs one update download as a foreground service. A start takes the request id from the intent
 * or from the stored request, attaches to it, and posts the progress notification. It then runs
 * the transfer on a worker thread under a partial wake lock and refreshes the notification with
 * each progress value. When the thread ends, the main thread tears the service down, unless it was
 * destroyed, and posts a ready notice only when run returned true. A cancel action, a timeout or
 * destruction pauses the attached transfer.
 */
package app.garrania.android

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

class AppUpdateDownloadService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private var control: UpdateDownloads.Control? = null
    /**
     * Written on the main thread and read from the worker thread, hence volatile.
     */
    @Volatile private var destroyed = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra("request") ?: UpdateDownloads.request(this)?.id
        if (intent?.action == "app.garrania.android.CANCEL_UPDATE_DOWNLOAD") {
            if (id != null) UpdateDownloads.cancel(this, id)
            // A cancellation for another request leaves the running transfer in place.
            if (control != null && control?.request?.id != id) return START_STICKY
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Only one transfer runs at a time.
        if (control != null) return START_REDELIVER_INTENT
        // A null attach means there is nothing to run, so the service stops at once.
        val current = id?.let { UpdateDownloads.attach(this, it) }
        if (current == null) { stopSelf(); return START_NOT_STICKY }
        control = current
        val service = this
        try {
            val notification = UpdateDownloads.notification(service, current.request)
            // From API 29 the data sync foreground type is passed; every update reuses id
            // UpdateDownloads.NOTIFICATION, so one notification is replaced in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(UpdateDownloads.NOTIFICATION, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else startForeground(UpdateDownloads.NOTIFICATION, notification)
        } catch (_: Exception) {
            // If the service cannot enter the foreground, the transfer is paused and detached
            // before stopping.
            UpdateDownloads.pause(service, current)
            UpdateDownloads.detach(current)
            stopSelf()
            return START_NOT_STICKY
        }
        Thread {
            val power = service.getSystemService(PowerManager::class.java)!!
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garrania:update-download")
            val sealed = try {
                // The lock times out after 630,000 ms (10.5 minutes), even if the finally block is
                // never reached.
                power.acquire(10 * 60 * 1000L + 30_000L)
                UpdateDownloads.run(service.applicationContext, current) { value ->
                    if (!service.destroyed) service.getSystemService(NotificationManager::class.java)!!
                        .notify(UpdateDownloads.NOTIFICATION, UpdateDownloads.notification(service, current.request, value))
                }
            } catch (_: Exception) {
                // Any exception from the transfer counts as not sealed, so no ready notice is
                // posted.
                false
            } finally {
                if (power.isHeld) power.release()
            }
            service.main.post {
                if (!service.destroyed) {
                    service.stopForeground(STOP_FOREGROUND_REMOVE)
                    if (sealed) UpdateDownloads.notifyReady(service, current.request.release)
                    UpdateDownloads.detach(current)
                    service.control = null
                    UpdateDownloads.changedAfterFinish(service)
                    service.stopSelf()
                }
            }
        }.apply { name = "garrania-update-download"; start() }
        // Redelivery hands the same request id back if the system restarts the service.
        return START_REDELIVER_INTENT
    }

    /**
     * Called when the foreground time limit is hit; the transfer is paused here, and detaching is
     * left to onDestroy.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        control?.also { UpdateDownloads.pause(this, it) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        destroyed = true
        control?.also { UpdateDownloads.pause(this, it); UpdateDownloads.detach(it) }
        control = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
