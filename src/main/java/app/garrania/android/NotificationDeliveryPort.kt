/*
 * Enqueues a tagged notification and reads back its receipt string, which may be null.
 */
package app.garrania.android

import android.app.Notification

interface NotificationDeliveryPort {
    fun enqueue(tag: String, id: Int, note: Notification)
    fun receipt(tag: String, id: Int): String?
}
