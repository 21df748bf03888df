/*
 * Supplies device snapshots and event subscriptions that leases close on ending.
 */
package app.garrania.android

interface LocalAiDevicePort {
    fun observe(changed: (LocalAiDeviceEvent) -> Unit): AutoCloseable
    fun sample(): LocalAiDeviceSnapshot
}
