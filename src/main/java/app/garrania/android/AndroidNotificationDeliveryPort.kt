/*
 * Posts notifications and later reads a delivery receipt back from the extras of the matching
 * active notification.
 */
package app.garrania.android

import android.app.Notification
import android.app.NotificationManager

class AndroidNotificationDeliveryPort(private val manager: NotificationManager) : NotificationDeliveryPort {
    override fun enqueue(tag: String, id: Int, note: Notification) = manager.notify(tag, id, note)
    /**
     * The result is null if no notification matches the tag and id, if more than one does, or if
     * the receipt extra is absent.
     */
    override fun receipt(tag: String, id: Int): String? =
        manager.activeNotifications.singleOrNull { it.tag == tag && it.id == id }
            ?.notification?.extras?.getString("app.garrania.android.notification-delivery-receipt")
}
