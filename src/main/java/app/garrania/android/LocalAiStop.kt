/*
 * A fixed set of stop reasons for local AI runs.
 */
package app.garrania.android

enum class LocalAiStop { DEVICE_CHANGED, RESOURCES, UNAVAILABLE, BACKGROUND, LOCKED, MEMORY_PRESSURE,
    CLOSED, EXPIRED }
