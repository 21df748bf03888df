/*
 * Names seven device conditions, such as lock, memory or thermal pressure, power and destruction.
 */
package app.garrania.android

enum class LocalAiDeviceEvent {
    CHANGED,
    PAUSED,
    LOCKED,
    MEMORY_PRESSURE,
    THERMAL_PRESSURE,
    POWER_CONNECTED,
    DESTROYED,
}
